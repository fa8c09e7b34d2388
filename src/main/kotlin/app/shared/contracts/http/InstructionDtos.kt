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
) {
    companion object {
        /** The request as callers that name the agent by its profile id write it. */
        operator fun invoke(idempotencyKey: String, expectedInstructionVersion: Long, agentProfileId: String, worktreeId: String) =
            ExecuteInstructionRequest(idempotencyKey = idempotencyKey, expectedInstructionVersion = expectedInstructionVersion, agentId = agentProfileId, worktreeId = worktreeId)
    }
}

/** The worktree an execution works in, as admitted. */
@Serializable
data class InstructionWorktreeDto(val id: String, val canonicalPath: String, val branch: String)

/** An instruction execution read back: its run, session, worktree and the reply written so far. */
@Serializable
data class InstructionExecutionResponse(
    val run: AgentRunDto,
    val sessionId: String,
    val worktree: InstructionWorktreeDto,
    val output: String,
)

@Serializable
enum class QuestionStatusDto { OPEN, ANSWERED, CANCELLED }

@Serializable
enum class AnswerTypeDto { FREE_TEXT, SINGLE_CHOICE, CONFIRMATION }

/** A question an agent asked the user about an instruction, and the user's answer once given. */
@Serializable
data class QuestionDto(
    val id: String,
    val instructionId: String,
    val runId: String?,
    val requestingAgentId: String,
    val questionText: String,
    val answerType: AnswerTypeDto,
    val suggestions: List<String>,
    val status: QuestionStatusDto,
    val answerText: String?,
    val createdAt: Instant,
)

/** How one run of an instruction depends on another. */
@Serializable
enum class DependencyTypeDto { REQUIRES_COMPLETION_OF }

/** The part a run plays in an instruction. */
@Serializable
enum class AgentRunRoleDto { PRIMARY, DELEGATE }
