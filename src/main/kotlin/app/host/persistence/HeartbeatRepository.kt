package app.host.persistence

import app.shared.contracts.http.HeartbeatDto
import app.shared.contracts.http.HeartbeatKindDto
import java.util.UUID
import kotlinx.datetime.Instant

/** The latest heartbeat per (session, kind, context); a new beat replaces the time of the old. */
class HeartbeatRepository(private val database: Database) {

    /**
     * Updates first and inserts only when no row matched, so repeated beats for one (session,
     * kind, context) keep a single row and the id it was first given.
     */
    fun record(sessionId: String, kind: HeartbeatKindDto, contextId: String, at: Instant) = database.transaction { c ->
        val updated = c.update("UPDATE heartbeat SET at = ? WHERE session_id = ? AND entity_kind = ? AND entity_id = ?",
            at.toString(), sessionId, kind.name, contextId,
        )
        if (updated == 0) {
            c.update("INSERT INTO heartbeat(id, session_id, entity_kind, entity_id, at) VALUES (?,?,?,?,?)",
                "heartbeat-" + UUID.randomUUID(), sessionId, kind.name, contextId, at.toString(),
            )
        }
        // The transaction returns Unit rather than the count of the last update.
        Unit
    }

    /** The most recent heartbeat of a session, of any kind; `stale` stays 0 unless marked. */
    fun latestForSession(sessionId: String): HeartbeatDto? = database.withConnection { c ->
        c.query("SELECT * FROM heartbeat WHERE session_id = ?", sessionId) { rows ->
            HeartbeatDto(
                id = rows.getString("id"),
                ownerId = rows.getString("session_id"),
                kind = HeartbeatKindDto.valueOf(rows.getString("entity_kind")),
                contextId = rows.getString("entity_id"),
                at = Instant.parse(rows.getString("at")),
                stale = rows.getInt("stale") != 0,
            )
        }.maxByOrNull { it.at }
    }
}
