package app.host.persistence

import java.sql.ResultSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One kind of tenant-scoped commercial record, kept as JSON in `commercial_record`. Every read
 * and write takes the tenant id, so a record is only ever seen or changed through its own tenant;
 * lists come back in insertion order.
 */
internal class TenantRecords<T>(
    private val database: Database,
    private val kind: String,
    private val serializer: KSerializer<T>,
) {
    fun insert(tenantId: String, id: String, value: T) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_record(kind, tenant_id, record_id, body) VALUES (?,?,?,?)",
                kind, tenantId, id, json.encodeToString(serializer, value),
            )
        }
    }

    /** Replaces the record [id] of [tenantId]; false when that tenant holds no such record. */
    fun update(tenantId: String, id: String, value: T): Boolean = database.withConnection { c ->
        c.update(
            "UPDATE commercial_record SET body = ? WHERE kind = ? AND tenant_id = ? AND record_id = ?",
            json.encodeToString(serializer, value), kind, tenantId, id,
        ) > 0
    }

    fun find(tenantId: String, id: String): T? = database.withConnection { c ->
        c.query(
            "SELECT body FROM commercial_record WHERE kind = ? AND tenant_id = ? AND record_id = ?",
            kind, tenantId, id, map = ::read,
        ).singleOrNull()
    }

    fun list(tenantId: String): List<T> = database.withConnection { c ->
        c.query("SELECT body FROM commercial_record WHERE kind = ? AND tenant_id = ? ORDER BY seq", kind, tenantId, map = ::read)
    }

    private fun read(row: ResultSet): T = json.decodeFromString(serializer, row.getString("body"))

    private companion object {
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
