/*
 * Tests the stale-session detector on a real database file in a temporary directory. The session
 * service and the detector share one broadcaster, whose observer adds each event to a list that
 * the tests inspect. Helpers create a session through the service and move it to ACTIVE, or
 * rewrite its heartbeat time with raw SQL, so checkSession runs against both old and recent
 * heartbeats.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.HeartbeatRepository
import app.host.persistence.SessionRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.HeartbeatDto
import app.shared.contracts.http.HeartbeatKindDto
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import app.shared.domain.statemachine.SessionEvent

import java.io.File

import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * By default JUnit creates a new instance for each test, so every test gets its own directory,
 * database and event list, and tearDown removes them afterwards.
 */
class StaleSessionDetectorTest {
    private val tempDir: File = createTempDir("colter-stale-sess-test")
    private val db = Database.open(tempDir.absolutePath + "/app.db")
    private val broadcaster = RealtimeBroadcaster()
    private val events = mutableListOf<EventEnvelope>()
    private val heartbeats = HeartbeatRepository(db)
    private val sessions = SessionRepository(db)
    private val sessionService = SessionService(sessions, broadcaster)
    private val detector = StaleSessionDetector(heartbeats, sessionService, broadcaster)

    init {
        // The observer is registered in init, before any test body runs, so events raised by
        // createSession and by the detector land in events.
        broadcaster.setObserver { events.add(it) }
    }

    @AfterEach
    fun tearDown() {
        // The database is closed before its directory is deleted, so its file is no longer in use
        // when it is removed.
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun heartbeat_records_event() {
        val sessionId = createSession()
        detector.heartbeat(sessionId, HeartbeatKindDto.SESSION, sessionId)
        assert(events.any { it.type == EventType.SESSION_HEARTBEAT })
    }

    @Test
    fun is_stale_when_heartbeat_older_than_threshold() {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        // 5 * 60 * 1000 = 300,000 ms gives a heartbeat five minutes old, which the detector must
        // already treat as past its threshold.
        val past = Instant.fromEpochMilliseconds(nowMs - 5 * 60 * 1000L)
        val oldBeat = HeartbeatDto(
            id = "hb-1", ownerId = "session-1",
            kind = HeartbeatKindDto.SESSION, contextId = "session-1",
            at = past, stale = false,
        )
        // The dto's own stale flag is false, so a true result shows that isStale does not just
        // read that flag back.
        assertTrue(detector.isStale(oldBeat))
    }

    @Test
    fun is_not_stale_when_heartbeat_within_threshold() {
        val freshBeat = HeartbeatDto(
            id = "hb-1", ownerId = "session-1",
            kind = HeartbeatKindDto.SESSION, contextId = "session-1",
            at = Clock.System.now(), stale = false,
        )
        assertFalse(detector.isStale(freshBeat))
    }

    @Test
    fun check_session_marks_stale_when_no_recent_heartbeat() {
        val sessionId = createSession()
        // Record a heartbeat first so the record exists for ageHeartbeat to update
        detector.heartbeat(sessionId, HeartbeatKindDto.SESSION, sessionId)
        // Now age it to 3 hours ago
        ageHeartbeat(sessionId)
        // With the heartbeat three hours old, the check returns true, writes STALE to the session
        // row and emits SESSION_STALE.
        val stale = detector.checkSession(sessionId)
        assertTrue(stale)
        assertEquals(SessionStatusDto.STALE, sessions.find(sessionId)?.status)
        assert(events.any { it.type == EventType.SESSION_STALE })
    }

    @Test
    fun check_session_not_stale_when_heart_is_recent() {
        val sessionId = createSession()
        detector.heartbeat(sessionId, HeartbeatKindDto.SESSION, sessionId)
        val stale = detector.checkSession(sessionId)
        assertFalse(stale)
    }

    // -- helpers --

    private fun createSession(): String {
        val res = sessionService.create(null, null, "agent-test", null, null, null, "stale test")
        // The cast assumes that create succeeded; any other Result fails the test here with a
        // ClassCastException.
        val id = (res as SessionService.Result.Ok<SessionSummaryDto>).value.sessionId
        // Moves the new session through INITIALISING to ACTIVE, the state that the stale checks
        // start from.
        sessionService.transition(id, SessionStatusDto.INITIALISING, SessionEvent.INITIALISE)
        sessionService.transition(id, SessionStatusDto.ACTIVE, SessionEvent.ACTIVATE)
        return id
    }

    /** Manually sets the heartbeat.at to 3 hours ago. */
    private fun ageHeartbeat(sessionId: String) {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        // 3 * 60 * 60 * 1000 = 10,800,000 ms; the Instant is stored as ISO-8601 text.
        val past = Instant.fromEpochMilliseconds(nowMs - 3 * 60 * 60 * 1000L).toString()
        db.withConnection { c ->
            c.prepareStatement("UPDATE heartbeat SET at = ? WHERE session_id = ?").use { ps ->
                ps.setString(1, past)
                ps.setString(2, sessionId)
                // Every heartbeat row with this session_id is rewritten, not just one.
                ps.executeUpdate()
            }
        }
    }
}
