/*
 * Keeps UI preferences in a single row with id 1, plus a revision counter and a log of versioned
 * writes keyed by idempotency key. Every public method runs inside `database.transaction`.
 * `current` reads the row, or creates it on first use from the legacy file or from defaults.
 * `write` raises the revision only when the wanted values differ from the stored ones. `update`
 * checks for a replayed key, then the expected revision, then writes and logs the operation;
 * `updateLegacy` skips both checks and writes no log entry.
 */
package app.host.persistence

import app.host.UiPreferences
import app.host.UiPreferencesSnapshot
import app.host.UiPreferencesUpdateRequest
import app.host.UiPreferencesUpdateResponse
import java.io.File
import java.sql.Connection
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * The three outcomes of `update`. An `Applied` result covers both a fresh write and a replay of an
 * earlier one.
 */
sealed interface UiPreferencesUpdateResult {
    /**
     * The response carries the stored values, the revision the operation produced, whether it
     * changed anything, and whether it was a replay.
     */
    data class Applied(val response: UiPreferencesUpdateResponse) : UiPreferencesUpdateResult
    /** The write was based on an older revision; [currentRevision] is the stored one. */
    data class Stale(val currentRevision: Long) : UiPreferencesUpdateResult
    /** The idempotency key was already used for a different write. */
    data object IdempotencyConflict : UiPreferencesUpdateResult
}

/**
 * The one row of UI preferences. Preferences that older hosts kept in a JSON file
 * ([legacyFile]) are imported once, when no row exists yet; an unreadable file fails the read
 * rather than being replaced by defaults.
 */
class UiPreferencesRepository(private val database: Database, private val legacyFile: () -> File) {
    /**
     * Unknown keys are ignored, so a legacy file with extra fields still parses.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Runs in a transaction because the first read may insert the row.
     */
    fun get(): UiPreferencesSnapshot = database.transaction { current(it) }

    /** Applies a versioned write atomically: replay, key conflict and stale checks first. */
    fun update(request: UiPreferencesUpdateRequest): UiPreferencesUpdateResult = database.transaction { c ->
        val wanted = request.preferences.validate()
        // The snapshot is read before the replay check. A replay therefore reports the values
        // stored now, paired with the revision logged for the original operation.
        val current = current(c)
        // Built from the validated values. For example, expected revision 3, appearance "dark",
        // text size "large" and welcome seen gives "3|dark|large|true". The same key with any
        // other combination counts as a different write.
        val fingerprint = "${request.expectedRevision}|${wanted.appearance}|${wanted.textsize}|${wanted.welcomeSeen}"
        // Looks up a previous use of this idempotency key, returning its fingerprint, its revision
        // and whether it changed anything.
        val earlier = c.query(
            "SELECT fingerprint, operation_revision, changed FROM ui_preferences_operation WHERE idempotency_key = ?",
            request.idempotencyKey,
        ) { Triple(it.getString(1), it.getLong(2), it.bool("changed")) }.singleOrNull()
        // The replay check comes before the staleness check. A retry of a write that already
        // succeeded (and so raised the revision) is replayed, not reported as stale.
        if (earlier != null) {
            // The same key with a different body is refused, and nothing is written.
            if (earlier.first != fingerprint) return@transaction UiPreferencesUpdateResult.IdempotencyConflict
            // The original revision and changed flag come from the log; no new row is written.
            return@transaction UiPreferencesUpdateResult.Applied(response(current, earlier.second, earlier.third, replayed = true))
        }
        // If the stored revision is 4 and the request expects 3, the result is `Stale(4)`, and
        // neither the preferences nor the log change.
        if (request.expectedRevision != current.revision) return@transaction UiPreferencesUpdateResult.Stale(current.revision)
        val saved = write(c, current, wanted)
        // False when the wanted values equal the stored ones, because `write` then returns the
        // same snapshot with an unchanged revision.
        val changed = saved.revision != current.revision
        // Unchanged writes are logged as well, so a retry of a no-op is replayed instead of being
        // checked again. The key is the table's primary key, so a second insert with the same key
        // fails.
        c.update(
            """INSERT INTO ui_preferences_operation(idempotency_key, fingerprint, operation_revision, changed, created_at)
               VALUES (?,?,?,?,?)""",
            request.idempotencyKey, fingerprint, saved.revision, changed, Clock.System.now().toString(),
        )
        // On a fresh write, the operation revision and the stored revision are the same.
        UiPreferencesUpdateResult.Applied(response(saved, saved.revision, changed, replayed = false))
    }

