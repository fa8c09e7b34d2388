package app.host.persistence

import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import app.shared.domain.TenantMembership
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Tenants, principals and memberships of the executive Entra domain. It owns the bare `tenant`
 * table (the module platform uses `module_tenant`). On SQLite it creates its tables when built;
 * the hosted schema is provisioned ahead of time, so there it touches no connection on creation.
 * Upserts update first and insert when nothing matched, which both dialects understand alike.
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

    /** Registers [tenant], or renames it and rebinds its Entra directory; its creation time stays. */
    fun upsertTenant(tenant: ProvisionedTenant) {
        val c = connections()
        val changed = c.update(
            "UPDATE tenant SET display_name = ?, entra_tenant_id = ? WHERE external_id = ?",
            tenant.displayName, tenant.entraTenantId, tenant.externalId,
        )
        if (changed == 0) {
            c.update(
                "INSERT INTO tenant(external_id, display_name, entra_tenant_id, created_at) VALUES (?,?,?,?)",
                tenant.externalId, tenant.displayName, tenant.entraTenantId, tenant.createdAt.toString(),
            )
        }
    }

    /** Records the principal [userId] of the Entra directory [entraTenantId]; a later call updates it. */
    fun upsertPrincipal(userId: String, entraTenantId: String, displayName: String, at: Instant) {
        val c = connections()
        val changed = c.update(
            "UPDATE tenant_principal SET entra_tenant_id = ?, display_name = ?, updated_at = ? WHERE user_id = ?",
            entraTenantId, displayName, at.toString(), userId,
        )
        if (changed == 0) {
            c.update(
                "INSERT INTO tenant_principal(user_id, entra_tenant_id, display_name, created_at, updated_at) VALUES (?,?,?,?,?)",
                userId, entraTenantId, displayName, at.toString(), at.toString(),
            )
        }
    }

    /** Grants [membership]; an existing grant of the same user and tenant takes its roles and source. */
    fun upsertMembership(membership: TenantMembership) {
        val c = connections()
        val roles = Json.encodeToString(ROLES, membership.roles)
        val changed = c.update(
            """UPDATE tenant_membership SET roles = ?, updated_at = ?, source_change_id = ?
               WHERE user_id = ? AND tenant_external_id = ?""",
            roles, membership.updatedAt.toString(), membership.sourceChangeId, membership.userId, membership.tenantExternalId,
        )
        if (changed == 0) {
            c.update(
                """INSERT INTO tenant_membership(user_id, tenant_external_id, roles, created_at, updated_at, source_change_id)
                   VALUES (?,?,?,?,?,?)""",
                membership.userId, membership.tenantExternalId, roles, membership.createdAt.toString(),
                membership.updatedAt.toString(), membership.sourceChangeId,
            )
        }
    }

    /** The memberships [userId] holds, one per tenant, by tenant id. */
    fun effectiveMembershipsFor(userId: String): List<TenantMembership> = connections().query(
        "SELECT * FROM tenant_membership WHERE user_id = ? ORDER BY tenant_external_id", userId, map = ::read,
    )

    /** The members of [tenantExternalId], by user id. */
    fun membershipsForTenant(tenantExternalId: String): List<TenantMembership> = connections().query(
        "SELECT * FROM tenant_membership WHERE tenant_external_id = ? ORDER BY user_id", tenantExternalId, map = ::read,
    )

    private fun read(row: ResultSet) = TenantMembership(
        userId = row.getString("user_id"),
        tenantExternalId = row.getString("tenant_external_id"),
        roles = Json.decodeFromString(ROLES, row.getString("roles")),
        createdAt = Instant.parse(row.getString("created_at")),
        updatedAt = Instant.parse(row.getString("updated_at")),
        sourceChangeId = row.getString("source_change_id"),
    )

    private companion object {
        val ROLES = ListSerializer(HumanRole.serializer())

        val TABLES = listOf(
            """CREATE TABLE IF NOT EXISTS tenant (
                external_id VARCHAR(200) PRIMARY KEY,
                display_name TEXT NOT NULL,
                entra_tenant_id VARCHAR(200),
                created_at VARCHAR(64) NOT NULL
            )""",
            """CREATE TABLE IF NOT EXISTS tenant_principal (
                user_id VARCHAR(200) PRIMARY KEY,
                entra_tenant_id VARCHAR(200),
                display_name TEXT,
                created_at VARCHAR(64) NOT NULL,
                updated_at VARCHAR(64) NOT NULL
            )""",
            """CREATE TABLE IF NOT EXISTS tenant_membership (
                user_id VARCHAR(200) NOT NULL,
                tenant_external_id VARCHAR(200) NOT NULL,
                roles TEXT NOT NULL,
                created_at VARCHAR(64) NOT NULL,
                updated_at VARCHAR(64) NOT NULL,
                source_change_id VARCHAR(200),
                PRIMARY KEY (user_id, tenant_external_id)
            )""",
        )
    }
}
