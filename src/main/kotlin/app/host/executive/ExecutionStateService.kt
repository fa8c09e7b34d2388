package app.host.executive

import app.host.persistence.ExecutiveOutputRecord
import app.host.persistence.ExecutiveOutputWrite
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
import kotlinx.datetime.Instant

/**
 * The one place a work item's status changes. Each step is checked against the allowed moves and
 * applied only if the stored status is still the one it was read as, so a finished item cannot be
 * re-opened and two runs cannot both start the same item.
 */
class ExecutionStateService(private val repository: ExecutiveRepository) {

    /** Moves [id] to [target]; throws when the move is not allowed or another caller moved it first. */
    fun transition(id: Id, target: WorkItemStatus, reason: String? = null) {
        val current = repository.loadWorkItem(id) ?: throw WorkItemNotFoundException(id)
        // getValue throws NoSuchElementException for any status missing from ALLOWED, so a new
        // status must be added there too.
        check(target in ALLOWED.getValue(current.status)) { "Work item ${id.value} cannot move from ${current.status} to $target" }
        val applied = repository.updateWorkItemStatus(id, current.status, target, reason, if (target == IN_PROGRESS) 1 else 0)
        // False means the stored status was no longer current.status; the move is not retried.
        check(applied) { "Work item ${id.value} changed while moving to $target" }
    }

    /**
     * Moves [id] to [target] at [at]. The work item keeps no time per status; the time a run ends
     * is kept with its output ([completeWithExecutiveOutput]), so [at] only names when the caller
     * made the move.
     */
    fun transition(id: Id, target: WorkItemStatus, @Suppress("UNUSED_PARAMETER") at: Instant) = transition(id, target)

    /**
     * Completes the IN_PROGRESS work item [id] with its output: the status, the immutable output and
     * its evidence row are stored together. Replaying the identical write changes nothing; any
     * other write for a completed item is an [app.host.persistence.ExecutiveOutputConflictException].
     */
    fun completeWithExecutiveOutput(id: Id, write: ExecutiveOutputWrite): ExecutiveOutputRecord {
        val item = repository.loadWorkItem(id) ?: throw WorkItemNotFoundException(id)
        // No ALLOWED check here; the repository decides whether this item may complete and whether
        // a replayed write is identical.
        return repository.completeWithExecutiveOutput(item, write)
    }

    /**
     * From IN_PROGRESS this is allowed; from COMPLETED, FAILED or CANCELLED it throws.
     */
    fun block(id: Id, reason: String) = transition(id, BLOCKED, reason)

    /**
     * Only an IN_PROGRESS item may fail; any other status throws.
     */
    fun fail(id: Id, reason: String) = transition(id, FAILED, reason)

    private companion object {
        // AWAITING_APPROVAL and BLOCKED may move to themselves, so a new reason can be recorded
        // without a status change. Nothing returns to QUEUED, an IN_PROGRESS item cannot be
        // cancelled, and the empty sets make the last three statuses final.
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
