package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.HeartbeatRepository
import app.shared.contracts.events.EventType
import app.shared.contracts.events.SessionEventPayload
import app.shared.contracts.http.HeartbeatDto
import app.shared.contracts.http.HeartbeatKindDto
import app.shared.contracts.http.SessionStatusDto
import app.shared.domain.statemachine.SessionEvent
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock

/**
 * Notices sessions whose agent stopped sending heartbeats. A session silent for longer than
 * [staleAfter] (counted from its last heartbeat, or from its last change when it never beat) is
 * marked STALE, so its claims and worktree can be reviewed instead of silently held.
 */
class StaleSessionDetector(
    private val heartbeats: HeartbeatRepository,
    private val sessions: SessionService,
    private val broadcaster: RealtimeBroadcaster,
    private val staleAfter: Duration = 2.minutes,
) {
    fun heartbeat(sessionId: String, kind: HeartbeatKindDto, contextId: String) {
        heartbeats.record(sessionId, kind, contextId, Clock.System.now())
        broadcaster.emit(EventType.SESSION_HEARTBEAT, SessionEventPayload(sessionId))
    }

    /**
     * Strictly greater, so a beat exactly staleAfter old still counts as fresh: with 2 minutes,
     * 120 s after the beat is fresh and 121 s is stale.
     */
    fun isStale(beat: HeartbeatDto): Boolean = Clock.System.now() - beat.at > staleAfter

    /** Marks an ACTIVE or PAUSED session STALE when it has gone silent; true when it is stale now. */
    fun checkSession(sessionId: String): Boolean {
        val session = sessions.find(sessionId) ?: return false
        // An already STALE session reports true without another transition or broadcast, so
        // repeated checks emit SESSION_STALE at most once per marking.
        if (session.status == SessionStatusDto.STALE) return true
        // A session that never beat is measured from its last change, so a new silent session
        // still goes stale.
        val lastSign = heartbeats.latestForSession(sessionId)?.at ?: session.updatedAt
        if (Clock.System.now() - lastSign <= staleAfter) return false
        val marked = sessions.transition(sessionId, SessionStatusDto.STALE, SessionEvent.MARK_STALE)
        // When the state machine refuses MARK_STALE, the session is reported not stale and no
        // event is sent.
        if (marked !is SessionService.Result.Ok) return false
        broadcaster.emit(EventType.SESSION_STALE, SessionEventPayload(sessionId, SessionStatusDto.STALE.name))
        return true
    }
}
