package app.host.persistence

/** The tenants' connections to outside modules (secrets are kept in the credential stores). */
val moduleConnectionSchema = SchemaGroup(
    "module-connection",
    listOf(
        """CREATE TABLE IF NOT EXISTS module_connection (
            connection_id VARCHAR(200) PRIMARY KEY,
            tenant_id VARCHAR(200) NOT NULL,
            module_key VARCHAR(200) NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
