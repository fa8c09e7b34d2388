package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * States are sent by name. Renaming or removing one breaks clients and stored instructions holding
 * the old value.
 */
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
    /**
     * A positional call with these types resolves to the constructor. This is reached only through
     * the named argument `agentProfileId`, and the value still goes out as `agentId`.
     */
    companion object {
        /** The request as callers that name the agent by its profile id write it. */
        operator fun invoke(idempotencyKey: String, expectedInstructionVersion: Long, agentProfileId: String, worktreeId: String) =
            ExecuteInstructionRequest(idempotencyKey = idempotencyKey, expectedInstructionVersion = expectedInstructionVersion, agentId = agentProfileId, worktreeId = worktreeId)
    }
}

/** The worktree an execution works in, as admitted. */
@Serializable
data class InstructionWorktreeDto(val id: String, val canonicalPath: String, val branch: String, val currentHead: String? = null)

/** An instruction execution read back: its run, session, worktree and the reply written so far. */
@Serializable
data class InstructionExecutionResponse(
    val run: AgentRunDto,
    val sessionId: String,
    val worktree: InstructionWorktreeDto,
    val output: String,
    val toolExecutions: List<ToolExecutionDto> = emptyList(),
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

/** Answers question [questionId]; [id] keys the answer so a retry is recognised. */
@Serializable
data class AnswerQuestionRequestV2(val id: String, val questionId: String, val answerText: String)

/**
 * One agent's run hands part of an instruction to another agent. [delegatedPayload] is the task
 * text; it reaches the child only as fenced data.
 */
@Serializable
data class DelegationRequestDto(
    val idempotencyKey: String,
    val instructionId: String,
    val parentRunId: String,
    val childAgentId: String,
    val delegatedPayload: String,
    val allowedTools: List<String> = emptyList(),
    val allowedDataScopes: List<String> = emptyList(),
    val expectedOutput: String? = null,
    val deadline: Instant? = null,
    val dependsOnRunId: String? = null,
)

/**
 * `childRunId` is nullable so a result can be sent without a child run, as when `accepted` is
 * false. `reason` may be left out of the JSON.
 */
@Serializable
data class DelegationResultDto(val accepted: Boolean, val childRunId: String?, val reason: String? = null)

/** A message between agents of one instruction, as recorded (already sanitized). */
@Serializable
data class CoordinationMessageDto(
    val id: String,
    val conversationId: String,
    val instructionId: String,
    val fromRunId: String?,
    val toRunId: String?,
    val body: String,
    val createdAt: Instant,
)

/** An agent's question to the user about an instruction, asked from its run [runId]. */
@Serializable
data class AskQuestionRequest(val runId: String, val agentId: String, val questionText: String)

/** A user's instruction to one agent of a conversation. */
@Serializable
data class SubmitInstructionRequest(val agentId: String, val instruction: String)
