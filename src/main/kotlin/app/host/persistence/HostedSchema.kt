package app.host.persistence

/**
 * Tables the hosted company runtime reads and writes, kept in both dialects: the company brain's
 * canonical records (notes, decisions, contradictions, corrections) and who may read which note
 * scopes, executive subscriptions, and the portal's executive consultation threads. Each row keeps
 * its record as JSON beside the columns it is looked up by.
 */
val hostedCompanySchema = SchemaGroup(
    "hosted-company",
    listOf(
        """CREATE TABLE IF NOT EXISTS company_note (
            note_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            knowledge_type VARCHAR(64) NOT NULL,
            status VARCHAR(64) NOT NULL,
            authoritative VARCHAR(64) NOT NULL,
            freshness VARCHAR(64) NOT NULL,
            version INTEGER NOT NULL,
            updated_at VARCHAR(64) NOT NULL,
            note_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, note_id)
        )""",
        """CREATE TABLE IF NOT EXISTS company_decision (
            decision_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            state VARCHAR(64) NOT NULL,
            owner VARCHAR(200) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            decision_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, decision_id)
        )""",
        """CREATE TABLE IF NOT EXISTS company_contradiction (
            contradiction_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            resolution_status VARCHAR(64) NOT NULL,
            severity VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            contradiction_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, contradiction_id)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_company_contradiction_status ON company_contradiction (tenant_id, resolution_status)",
        """CREATE TABLE IF NOT EXISTS company_knowledge_correction (
            correction_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            note_id VARCHAR(200) NOT NULL,
            correction_type VARCHAR(64) NOT NULL,
            source_authority VARCHAR(64) NOT NULL,
            corrected_by VARCHAR(200) NOT NULL,
            corrected_at VARCHAR(64) NOT NULL,
            correction_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, correction_id)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_company_correction_note ON company_knowledge_correction (tenant_id, note_id)",
        """CREATE TABLE IF NOT EXISTS company_executive_access_scope (
            tenant_id VARCHAR(200) NOT NULL,
            user_id VARCHAR(200) NOT NULL,
            mandate VARCHAR(64) NOT NULL,
            allowed_scopes TEXT NOT NULL,
            PRIMARY KEY (tenant_id, user_id)
        )""",
        // PLAN is reserved in SQL Server, so the column is always written delimited.
        """CREATE TABLE IF NOT EXISTS commercial_subscription (
            subscription_id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            executive_id VARCHAR(200) NOT NULL,
            "plan" VARCHAR(64) NOT NULL,
            status VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL,
            subscription_json TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS executive_portal_consultation_messages (
            message_id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            account_id VARCHAR(200) NOT NULL,
            executive_id VARCHAR(200) NOT NULL,
            invocation_key VARCHAR(200) NOT NULL,
            role VARCHAR(32) NOT NULL,
            content TEXT NOT NULL,
            created_at_millis INTEGER NOT NULL,
            metadata_json TEXT NOT NULL
        )""",
        // A retried consultation finds the turn it already stored.
        "CREATE UNIQUE INDEX IF NOT EXISTS ux_consultation_invocation ON executive_portal_consultation_messages (tenant_id, account_id, executive_id, invocation_key)",
        "CREATE INDEX IF NOT EXISTS idx_consultation_thread ON executive_portal_consultation_messages (tenant_id, account_id, executive_id, created_at_millis)",
    ),
)

/**
 * What the hosted script adds to a database created from the deployed hosted image: every column
 * added since that image, each only where its table exists and the column is missing (rows that
 * predate a column take its default), the index those columns need, and a one-time repair of agent
 * messages stored without a colour. Owned/local databases never had that image, so SQLite does not
 * apply this group; the columns its own tables need are in their `CREATE TABLE`s.
 */
