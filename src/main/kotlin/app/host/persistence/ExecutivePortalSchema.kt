package app.host.persistence

/**
 * The records the executive portals keep per tenant (interactions, opportunities, invoices,
 * growth plans, handoffs, ...), one JSON document per record, keyed by tenant, portal and kind.
 */
val executivePortalSchema = SchemaGroup(
    "executive-portal",
    listOf(
        """CREATE TABLE IF NOT EXISTS executive_portal_record (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            tenant_id VARCHAR(200) NOT NULL,
            portal VARCHAR(64) NOT NULL,
            kind VARCHAR(64) NOT NULL,
            record_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
        "CREATE UNIQUE INDEX IF NOT EXISTS ux_executive_portal_record ON executive_portal_record (tenant_id, portal, kind, record_id)",
    ),
)
