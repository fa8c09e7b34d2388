package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Lifecycle of an agent work session; the allowed moves live in `SessionStateMachine`. */
@Serializable
enum class SessionStatusDto { PROPOSED, INITIALISING, ACTIVE, PAUSED, STALE, INTERRUPTED, COMPLETED, FAILED, CANCELLED, ARCHIVED }

/**
 * [version] is carried as given. [repositoryId] and [branch] default to null, so a summary that
 * omits them still decodes.
 */
@Serializable
data class SessionSummaryDto(
    val sessionId: String,
    val status: SessionStatusDto,
    val ownerAgentId: String,
    val repositoryId: String? = null,
    val branch: String? = null,
    val objective: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val version: Int,
)

/** When a worktree may be removed; nothing is deleted without a human unless a policy says so. */
@Serializable
enum class WorktreeRetentionDto { MANUAL_ONLY }

@Serializable
enum class ApprovalStateDto { REQUESTED, APPROVED, REJECTED, EXPIRED }

/** One human approval gate: what [kind] of action on which [targetId], asked by [requestedBy]. */
@Serializable
data class ApprovalRequestDto(
    val id: String,
    val kind: String,
    val targetId: String,
    val requestedBy: String,
    val summary: String,
    val state: ApprovalStateDto,
    val decidedBy: String? = null,
    val reason: String? = null,
    val createdAt: Instant,
    val decidedAt: Instant? = null,
    val expiresAt: Instant? = null,
)

/**
 * A human's decision on an approval: "approve"/"approved" or "reject"/"rejected" in any case.
 * [decisionKey] makes an exact retry of the same decision return the committed result again;
 * [decisionBy] is the caller's own label and never the deciding identity, which the host derives.
 */
@Serializable
data class DecideApprovalRequest(
    val decision: String,
    val reason: String? = null,
    val decisionKey: String? = null,
    val decisionBy: String? = null,
)

@Serializable
enum class ClaimTypeDto { FILE }

@Serializable
enum class ClaimModeDto { SHARED_READ, EXCLUSIVE_WRITE }

@Serializable
enum class ScopeClaimStatusDto { ACTIVE, CONFLICTED, RELEASED, EXPIRED }

/**
 * Asks for a claim on [targetPath] inside one worktree. The second constructor accepts the older
 * field names (agentId, claimType, mode, path) that some callers still use.
 */
@Serializable
data class CreateScopeClaimRequest(
    val agentRunId: String,
    val sessionId: String,
    val repoId: String,
    val worktreeId: String,
    val targetType: ClaimTypeDto,
    val claimMode: ClaimModeDto,
    val targetPath: String,
    val reason: String,
) {
    /**
     * Argument order differs from the primary constructor: claim type and mode come first, agentId
     * becomes agentRunId and path becomes targetPath. Only Kotlin callers reach it, because the
     * generated serializer reads the primary constructor's names, so JSON using the older names
     * does not decode.
     */
    constructor(
        claimType: ClaimTypeDto,
        mode: ClaimModeDto,
        agentId: String,
        sessionId: String,
        repoId: String,
        worktreeId: String,
        path: String,
        reason: String,
    ) : this(agentId, sessionId, repoId, worktreeId, claimType, mode, path, reason)
}

/** A CONFLICTED claim names the claim that blocks it in [conflictingClaimId]. */
@Serializable
data class CreateScopeClaimResponse(
    val claimId: String,
    val status: ScopeClaimStatusDto,
    val conflictingClaimId: String? = null,
)

@Serializable
data class ScopeClaimDto(
    val id: String,
    val agentRunId: String,
    val sessionId: String,
    val repoId: String,
    val worktreeId: String,
    val targetType: ClaimTypeDto,
    val claimMode: ClaimModeDto,
    val targetPath: String,
    val reason: String,
    val status: ScopeClaimStatusDto,
    val conflictingClaimId: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)

@Serializable
enum class ConflictResolutionStateDto { DETECTED, PROPOSED, RESOLVED, SUPERSEDED, CANCELLED }

