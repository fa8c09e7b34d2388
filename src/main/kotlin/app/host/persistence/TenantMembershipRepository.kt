package app.host.persistence

import java.sql.Connection

/**
 * Tenants, principals and memberships of the executive Entra domain. It owns the bare `tenant`
 * table (the module platform uses `module_tenant`). On SQLite it creates its tables when built;
 * the hosted schema is provisioned ahead of time, so there it touches no connection on creation.
 */
class TenantMembershipRepository(
    private val dialect: Dialect = Dialect.SQLITE,
    private val connections: () -> Connection,
) {
    constructor(database: Database) : this(database.hostDialect, { database.withConnection { it } })

    init {
        if (dialect == Dialect.SQLITE) {
            connections().createStatement().use { statement -> TABLES.forEach(statement::execute) }
        }
    }

    private companion object {
        val TABLES = listOf(
            """CREATE TABLE IF NOT EXISTS tenant (
                external_id VARCHAR(200) PRIMARY KEY,
                display_name TEXT NOT NULL,
                entra_tenant_id VARCHAR(200),
                created_at VARCHAR(64) NOT NULL
            )""",
            """CREATE TABLE IF NOT EXISTS tenant_principal (
                user_id VARCHAR(200) PRIMARY KEY,
                entra_object_id VARCHAR(200),
                display_name TEXT,
                updated_at VARCHAR(64) NOT NULL
            )""",
            """CREATE TABLE IF NOT EXISTS tenant_membership (
                user_id VARCHAR(200) NOT NULL,
                tenant_external_id VARCHAR(200) NOT NULL,
                roles TEXT NOT NULL,
                updated_at VARCHAR(64) NOT NULL,
                PRIMARY KEY (user_id, tenant_external_id)
            )""",
        )
    }
}
