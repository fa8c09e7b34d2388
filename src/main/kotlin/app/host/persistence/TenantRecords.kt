package app.host.persistence

import java.sql.ResultSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One kind of tenant-scoped commercial record, kept as JSON in `commercial_record`. Every read
 * and write takes the scope id (the tenant, or the tenant-scoped record that owns this one), so a
 * record is only ever seen or changed through its own scope; lists come back in insertion order.
 */
internal class TenantRecords<T>(
    private val database: Database,
    private val kind: String,
    private val serializer: KSerializer<T>,
) {
    /**
     * Every record written here carries this instance's kind, so instances of different kinds
     * never see each other's rows.
     */
    fun insert(scopeId: String, id: String, value: T) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_record(kind, scope_id, record_id, body) VALUES (?,?,?,?)",
                kind, scopeId, id, json.encodeToString(serializer, value),
            )
        }
    }

    /** Replaces the record [id] of [scopeId]; false when that scope holds no such record. */
    fun update(scopeId: String, id: String, value: T): Boolean = database.withConnection { c ->
        c.update(
            "UPDATE commercial_record SET body = ? WHERE kind = ? AND scope_id = ? AND record_id = ?",
            json.encodeToString(serializer, value), kind, scopeId, id,
        ) > 0
    }

    /**
     * Deleting a record that is not there does nothing and reports nothing, unlike `update`.
     */
    fun delete(scopeId: String, id: String) {
        database.withConnection { c ->
            c.update("DELETE FROM commercial_record WHERE kind = ? AND scope_id = ? AND record_id = ?", kind, scopeId, id)
        }
    }

    /** Whether any scope holds a record [id] of this kind (record ids are unique per kind). */
    fun exists(id: String): Boolean = database.withConnection { c ->
        c.query("SELECT 1 FROM commercial_record WHERE kind = ? AND record_id = ?", kind, id) { true }.isNotEmpty()
    }

    /**
     * `singleOrNull` gives null both when no record matches and when more than one does.
     */
    fun find(scopeId: String, id: String): T? = database.withConnection { c ->
        c.query(
            "SELECT body FROM commercial_record WHERE kind = ? AND scope_id = ? AND record_id = ?",
            kind, scopeId, id, map = ::read,
        ).singleOrNull()
    }

    /**
     * Ordering by `seq` returns records in the order they were inserted.
     */
    fun list(scopeId: String): List<T> = database.withConnection { c ->
        c.query("SELECT body FROM commercial_record WHERE kind = ? AND scope_id = ? ORDER BY seq", kind, scopeId, map = ::read)
    }

    private fun read(row: ResultSet): T = json.decodeFromString(serializer, row.getString("body"))

    private companion object {
        // `encodeDefaults` writes defaulted fields into each body, so stored records keep their
        // values explicitly rather than depending on the class's defaults. `ignoreUnknownKeys`
        // lets bodies that carry fields the class no longer has still decode.
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
