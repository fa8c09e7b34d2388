package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus
import app.shared.domain.WorkItemStatus.AWAITING_APPROVAL
import app.shared.domain.WorkItemStatus.BLOCKED
import app.shared.domain.WorkItemStatus.CANCELLED
import app.shared.domain.WorkItemStatus.COMPLETED
import app.shared.domain.WorkItemStatus.FAILED
import app.shared.domain.WorkItemStatus.IN_PROGRESS
import app.shared.domain.WorkItemStatus.QUEUED

/**
 * The one place a work item's status changes. Each step is checked against the allowed moves and
 * applied only if the stored status is still the one it was read as, so a finished item cannot be
 * re-opened and two runs cannot both start the same item.
 */
class ExecutionStateService(private val repository: ExecutiveRepository) {

    /** Moves [id] to [target]; throws when the move is not allowed or another caller moved it first. */
    fun transition(id: Id, target: WorkItemStatus, reason: String? = null) {
        val current = repository.loadWorkItem(id) ?: throw WorkItemNotFoundException(id)
        check(target in ALLOWED.getValue(current.status)) { "Work item ${id.value} cannot move from ${current.status} to $target" }
        val applied = repository.updateWorkItemStatus(id, current.status, target, reason, if (target == IN_PROGRESS) 1 else 0)
        check(applied) { "Work item ${id.value} changed while moving to $target" }
    }

    fun block(id: Id, reason: String) = transition(id, BLOCKED, reason)

    fun fail(id: Id, reason: String) = transition(id, FAILED, reason)

    private companion object {
        val ALLOWED: Map<WorkItemStatus, Set<WorkItemStatus>> = mapOf(
            QUEUED to setOf(IN_PROGRESS, AWAITING_APPROVAL, BLOCKED, CANCELLED),
            AWAITING_APPROVAL to setOf(IN_PROGRESS, AWAITING_APPROVAL, BLOCKED, CANCELLED),
            BLOCKED to setOf(IN_PROGRESS, AWAITING_APPROVAL, BLOCKED, CANCELLED),
            IN_PROGRESS to setOf(COMPLETED, FAILED, BLOCKED),
            COMPLETED to emptySet(),
            FAILED to emptySet(),
            CANCELLED to emptySet(),
        )
    }
}