val hostedLegacySchema = SchemaGroup(
    "hosted-legacy",
    listOf(
        "ALTER TABLE conversation ADD COLUMN mode VARCHAR(32) NOT NULL DEFAULT 'AGENT'",
        "ALTER TABLE conversation ADD COLUMN quick_chat_configuration TEXT",
        "ALTER TABLE conversation ADD COLUMN quick_chat_revision INTEGER",
        "ALTER TABLE conversation ADD COLUMN title_origin VARCHAR(32) NOT NULL DEFAULT 'USER'",
        "ALTER TABLE message ADD COLUMN model_response_provenance TEXT",
        "ALTER TABLE message ADD COLUMN executive_provenance TEXT",
        "ALTER TABLE provider_config ADD COLUMN revision INTEGER NOT NULL DEFAULT 1",
        "ALTER TABLE model_definition ADD COLUMN revision INTEGER NOT NULL DEFAULT 1",
        "ALTER TABLE agent_definition ADD COLUMN revision INTEGER NOT NULL DEFAULT 1",
        "ALTER TABLE skill_version ADD COLUMN revision INTEGER NOT NULL DEFAULT 1",
        "ALTER TABLE evaluation_run ADD COLUMN content_hash VARCHAR(64)",
        "ALTER TABLE approval_request ADD COLUMN decision_idempotency_key VARCHAR(200)",
        "ALTER TABLE approval_request ADD COLUMN decision_request_fingerprint VARCHAR(64)",
        "ALTER TABLE approval_request ADD COLUMN execution_consumed_by VARCHAR(200)",
        "ALTER TABLE approval_request ADD COLUMN execution_consumed_at VARCHAR(64)",
        "ALTER TABLE assessment_portal_artifact ADD COLUMN assessment_id VARCHAR(200)",
        "ALTER TABLE assessment_portal_artifact ADD COLUMN service_order_id VARCHAR(200)",
        "ALTER TABLE assessment_portal_artifact ADD COLUMN report_id VARCHAR(200)",
        "ALTER TABLE assessment_portal_artifact ADD COLUMN report_attempt_id VARCHAR(200)",
        "ALTER TABLE assessment_portal_artifact ADD COLUMN artifact_kind VARCHAR(64) NOT NULL DEFAULT 'SOURCE'",
        "ALTER TABLE remote_device_trust ADD COLUMN device_public_key_b64 TEXT",
        "ALTER TABLE remote_device_trust ADD COLUMN device_fingerprint VARCHAR(128)",
        "ALTER TABLE remote_device_trust ADD COLUMN device_credential_version INTEGER NOT NULL DEFAULT 1",
        "ALTER TABLE remote_device_trust ADD COLUMN revision INTEGER NOT NULL DEFAULT 1",
        "ALTER TABLE work_item ADD COLUMN resolved_model_id VARCHAR(200) NOT NULL DEFAULT ''",
        "ALTER TABLE work_item ADD COLUMN tool_permissions_allowed TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE work_item ADD COLUMN tool_permissions_denied TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE work_item ADD COLUMN high_risk INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE work_item ADD COLUMN tenant_id VARCHAR(200)",
        "ALTER TABLE work_item ADD COLUMN executive_output_tenant_id VARCHAR(200)",
        "ALTER TABLE work_item ADD COLUMN executive_output_worker_run_id VARCHAR(200)",
        "ALTER TABLE work_item ADD COLUMN executive_output_body TEXT",
        "ALTER TABLE work_item ADD COLUMN executive_output_sha256 VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_envelope_sha256 VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_version INTEGER",
        "ALTER TABLE work_item ADD COLUMN executive_output_generated_at VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_generated_epoch_seconds INTEGER",
        "ALTER TABLE work_item ADD COLUMN executive_output_generated_nanoseconds INTEGER",
        "ALTER TABLE work_item ADD COLUMN executive_output_executive_version INTEGER",
        "ALTER TABLE work_item ADD COLUMN executive_output_reporting_period_start VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_reporting_period_end VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_observe_cycle_id VARCHAR(200)",
        "ALTER TABLE work_item ADD COLUMN executive_output_evidence_refs TEXT",
        "ALTER TABLE work_item ADD COLUMN executive_output_confidence VARCHAR(32)",
        "ALTER TABLE executive_objective ADD COLUMN tenant_id VARCHAR(200)",
        "ALTER TABLE company_objective ADD COLUMN tenant_id VARCHAR(200)",
        "CREATE INDEX IF NOT EXISTS idx_evaluation_run_content ON evaluation_run (skill_version_id, content_hash)",
        // Agent messages stored before the author colour was copied onto them take their agent's
        // current colour; a colour already stored is a snapshot and stays.
        """IF OBJECT_ID('dbo.message') IS NOT NULL AND OBJECT_ID('dbo.agent_definition') IS NOT NULL
UPDATE m SET author_avatar_color = a.avatar_color
FROM dbo.message AS m
INNER JOIN dbo.agent_definition AS a ON a.id = m.author_id
WHERE m.author_kind = 'AGENT'
  AND (m.author_avatar_color IS NULL OR LTRIM(RTRIM(m.author_avatar_color)) = '')
  AND LTRIM(RTRIM(a.avatar_color)) <> ''""",
    ),
)
