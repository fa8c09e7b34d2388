package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class InstructionStateDto { QUEUED, RUNNING, WAITING_FOR_USER, COMPLETED, FAILED, CANCELLED, STALE }

/** A user's instruction to one or more agents, admitted once per request key. */
@Serializable
data class InstructionDto(
    val instructionId: String,
    val conversationId: String,
    val triggerMessageId: String,
    val requestedBy: String,
    val title: String,
    val body: String,
    val targetAgentIds: List<String>,
    val state: InstructionStateDto,
    val version: Long,
    val createdAt: Instant,
)

/** Runs an instruction's agent in a registered worktree; [expectedInstructionVersion] guards against a changed instruction. */
@Serializable
data class ExecuteInstructionRequest(
    val idempotencyKey: String,
    val expectedInstructionVersion: Long,
    val agentId: String,
    val worktreeId: String,
)
