package app.host.persistence

import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One kind of record of one executive portal, kept as JSON in `executive_portal_record`. Every
 * read and write names the tenant, so one tenant's portal never answers another's query; lists
 * come back in insertion order.
 */
class ExecutivePortalRecords<T>(
    private val database: Database,
    private val portal: String,
    private val kind: String,
    private val serializer: KSerializer<T>,
) {
    /** Inserts or replaces the record [id] of [tenantId]. */
    fun put(tenantId: String, id: String, value: T) {
        // Update first, insert only when nothing matched. A repeated put changes only body, so
        // created_at and list position stay from the first put.
        database.withConnection { c ->
            val body = json.encodeToString(serializer, value)
            val updated = c.update(
                "UPDATE executive_portal_record SET body = ? WHERE tenant_id = ? AND portal = ? AND kind = ? AND record_id = ?",
                body, tenantId, portal, kind, id,
            )
            if (updated == 0) {
                c.update(
                    "INSERT INTO executive_portal_record(tenant_id, portal, kind, record_id, body, created_at) VALUES (?,?,?,?,?,?)",
                    tenantId, portal, kind, id, body, Clock.System.now().toString(),
                )
            }
        }
    }

    /**
     * singleOrNull gives null both for no row and for more than one.
     */
    fun find(tenantId: String, id: String): T? = database.withConnection { c ->
        c.query(
            "SELECT body FROM executive_portal_record WHERE tenant_id = ? AND portal = ? AND kind = ? AND record_id = ?",
            tenantId, portal, kind, id,
        ) { json.decodeFromString(serializer, it.getString("body")) }.singleOrNull()
    }

    /**
     * seq is never written here; put leaves it unchanged on update.
     */
    fun list(tenantId: String): List<T> = database.withConnection { c ->
        c.query(
            "SELECT body FROM executive_portal_record WHERE tenant_id = ? AND portal = ? AND kind = ? ORDER BY seq",
            tenantId, portal, kind,
        ) { json.decodeFromString(serializer, it.getString("body")) }
    }

    private companion object {
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
