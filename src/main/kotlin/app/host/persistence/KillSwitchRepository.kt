/*
 * Persists kill-switch freeze records in the kill_switch table, one row per freeze_id. save writes
 * a record by trying an UPDATE on its freeze_id and falling back to an INSERT, and read maps a row
 * back to KillSwitchRecord. rename re-keys a row so its freeze_id is free for another record. Enum
 * fields are stored by name, timestamps as ISO-8601 text, and scope ids as a JSON array.
 */
package app.host.persistence

import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import app.shared.domain.KillSwitchRecord
import app.shared.domain.KillSwitchStatus
import java.sql.ResultSet
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Kill-switch freezes, persisted so a freeze survives a restart of the host. */
class KillSwitchRepository(private val database: Database) {
    /**
     * Lets a caller group several calls in database.transaction; the block receives no connection.
     */
    fun <T> transaction(block: () -> T): T = database.transaction { block() }

    /**
     * Returns null when no row, or more than one row, has the id.
     */
    fun find(freezeId: String): KillSwitchRecord? = database.withConnection { c ->
        c.query("SELECT * FROM kill_switch WHERE freeze_id = ?", freezeId, map = ::read).singleOrNull()
    }

    /**
     * freeze_id breaks ties between equal engaged_at values, so the order is repeatable.
     */
    fun list(): List<KillSwitchRecord> = database.withConnection { c ->
        c.query("SELECT * FROM kill_switch ORDER BY engaged_at, freeze_id", map = ::read)
    }

    /**
     * The array lists values in the same column order as both statements below, with freeze_id
     * appended last, so one array binds either statement.
     */
    fun save(record: KillSwitchRecord) = database.withConnection { c ->
        val values = arrayOf<Any?>(
            record.switch.name, record.reason, scopes.encodeToString(serializer, record.scopeIds), record.status.name,
            record.engagedBy.name, record.engagedAt.toString(), record.liftedBy?.name, record.liftedAt?.toString(), record.liftReason,
        )
        // An update is tried first; it returns the number of rows matched by freeze_id.
        val updated = c.update(
            """UPDATE kill_switch SET switch_name = ?, reason = ?, scope_ids = ?, status = ?, engaged_by = ?, engaged_at = ?,
               lifted_by = ?, lifted_at = ?, lift_reason = ? WHERE freeze_id = ?""",
            *values, record.freezeId,
        )
        // Zero rows means no record with this freeze_id yet, so it is inserted. Otherwise the
        // update already rewrote every field.
        if (updated == 0) {
            c.update(
                """INSERT INTO kill_switch(switch_name, reason, scope_ids, status, engaged_by, engaged_at, lifted_by, lifted_at,
                   lift_reason, freeze_id) VALUES (?,?,?,?,?,?,?,?,?,?)""",
                *values, record.freezeId,
            )
        }
    }

    /** Moves a lifted record to [archivedId], so the canonical id can hold a new freeze. */
    fun rename(freezeId: String, archivedId: String) = database.withConnection { c ->
        c.update("UPDATE kill_switch SET freeze_id = ? WHERE freeze_id = ?", archivedId, freezeId)
    }

    /**
     * Nullable columns go through let, so SQL NULL stays null instead of reaching valueOf or
     * parse. Enum columns must hold names the enums know.
     */
    private fun read(r: ResultSet) = KillSwitchRecord(
        freezeId = r.getString("freeze_id"),
        switch = KillSwitch.valueOf(r.getString("switch_name")),
        reason = r.getString("reason"),
        scopeIds = scopes.decodeFromString(serializer, r.getString("scope_ids")),
        status = KillSwitchStatus.valueOf(r.getString("status")),
        engagedBy = AuthorityIssuer.valueOf(r.getString("engaged_by")),
        engagedAt = Instant.parse(r.getString("engaged_at")),
        liftedBy = r.getString("lifted_by")?.let(AuthorityIssuer::valueOf),
        liftedAt = r.getString("lifted_at")?.let(Instant::parse),
        liftReason = r.getString("lift_reason"),
    )

    /**
     * save and read share this Json instance and List<String> serializer, so ["a","b"] is written
     * as the text ["a","b"] and decoded back to the same list.
     */
    private companion object {
        val scopes = Json
        val serializer = ListSerializer(String.serializer())
    }
}
