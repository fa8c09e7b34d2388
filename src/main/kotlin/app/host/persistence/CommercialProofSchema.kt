package app.host.persistence

/**
 * The commercial proof registry: one row per gate (CP00..CP13) holding the gate as JSON, and an
 * append-only event log of every status change and every denied proof, in `seq` order.
 */
val commercialProofSchema = SchemaGroup(
    "commercial-proof",
    listOf(
        """CREATE TABLE IF NOT EXISTS commercial_proof_gate (
            gate_id VARCHAR(16) PRIMARY KEY,
            body TEXT NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS commercial_proof_event (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            gate_id VARCHAR(16) NOT NULL,
            event TEXT NOT NULL,
            occurred_at VARCHAR(64) NOT NULL
        )""",
        "CREATE INDEX IF NOT EXISTS ix_commercial_proof_event_gate ON commercial_proof_event (gate_id, seq)",
    ),
)
