package app.host.persistence

/**
 * Tables of the commercial area: customers and their tenants, and one tenant-scoped record table
 * holding the commercial records (subscriptions, entitlements, ledgers, ...) as JSON documents by
 * kind. Every record read and write names its scope (the tenant, or for a record owned by another
 * tenant-scoped record, such as an assessment of a benchmark run, that owner), so one tenant's rows
 * never answer another's query; a tenant's finance imports (receipt and rows, one row per source_ref); the customer mandates of Executive instances (a table of their own, so a backup can count and
 * check them); the audit events of material commercial operations, each with
 * the SHA-256 of its content; `seq` keeps append order independent of any wall-clock timestamp.
 */
val commercialSchema = SchemaGroup(
    "commercial",
    listOf(
        """CREATE TABLE IF NOT EXISTS commercial_customer (
            customer_id VARCHAR(200) PRIMARY KEY,
            legal_name TEXT NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS commercial_tenant (
            tenant_id VARCHAR(200) PRIMARY KEY,
            customer_id VARCHAR(200) NOT NULL,
            environment VARCHAR(64) NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS commercial_record (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            kind VARCHAR(64) NOT NULL,
            scope_id VARCHAR(200) NOT NULL,
            record_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS commercial_audit_event (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            tenant_id VARCHAR(200) NOT NULL,
            entity_kind VARCHAR(64) NOT NULL,
            entity_id VARCHAR(200) NOT NULL,
            event TEXT NOT NULL,
            content_hash VARCHAR(64) NOT NULL,
            occurred_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS customer_mandate (
            mandate_id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            instance_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS finance_import (
            tenant_id VARCHAR(200) NOT NULL,
            import_id VARCHAR(200) NOT NULL,
            file_name TEXT NOT NULL,
            content_sha256 VARCHAR(64) NOT NULL,
            imported_rows INTEGER NOT NULL,
            rejected_rows INTEGER NOT NULL,
            threat_rows INTEGER NOT NULL,
            import_json TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            PRIMARY KEY (tenant_id, import_id)
        )""",
        """CREATE TABLE IF NOT EXISTS finance_import_row (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            tenant_id VARCHAR(200) NOT NULL,
            source_ref VARCHAR(200) NOT NULL,
            import_id VARCHAR(200) NOT NULL,
            line_number INTEGER NOT NULL,
            record_type VARCHAR(32) NOT NULL,
            row_date VARCHAR(32) NOT NULL,
            period VARCHAR(32) NOT NULL,
            account TEXT NOT NULL,
            category TEXT NOT NULL,
            description TEXT NOT NULL,
            amount VARCHAR(64) NOT NULL,
            currency VARCHAR(16) NOT NULL,
            threats TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            UNIQUE (tenant_id, source_ref)
        )""",
        "ALTER TABLE commercial_audit_event ADD COLUMN event_type VARCHAR(64)",
        "CREATE INDEX IF NOT EXISTS ix_customer_mandate_tenant ON customer_mandate (tenant_id, instance_id)",
        "CREATE INDEX IF NOT EXISTS ix_commercial_audit_entity ON commercial_audit_event (tenant_id, entity_kind, entity_id)",
        "CREATE UNIQUE INDEX IF NOT EXISTS ux_commercial_record ON commercial_record (kind, record_id)",
        "CREATE INDEX IF NOT EXISTS ix_commercial_record_scope ON commercial_record (kind, scope_id)",
    ),
)
