/*
 * Keeps one operating-mode policy row per tenant and executive, with the denied capabilities
 * stored as a JSON string list and the spend limit as a nullable integer. upsert replaces the row
 * inside a transaction. load and loadForTenant read rows through the shared read mapper, which
 * rebuilds the enum, the instant and the list, and turns an absent limit back into null.
 */
package app.host.persistence

import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import java.sql.ResultSet
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Per-tenant, per-executive operating mode policies; one row per (tenant, executive). */
class ExecutiveOperatingModeRepository(private val database: Database) {

    /**
     * The row is replaced by a delete and an insert in one transaction, so a failed insert also
     * undoes the delete and the earlier policy survives. The version is stored as given; nothing
     * here compares it with the stored one.
     */
    fun upsert(policy: ExecutiveOperatingModePolicy) = database.transaction { connection ->
        connection.prepareStatement("DELETE FROM executive_operating_mode WHERE tenant_id = ? AND executive_id = ?").use {
            it.setString(1, policy.tenantId)
            it.setString(2, policy.executiveId)
            it.executeUpdate()
        }
        connection.prepareStatement(
            """INSERT INTO executive_operating_mode(tenant_id, executive_id, mode, last_changed_by, last_changed_at,
               last_change_reason, denied_capabilities, spend_limit_micro_usd, version) VALUES (?,?,?,?,?,?,?,?,?)""",
        ).use {
            it.setString(1, policy.tenantId)
            it.setString(2, policy.executiveId)
            it.setString(3, policy.mode.name)
            it.setString(4, policy.lastChangedBy)
            it.setString(5, policy.lastChangedAt.toString())
            it.setString(6, policy.lastChangeReason)
            it.setString(7, Json.encodeToString(STRINGS, policy.deniedCapabilitiesOverride))
            // The nullable limit goes through setObject instead of setLong, which has no way to
            // express absence; read tells absence apart from zero with wasNull.
            it.setObject(8, policy.spendLimitMicroUsd)
            it.setInt(9, policy.version)
            it.executeUpdate()
        }
    }

    /** The policy for one executive of one tenant, or null when none was ever set. */
    fun load(tenantId: String, executiveId: String): ExecutiveOperatingModePolicy? = database.withConnection { connection ->
        connection.prepareStatement("SELECT * FROM executive_operating_mode WHERE tenant_id = ? AND executive_id = ?").use {
            it.setString(1, tenantId)
            it.setString(2, executiveId)
            // At most one row matches, because (tenant_id, executive_id) is the primary key; no
            // row gives null.
            it.executeQuery().use { rows -> if (rows.next()) read(rows) else null }
        }
    }

    fun loadForTenant(tenantId: String): List<ExecutiveOperatingModePolicy> = database.withConnection { connection ->
        connection.prepareStatement("SELECT * FROM executive_operating_mode WHERE tenant_id = ? ORDER BY executive_id").use {
            it.setString(1, tenantId)
            // Rows come sorted by executive_id; a tenant with no policies gives an empty list.
            it.executeQuery().use { rows -> buildList { while (rows.next()) add(read(rows)) } }
        }
    }

    /**
     * Maps the current row by column name. getLong answers 0 for SQL NULL, so the wasNull check
     * right after that read is what turns an absent limit back into null. A mode name that is not
     * an ExecutiveOperatingMode entry makes valueOf throw.
     */
    private fun read(rows: ResultSet) = ExecutiveOperatingModePolicy(
        tenantId = rows.getString("tenant_id"),
        executiveId = rows.getString("executive_id"),
        mode = ExecutiveOperatingMode.valueOf(rows.getString("mode")),
        lastChangedBy = rows.getString("last_changed_by"),
        lastChangedAt = Instant.parse(rows.getString("last_changed_at")),
        lastChangeReason = rows.getString("last_change_reason"),
        deniedCapabilitiesOverride = Json.decodeFromString(STRINGS, rows.getString("denied_capabilities")),
        spendLimitMicroUsd = rows.getLong("spend_limit_micro_usd").takeUnless { rows.wasNull() },
        version = rows.getInt("version"),
    )

    private companion object {
        val STRINGS = ListSerializer(String.serializer())
    }
}

/**
 * One table keyed by (tenant_id, executive_id), which both the delete in upsert and the single-row
 * load rely on.
 */
val executiveOperatingModeSchema = SchemaGroup(
    "executive_operating_mode",
    listOf(
        """CREATE TABLE IF NOT EXISTS executive_operating_mode (
            tenant_id VARCHAR(200) NOT NULL,
            executive_id VARCHAR(200) NOT NULL,
            mode VARCHAR(32) NOT NULL,
            last_changed_by TEXT NOT NULL,
            last_changed_at VARCHAR(64) NOT NULL,
            last_change_reason TEXT NOT NULL,
            denied_capabilities TEXT NOT NULL,
            spend_limit_micro_usd INTEGER,
            version INTEGER NOT NULL,
            PRIMARY KEY (tenant_id, executive_id)
        )""",
    ),
)
