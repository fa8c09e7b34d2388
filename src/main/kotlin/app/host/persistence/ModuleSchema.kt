package app.host.persistence

/**
 * Tables of the module platform. Its tenants live in `module_tenant`: the bare `tenant` table
 * belongs to the executive Entra domain ([TenantMembershipRepository]).
 */
val moduleSchema = SchemaGroup(
    "modules",
    listOf(
        """CREATE TABLE IF NOT EXISTS module_tenant (
            id VARCHAR(200) PRIMARY KEY,
            display_name TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
