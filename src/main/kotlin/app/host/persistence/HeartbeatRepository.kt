package app.host.persistence

import app.shared.contracts.http.HeartbeatDto
import app.shared.contracts.http.HeartbeatKindDto
import java.util.UUID
import kotlinx.datetime.Instant

/** The latest heartbeat per (session, kind, context); a new beat replaces the time of the old. */
class HeartbeatRepository(private val database: Database) {

    fun record(sessionId: String, kind: HeartbeatKindDto, contextId: String, at: Instant) = database.transaction { c ->
        val updated = SessionSql.update(
            c, "UPDATE heartbeat SET at = ? WHERE session_id = ? AND kind = ? AND context_id = ?",
            at.toString(), sessionId, kind.name, contextId,
        )
        if (updated == 0) {
            SessionSql.update(
                c, "INSERT INTO heartbeat(id, session_id, kind, context_id, at) VALUES (?,?,?,?,?)",
                "heartbeat-" + UUID.randomUUID(), sessionId, kind.name, contextId, at.toString(),
            )
        }
        Unit
    }

    /** The most recent heartbeat of a session, of any kind; `stale` is left to the detector. */
    fun latestForSession(sessionId: String): HeartbeatDto? = database.withConnection { c ->
        SessionSql.query(c, "SELECT * FROM heartbeat WHERE session_id = ?", sessionId) { rows ->
            HeartbeatDto(
                id = rows.getString("id"),
                ownerId = rows.getString("session_id"),
                kind = HeartbeatKindDto.valueOf(rows.getString("kind")),
                contextId = rows.getString("context_id"),
                at = Instant.parse(rows.getString("at")),
                stale = false,
            )
        }.maxByOrNull { it.at }
    }
}
