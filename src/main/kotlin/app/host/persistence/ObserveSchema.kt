package app.host.persistence

/**
 * Tables of Observe and Shadow: Observe cycles (the row's started_at is the cycle's lease) and
 * snapshots, Shadow state, readiness attestations, runs and later evaluations. Bodies are JSON;
 * the columns beside them are what queries select and order on. Observe also records the tenant
 * of the objectives it sets, so executive_objective gains a tenant column.
 */
val observeSchema = SchemaGroup(
    "observe",
    listOf(
        """CREATE TABLE IF NOT EXISTS live_observe_cycle (
            cycle_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            status VARCHAR(32) NOT NULL,
            started_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (cycle_id, tenant_id)
        )""",
        """CREATE TABLE IF NOT EXISTS live_observe_snapshot (
            snapshot_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            observed_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (snapshot_id, tenant_id)
        )""",
        """CREATE TABLE IF NOT EXISTS nettstay_shadow_state (
            tenant_id VARCHAR(200) PRIMARY KEY,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS nettstay_shadow_readiness (
            readiness_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (readiness_id, tenant_id)
        )""",
        """CREATE TABLE IF NOT EXISTS nettstay_shadow_run (
            run_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            idempotency_key VARCHAR(200) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (run_id, tenant_id)
        )""",
        """CREATE UNIQUE INDEX IF NOT EXISTS nettstay_shadow_run_key ON nettstay_shadow_run (tenant_id, idempotency_key)""",
        """CREATE TABLE IF NOT EXISTS nettstay_shadow_evaluation (
            evaluation_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            run_id VARCHAR(200) NOT NULL,
            proposal_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (evaluation_id, tenant_id)
        )""",
        """ALTER TABLE executive_objective ADD COLUMN tenant_id VARCHAR(200)""",
        "CREATE INDEX IF NOT EXISTS idx_exec_objective_tenant ON executive_objective (tenant_id, executive_id)",
    ),
)

/** Notes of the company brain, one row per note and tenant; the vault holds the readable copy. */
val knowledgeBrainSchema = SchemaGroup(
    "knowledge-brain",
    listOf(
        """CREATE TABLE IF NOT EXISTS knowledge_brain_note (
            note_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (note_id, tenant_id)
        )""",
        // Executive decision intelligence: the brain's recorded decisions, one row per decision and tenant.
        """CREATE TABLE IF NOT EXISTS knowledge_brain_decision (
            decision_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            state VARCHAR(64) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (decision_id, tenant_id)
        )""",
    ),
)
