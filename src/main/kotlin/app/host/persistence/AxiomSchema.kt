package app.host.persistence

/**
 * AXIOM's technology records per tenant and data classification: the platform's components, its
 * quality signals and its release states (then its handoffs taken in and its consultation runs), each row holding its DTO as JSON (`payload_json`).
 */
val axiomSchema = SchemaGroup(
    "axiom",
    (listOf("axiom_component", "axiom_quality_signal", "axiom_release_state") + listOf("axiom_executive_handoff", "axiom_executive_run")).map { table ->
        """CREATE TABLE IF NOT EXISTS $table (
            id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            data_classification VARCHAR(32) NOT NULL,
            status VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL,
            payload_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, id)
        )"""
    },
)
