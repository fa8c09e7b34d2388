package app.host.persistence

/**
 * The native records of Founder HQ's security and departmental executives, per tenant and data
 * mode: SOREN's consultation runs, security findings and handoffs (each row holding its DTO as
 * JSON), and the consultation runs of RHYS, JUNO and ORION (`run_json`).
 */
val executiveNativeSchema = SchemaGroup(
    "executive_native",
    listOf(
        """CREATE TABLE IF NOT EXISTS soren_executive_run (
            run_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            data_mode VARCHAR(32) NOT NULL,
            status VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL,
            payload_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, run_id)
        )""",
        """CREATE TABLE IF NOT EXISTS soren_security_finding (
            finding_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            data_mode VARCHAR(32) NOT NULL,
            status VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL,
            payload_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, finding_id)
        )""",
        """CREATE TABLE IF NOT EXISTS soren_executive_handoff (
            handoff_id VARCHAR(200) NOT NULL,
            tenant_id VARCHAR(200) NOT NULL,
            data_mode VARCHAR(32) NOT NULL,
            status VARCHAR(64) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL,
            payload_json TEXT NOT NULL,
            PRIMARY KEY (tenant_id, handoff_id)
        )""",
    ) + listOf("rhys_executive_run", "juno_executive_run", "orion_executive_run").map { table ->
        """CREATE TABLE IF NOT EXISTS $table (
            run_id VARCHAR(200) NOT NULL PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            data_mode VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            run_json TEXT NOT NULL
        )"""
    },
)
