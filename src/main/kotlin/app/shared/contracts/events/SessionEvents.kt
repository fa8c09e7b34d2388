package app.shared.contracts.events

import kotlinx.serialization.Serializable

/** An approval request changed: requested, granted, rejected or expired. */
@Serializable
data class ApprovalEventPayload(val approvalId: String, val kind: String, val targetId: String) : EventPayload

/** A scope claim changed; [conflictingClaimId] names the blocker of a CONFLICTED claim. */
@Serializable
data class ScopeClaimEventPayload(
    val claimId: String,
    val worktreeId: String,
    val path: String,
    val conflictingClaimId: String? = null,
) : EventPayload

/**
 * A conflict between the two scope claims [claimAId] and [claimBId]; [conflictId] names the
 * conflict itself.
 */
@Serializable
data class ConflictEventPayload(val conflictId: String, val claimAId: String, val claimBId: String) : EventPayload

/** A session changed status or sent a heartbeat. */
@Serializable
data class SessionEventPayload(val sessionId: String, val status: String? = null) : EventPayload

/**
 * A checkpoint of a session. [commitSha] is nullable with no default, so a checkpoint without a
 * commit must send an explicit null.
 */
@Serializable
data class CommitCheckpointEventPayload(val checkpointId: String, val sessionId: String, val commitSha: String?) : EventPayload

/** One git or shell command finished; only the program name and exit code, never its output. */
@Serializable
data class ShellCommandEventPayload(val program: String, val subcommand: String?, val exitCode: Int?) : EventPayload

/** A commit was made in the worktree named [worktree]. */
@Serializable
data class GitCommitEventPayload(val worktree: String, val commitSha: String) : EventPayload
