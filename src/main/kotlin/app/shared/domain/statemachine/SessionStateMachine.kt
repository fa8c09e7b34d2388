package app.shared.domain.statemachine

import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionStatusDto.ACTIVE
import app.shared.contracts.http.SessionStatusDto.ARCHIVED
import app.shared.contracts.http.SessionStatusDto.CANCELLED
import app.shared.contracts.http.SessionStatusDto.COMPLETED
import app.shared.contracts.http.SessionStatusDto.FAILED
import app.shared.contracts.http.SessionStatusDto.INITIALISING
import app.shared.contracts.http.SessionStatusDto.INTERRUPTED
import app.shared.contracts.http.SessionStatusDto.PAUSED
import app.shared.contracts.http.SessionStatusDto.PROPOSED
import app.shared.contracts.http.SessionStatusDto.STALE

/** What happened to a session; each event allows a fixed set of status moves. */
enum class SessionEvent { INITIALISE, ACTIVATE, PAUSE, MARK_STALE, INTERRUPT, COMPLETE, FAIL, CANCEL, ARCHIVE }

/**
 * The only status moves a session may make. A move is allowed when the event names it for the
 * current status; terminal statuses only move on to ARCHIVED.
 */
object SessionStateMachine {
    /**
     * Every non-terminal status. FAIL and CANCEL may leave any of them; COMPLETE may leave only
     * ACTIVE.
     */
    private val live = setOf(PROPOSED, INITIALISING, ACTIVE, PAUSED, STALE, INTERRUPTED)

    /**
     * Every event needs an entry, because canTransition reads it with getValue and a missing entry
     * throws. Nothing moves out of ARCHIVED.
     */
    private val moves: Map<SessionEvent, Pair<Set<SessionStatusDto>, SessionStatusDto>> = mapOf(
        SessionEvent.INITIALISE to (setOf(PROPOSED) to INITIALISING),
        SessionEvent.ACTIVATE to (setOf(INITIALISING, PAUSED, STALE, INTERRUPTED) to ACTIVE),
        SessionEvent.PAUSE to (setOf(ACTIVE) to PAUSED),
        SessionEvent.MARK_STALE to (setOf(ACTIVE, PAUSED) to STALE),
        SessionEvent.INTERRUPT to (setOf(INITIALISING, ACTIVE, PAUSED, STALE) to INTERRUPTED),
        SessionEvent.COMPLETE to (setOf(ACTIVE) to COMPLETED),
        SessionEvent.FAIL to (live to FAILED),
        SessionEvent.CANCEL to (live to CANCELLED),
        SessionEvent.ARCHIVE to (setOf(COMPLETED, FAILED, CANCELLED) to ARCHIVED),
    )

    /**
     * Both ends must match. ACTIVATE from PAUSED to ACTIVE is allowed; ACTIVATE from PAUSED to
     * PAUSED and COMPLETE from PAUSED are not.
     */
    fun canTransition(from: SessionStatusDto, to: SessionStatusDto, event: SessionEvent): Boolean =
        moves.getValue(event).let { (sources, target) -> from in sources && to == target }
}
