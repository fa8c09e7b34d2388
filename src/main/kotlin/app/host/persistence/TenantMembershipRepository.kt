package app.host.persistence

import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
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
    /**
     * `database` is assigned only after the primary constructor and its `init` have run. The
     * SQLite table creation in `init` therefore goes through the lambda, not through `on`.
     */
    constructor(database: Database) : this(database.hostDialect, { database.withConnection { it } }) {
        this.database = database
    }

    /**
     * The database behind this repository when it was opened from one. On a [Database], every
     * operation holds the database for its whole length, so a read waits for another thread's open
     * transaction instead of seeing its uncommitted rows.
     */
    var database: Database? = null
        /**
         * Only the [Database] constructor sets it. It stays null when the repository is built from
         * a bare connection supplier.
         */
        private set

    /**
     * With a database, the whole block runs inside one `withConnection`. Without one, each call
     * takes a connection from the supplier.
     */
    private fun <T> on(block: (Connection) -> T): T = database?.withConnection(block) ?: block(connections())

    init {
        // The hosted dialect skips this block, so construction there touches no connection.
        if (dialect == Dialect.SQLITE) {
            val c = connections()
            // Every statement is CREATE TABLE IF NOT EXISTS, so running it on each construction
            // leaves existing tables alone.
            c.createStatement().use { statement -> TABLES.forEach(statement::execute) }
            // Databases created before membership expiry existed gain the column in place.
            try {
                // On a database just created from TABLES the column already exists, so this ALTER
                // fails with a duplicate-column error; that failure is expected.
                c.createStatement().use { it.execute("ALTER TABLE tenant_membership ADD COLUMN expires_at VARCHAR(64)") }
            } catch (e: java.sql.SQLException) {
                // Only the duplicate-column error is swallowed. An error with no message, or any
                // other error, is rethrown.
                if (e.message?.contains("duplicate column", ignoreCase = true) != true) throw e
            }
        }
    }

    /** Registers [tenant], or renames it, rebinds its Entra directory and sets its status; its creation time stays. */
    fun upsertTenant(tenant: ProvisionedTenant) = on { c ->
        val changed = c.update(
            "UPDATE tenant SET display_name = ?, entra_tenant_id = ?, status = ? WHERE external_id = ?",
            tenant.name, tenant.entraTenantId, tenant.status.name, tenant.externalId,
        )
        // Update first, insert when nothing matched. `created_at` is written only on insert, which
        // is why a rename keeps the original creation time.
        if (changed == 0) {
            c.update(
                "INSERT INTO tenant(external_id, display_name, entra_tenant_id, created_at, status) VALUES (?,?,?,?,?)",
                tenant.externalId, tenant.name, tenant.entraTenantId, tenant.createdAt.toString(), tenant.status.name,
            )
        }
    }

    /** The provisioned tenant [externalId], or null when none is registered. */
    fun findTenant(externalId: String): ProvisionedTenant? = on { it.query(
        "SELECT * FROM tenant WHERE external_id = ?", externalId,
    ) { row ->
        ProvisionedTenant(
            row.getString("external_id"), row.getString("display_name"), row.getString("entra_tenant_id").orEmpty(),
            Instant.parse(row.getString("created_at")),
            row.getString("status")?.let(ProvisionedTenantStatus::valueOf) ?: ProvisionedTenantStatus.ACTIVE,
        )
    }.firstOrNull() }

    /** Records the principal [userId] of the Entra directory [entraTenantId]; a later call updates it. */
    fun upsertPrincipal(userId: String, entraTenantId: String, displayName: String, at: Instant) = on { c ->
        val changed = c.update(
            "UPDATE tenant_principal SET entra_tenant_id = ?, display_name = ?, updated_at = ? WHERE user_id = ?",
            entraTenantId, displayName, at.toString(), userId,
        )
        // On first record, `created_at` and `updated_at` both take [at]. Later calls move only
        // `updated_at`.
        if (changed == 0) {
            c.update(
                "INSERT INTO tenant_principal(user_id, entra_tenant_id, display_name, created_at, updated_at) VALUES (?,?,?,?,?)",
                userId, entraTenantId, displayName, at.toString(), at.toString(),
            )
        }
    }

    /** The Entra directory the principal [userId] is registered from, or null when the host does not know it. */
    fun principalEntraTenant(userId: String): String? = on {
        // Null both when no principal row exists and when the row's `entra_tenant_id` column is
        // NULL.
        it.query("SELECT entra_tenant_id FROM tenant_principal WHERE user_id = ?", userId) { row -> row.getString("entra_tenant_id") }.firstOrNull()
    }

    /** Grants [membership]; an existing grant of the same user and tenant takes its roles, status, ceiling and source. */
    fun upsertMembership(membership: TenantMembership) = on { c ->
        val roles = Json.encodeToString(ROLES, membership.roles)
        // Roles are stored as a JSON list of HumanRole values. A null `expiresAt` clears any
        // stored expiry.
        val changed = c.update(
            """UPDATE tenant_membership SET roles = ?, status = ?, autonomy_ceiling = ?, updated_at = ?, source_change_id = ?,
               evidence_audit_ref = ?, expires_at = ? WHERE user_id = ? AND tenant_external_id = ?""",
            roles, membership.status.name, membership.autonomyCeiling.name, membership.refreshedAt.toString(),
            membership.sourceChangeId, membership.auditRef, membership.expiresAt?.toString(), membership.userId, membership.tenantExternalId,
        )
        // `created_at` takes `effectiveFrom` only when the grant is new. The update above leaves
        // it alone, so an upsert never moves the start of an existing grant.
        if (changed == 0) {
            c.update(
                """INSERT INTO tenant_membership(user_id, tenant_external_id, roles, status, autonomy_ceiling, created_at,
                   updated_at, source_change_id, evidence_audit_ref, expires_at) VALUES (?,?,?,?,?,?,?,?,?,?)""",
                membership.userId, membership.tenantExternalId, roles, membership.status.name, membership.autonomyCeiling.name,
                membership.effectiveFrom.toString(), membership.refreshedAt.toString(), membership.sourceChangeId, membership.auditRef,
                membership.expiresAt?.toString(),
            )
        }
    }

    /** Every membership [userId] holds, in force or not, one per tenant, by tenant id. */
    fun membershipsFor(userId: String): List<TenantMembership> = on {
        // Ordering by tenant id keeps the list order stable between calls.
        it.query("SELECT * FROM tenant_membership WHERE user_id = ? ORDER BY tenant_external_id", userId, map = ::read)
    }

    /** The memberships of [userId] in force at [at] (active, begun, unexpired). */
    fun effectiveMembershipsFor(userId: String, at: Instant = Clock.System.now()): List<TenantMembership> =
        membershipsFor(userId).filter { it.isEffectiveAt(at) }

    /** The members of [tenantExternalId], by user id. */
    fun membershipsForTenant(tenantExternalId: String): List<TenantMembership> = on {
        it.query("SELECT * FROM tenant_membership WHERE tenant_external_id = ? ORDER BY user_id", tenantExternalId, map = ::read)
    }

    /**
     * `effectiveFrom` comes from `created_at` and `refreshedAt` from `updated_at`. A NULL
     * `expires_at` means no expiry. An unknown status, role or ceiling name makes the read throw.
     */
    private fun read(row: ResultSet) = TenantMembership(
        userId = row.getString("user_id"),
        tenantExternalId = row.getString("tenant_external_id"),
        roles = Json.decodeFromString(ROLES, row.getString("roles")),
        status = MembershipStatus.valueOf(row.getString("status")),
        autonomyCeiling = AutoLevel.valueOf(row.getString("autonomy_ceiling")),
        effectiveFrom = Instant.parse(row.getString("created_at")),
        refreshedAt = Instant.parse(row.getString("updated_at")),
        sourceChangeId = row.getString("source_change_id"),
        auditRef = row.getString("evidence_audit_ref"),
        expiresAt = row.getString("expires_at")?.let(Instant::parse),
    )

    /**
     * Internal so `tenantSchema` can hand the same DDL to the hosted script.
     */
    internal companion object {
        private val ROLES = ListSerializer(HumanRole.serializer())

        // New databases get `expires_at` from here; the ALTER in `init` covers databases created
        // before it.
        val TABLES = listOf(
            """CREATE TABLE IF NOT EXISTS tenant (
                external_id VARCHAR(200) PRIMARY KEY,
                display_name TEXT NOT NULL,
                entra_tenant_id VARCHAR(200),
                created_at VARCHAR(64) NOT NULL,
                status VARCHAR(32) NOT NULL DEFAULT 'ACTIVE'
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
                status VARCHAR(32) NOT NULL DEFAULT 'ACTIVE',
                autonomy_ceiling VARCHAR(32) NOT NULL DEFAULT 'L0_OBSERVE',
                created_at VARCHAR(64) NOT NULL,
                updated_at VARCHAR(64) NOT NULL,
                source_change_id VARCHAR(200),
                evidence_audit_ref VARCHAR(200),
                expires_at VARCHAR(64),
                PRIMARY KEY (user_id, tenant_external_id)
            )""",
        )
    }
}

/** The tenant tables as a schema group, for the hosted script (hosted schemas are provisioned ahead of time). */
val tenantSchema = SchemaGroup("tenant", TenantMembershipRepository.TABLES)