    /** The unversioned write of older clients: last writer wins. */
    fun updateLegacy(preferences: UiPreferences): UiPreferencesSnapshot = database.transaction { c ->
        write(c, current(c), preferences.validate())
    }

    /**
     * Compares only appearance, text size and welcome seen. Equal values return `current`
     * untouched. Otherwise the revision goes up by one; for example, revision 4 becomes 5.
     */
    private fun write(c: Connection, current: UiPreferencesSnapshot, wanted: UiPreferences): UiPreferencesSnapshot {
        if (UiPreferences(current.appearance, current.textsize, current.welcomeSeen) == wanted) return current
        val next = UiPreferencesSnapshot(wanted.appearance, wanted.textsize, wanted.welcomeSeen, current.revision + 1)
        // Updates the row with id 1, which exists because the caller obtained `current` from
        // `current(c)` in the same transaction.
        c.update(
            "UPDATE ui_preferences SET appearance = ?, textsize = ?, welcome_seen = ?, revision = ? WHERE id = 1",
            next.appearance, next.textsize, next.welcomeSeen, next.revision,
        )
        return next
    }

    /** The stored row, created on first use from the legacy file (or defaults when there is none). */
    private fun current(c: Connection): UiPreferencesSnapshot {
        // If the row already exists, it is returned and the legacy file is never consulted.
        c.query("SELECT * FROM ui_preferences WHERE id = 1") {
            UiPreferencesSnapshot(it.getString("appearance"), it.getString("textsize"), it.bool("welcome_seen"), it.getLong("revision"))
        }.singleOrNull()?.let { return it }
        // The file is located only when no row exists. Once the row has been inserted, the file is
        // not read again.
        val file = legacyFile()
        // A missing path, or one that is a directory, falls through to the defaults.
        val imported = if (file.isFile) {
            try {
                // Both parse errors and `validate` failures land in the catch below.
                json.decodeFromString(UiPreferences.serializer(), file.readText()).validate()
            } catch (e: Exception) {
                // The read fails before the insert, so no row is created and the next call tries
                // the import again.
                throw IllegalStateException("Legacy UI preferences in ${file.name} are unreadable", e)
            }
        } else {
            // With no file, the defaults of `UiPreferences()` are stored.
            UiPreferences()
        }
        // The first row starts at revision 0, so the first write that changes anything produces
        // revision 1.
        c.update(
            "INSERT INTO ui_preferences(id, appearance, textsize, welcome_seen, revision) VALUES (1, ?, ?, ?, 0)",
            imported.appearance, imported.textsize, imported.welcomeSeen,
        )
        return UiPreferencesSnapshot(imported.appearance, imported.textsize, imported.welcomeSeen, 0)
    }

    /**
     * `s.revision` is the stored revision, while `operationRevision` is the one this operation
     * produced. They differ on a replay after later writes, for example operation revision 5 with
     * stored revision 7.
     */
    private fun response(s: UiPreferencesSnapshot, operationRevision: Long, changed: Boolean, replayed: Boolean) =
        UiPreferencesUpdateResponse(s.appearance, s.textsize, s.welcomeSeen, s.revision, operationRevision, changed, replayed)
}

/**
 * Nothing in this code removes rows from the operation table, so every idempotency key stays
 * usable for a replay.
 */
val uiPreferencesSchema = SchemaGroup(
    "ui_preferences",
    listOf(
        """CREATE TABLE IF NOT EXISTS ui_preferences (
            id INTEGER PRIMARY KEY,
            appearance VARCHAR(32) NOT NULL,
            textsize VARCHAR(32) NOT NULL,
            welcome_seen INTEGER NOT NULL,
            revision INTEGER NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS ui_preferences_operation (
            idempotency_key VARCHAR(200) PRIMARY KEY,
            fingerprint TEXT NOT NULL,
            operation_revision INTEGER NOT NULL,
            changed INTEGER NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)