/** A recorded clash between two active claims on one path, and how it was settled. */
@Serializable
data class ConflictResolutionDto(
    val id: String,
    val sessionId: String? = null,
    val worktreeId: String? = null,
    val claimAId: String,
    val claimBId: String,
    val path: String,
    val state: ConflictResolutionStateDto,
    val proposedResolution: String? = null,
    val keptClaimId: String? = null,
    val resolvedBy: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/**
 * DISABLED refuses checkpoints; MANUAL_ONLY records the HEAD without committing;
 * AUTO_AFTER_VALIDATION commits what is staged; APPROVAL_REQUIRED records and asks a human first.
 */
@Serializable
enum class CommitPolicyDto { DISABLED, MANUAL_ONLY, AUTO_AFTER_VALIDATION, APPROVAL_REQUIRED }

@Serializable
data class CreateCheckpointRequest(val sessionId: String, val message: String, val policy: CommitPolicyDto)

/**
 * Both ids default to null. By the CommitPolicyDto rules, a commit fills commitSha, an approval
 * request fills approvalId, and MANUAL_ONLY leaves both empty.
 */
@Serializable
data class CreateCheckpointResponse(
    val checkpointId: String,
    val commitSha: String? = null,
    val approvalId: String? = null,
)

/**
 * [headBefore] is the HEAD recorded when the checkpoint was taken. [commitSha] stays null unless a
 * commit was made.
 */
@Serializable
data class CommitCheckpointDto(
    val id: String,
    val sessionId: String,
    val worktreeId: String,
    val message: String,
    val policy: CommitPolicyDto,
    val headBefore: String? = null,
    val commitSha: String? = null,
    val approvalId: String? = null,
    val createdBy: String,
    val createdAt: Instant,
)

/**
 * SESSION is the only kind, so every heartbeat's owner is a session.
 */
@Serializable
enum class HeartbeatKindDto { SESSION }

/** The last sign of life of [ownerId] (a session) in [contextId]. */
@Serializable
data class HeartbeatDto(
    val id: String,
    val ownerId: String,
    val kind: HeartbeatKindDto,
    val contextId: String,
    val at: Instant,
    val stale: Boolean,
)

/**
 * The result of one bounded process run. Output is stored already redacted: secrets the host
 * knows are replaced before the text leaves the shell boundary, and [redactions] names what was cut.
 */
@Serializable
data class ToolOutputDto(
    val exitCode: Int?,
    val stdout: String? = null,
    val stderr: String? = null,
    val redactions: List<String> = emptyList(),
) {
    /**
     * This is not a second redaction pass. stdout is stored already redacted, so this returns the
     * same text under the name callers ask for. A getter without a backing field is not part of
     * the serialized form.
     */
    val stdoutRedacted: String? get() = stdout
    /**
     * Same as stdoutRedacted: the stored text is returned unchanged and is not serialized.
     */
    val stderrRedacted: String? get() = stderr
}

/** Where a registered worktree stands: proposed until activated for work. */
@Serializable
enum class WorktreeStatusDto { PROPOSED, ACTIVE }

/** Proposes a work session for [agentProfileId]; it starts PROPOSED. */
@Serializable
data class CreateSessionRequest(
    val agentProfileId: String,
    val title: String,
    val repositoryId: String? = null,
    val baseRef: String? = null,
    val approvalPolicyId: String? = null,
)

/** Moves a session to [to] on [event]; the state machine refuses a move the event does not name. */
@Serializable
data class TransitionSessionRequest(val to: SessionStatusDto, val event: app.shared.domain.statemachine.SessionEvent)

/** Asks whether two claims on [path] clash; a clash is recorded as a DETECTED conflict. */
@Serializable
data class DetectConflictRequest(
    val claimAId: String,
    val claimBId: String,
    val path: String,
    val sessionId: String? = null,
    val worktreeId: String? = null,
)

@Serializable
data class ProposeConflictResolutionRequest(val proposal: String)

/** Settles a conflict by keeping [keepClaimId], one of its two claims; the other is released. */
@Serializable
data class ResolveConflictRequest(val keepClaimId: String)
