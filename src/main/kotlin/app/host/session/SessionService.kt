/*
 * Stores sessions and changes their status, broadcasting SESSION_STATUS_CHANGED after each
 * successful write and returning the row read back from the repository. A status change must pass
 * the state machine and then a version check. Either refusal sends no event.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.SessionRepository
import app.shared.contracts.events.EventType
import app.shared.contracts.events.SessionEventPayload
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import app.shared.domain.statemachine.SessionEvent
import app.shared.domain.statemachine.SessionStateMachine
import java.util.UUID

/** Creates sessions and moves them through [SessionStateMachine], announcing every change. */
class SessionService(
    private val sessions: SessionRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    fun create(
        tenantId: String?,
        userId: String?,
        agentProfileId: String,
        repositoryId: String?,
        baseRef: String?,
        approvalPolicyId: String?,
        title: String,
    ): Result<SessionSummaryDto> {
        if (agentProfileId.isBlank() || title.isBlank()) return Result.Failure("VALIDATION", "agent and title are required")
        // Ids are generated here as session- followed by a random UUID, never taken from the
        // caller.
        val id = "session-" + UUID.randomUUID()
        sessions.insert(
            id, null, null, agentProfileId, repositoryId, baseRef, null, title,
            tenantId = tenantId, userId = userId, approvalPolicyId = approvalPolicyId,
        )
        broadcaster.emit(EventType.SESSION_STATUS_CHANGED, SessionEventPayload(id, SessionStatusDto.PROPOSED.name))
        return Result.Ok(checkNotNull(sessions.find(id)))
    }

    fun find(id: String): SessionSummaryDto? = sessions.find(id)

    fun transition(id: String, to: SessionStatusDto, event: SessionEvent): Result<SessionSummaryDto> {
        val session = sessions.find(id) ?: return Result.Failure("NOT_FOUND", "session $id not found")
        // Judged against the status read just above; a forbidden move answers ILLEGAL_TRANSITION,
        // which the routes map to 409.
        if (!SessionStateMachine.canTransition(session.status, to, event)) {
            return Result.Failure("ILLEGAL_TRANSITION", "session $id cannot go ${session.status} -> $to on $event")
        }
        // Passing the version read above lets the repository refuse a row that changed in between.
        // A false answer becomes CONCURRENT_MODIFICATION, and no event is sent.
        if (!sessions.updateStatus(id, to, session.version)) {
            return Result.Failure("CONCURRENT_MODIFICATION", "session $id changed while moving to $to")
        }
        broadcaster.emit(EventType.SESSION_STATUS_CHANGED, SessionEventPayload(id, to.name))
        return Result.Ok(checkNotNull(sessions.find(id)))
    }
}
