/*
 * Records commit checkpoints for a session's worktree. create finds the session's worktree, reads
 * its HEAD through GitService, then, by policy, commits what is staged, opens a COMMIT approval
 * aimed at the new checkpoint's id, or does neither. It then stores one CommitCheckpointDto and
 * broadcasts only when a commit was made. find and listForSession read rows back through the
 * repository unchanged.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.CommitCheckpointRepository
import app.host.persistence.WorktreeRepository
import app.shared.contracts.events.CommitCheckpointEventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.CommitCheckpointDto
import app.shared.contracts.http.CommitPolicyDto
import app.shared.contracts.http.CreateCheckpointRequest
import app.shared.contracts.http.CreateCheckpointResponse
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Checkpoints of a session's worktree under its commit policy. Every checkpoint records the HEAD
 * it started from; only AUTO_AFTER_VALIDATION commits (what is staged), APPROVAL_REQUIRED asks a
 * human first, and DISABLED refuses.
 */
class CommitCheckpointService(
    private val checkpoints: CommitCheckpointRepository,
    private val worktrees: WorktreeRepository,
    private val approvals: ApprovalService,
    private val git: GitService,
    private val broadcaster: RealtimeBroadcaster,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    /**
     * The DISABLED check comes before message validation, so a disabled session with a blank
     * message gets POLICY_DISABLED. Any failure before the insert leaves no checkpoint row.
     */
    fun create(request: CreateCheckpointRequest, createdBy: String): Result<CreateCheckpointResponse> {
        if (request.policy == CommitPolicyDto.DISABLED) return Result.Failure("POLICY_DISABLED", "commits are disabled for this session")
        if (request.message.isBlank()) return Result.Failure("VALIDATION", "a checkpoint message is required")
        val worktree = worktrees.findBySession(request.sessionId)
            ?: return Result.Failure("NOT_FOUND", "session ${request.sessionId} has no worktree")
        val directory = File(worktree.canonicalPath)
        // A failed HEAD read is not an error here; the checkpoint is then stored with a null
        // headBefore.
        val headBefore = (git.currentHead(directory) as? GitService.Result.Ok)?.value
        // The id is made before the approval so the approval can target this checkpoint, whose row
        // is written only afterwards.
        val id = "checkpoint-" + UUID.randomUUID()
        var commitSha: String? = null
        var approvalId: String? = null
        when (request.policy) {
            // A git failure passes its code and message through unchanged, and no checkpoint row
            // is written.
            CommitPolicyDto.AUTO_AFTER_VALIDATION -> when (val committed = git.commitStaged(directory, request.message)) {
                is GitService.Result.Ok -> commitSha = committed.value
                is GitService.Result.Failure -> return Result.Failure(committed.code, committed.message)
            }
            // The creator is the requester, so ApprovalService will refuse a decision on this
            // approval made by the same createdBy.
            CommitPolicyDto.APPROVAL_REQUIRED -> when (val asked = approvals.request("COMMIT", id, createdBy, request.message)) {
                is ApprovalService.Result.Ok -> approvalId = asked.value.id
                is ApprovalService.Result.Failure -> return Result.Failure(asked.code, asked.message)
            }
            else -> Unit
        }
        checkpoints.insert(
            CommitCheckpointDto(
                id, request.sessionId, worktree.id, request.message, request.policy, headBefore, commitSha, approvalId,
                createdBy, Clock.System.now(),
            ),
        )
        // Only the AUTO_AFTER_VALIDATION path sets commitSha. An approval-gated checkpoint emits
        // nothing here, though ApprovalService.request emits its own APPROVAL_REQUESTED.
        if (commitSha != null) {
            broadcaster.emit(EventType.COMMIT_CHECKPOINT_COMMITTED, CommitCheckpointEventPayload(id, request.sessionId, commitSha))
        }
        // At most one of commitSha and approvalId is non-null, because each is set in a separate
        // policy branch.
        return Result.Ok(CreateCheckpointResponse(id, commitSha, approvalId))
    }

    fun find(id: String): CommitCheckpointDto? = checkpoints.find(id)

    fun listForSession(sessionId: String): List<CommitCheckpointDto> = checkpoints.listForSession(sessionId)
}
