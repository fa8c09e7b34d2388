package app.host.orchestration

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.host.security.MultiAgentGuard
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.CoordinationMessageDto
import app.shared.contracts.http.DelegationRequestDto
import app.shared.contracts.http.DelegationResultDto
import app.shared.contracts.http.QuestionDto
import app.shared.domain.MemberKind
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Instruction metadata between agents: questions to the user and delegations to other agents.
 * It only records; it never resumes or redirects an admitted execution's worker, which belongs to
 * instruction execution alone. Delegated text passes [guard] and is stored fenced as data.
 */
@Suppress("unused")
class OrchestrationService(
    private val instructions: InstructionRepository,
    private val orchestration: OrchestrationRepository,
    private val runs: AgentRunRepository,
    private val agents: AgentDefinitionRepository,
    private val conversations: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val runtime: AgentResponseRuntime,
    private val userIdProvider: () -> String,
    private val guard: MultiAgentGuard? = null,
    private val workspaceScopeAuthorizer: (instructionId: String) -> Boolean = { true },
) {
    // In the shown code, the Failure codes are NOT_FOUND, FORBIDDEN, STATE_CONFLICT, VALIDATION
    // and POLICY_REJECTED.
    sealed interface InstructionResult<out T> {
        data class Ok<T>(val value: T) : InstructionResult<T>
        data class Failure(val code: String, val message: String) : InstructionResult<Nothing>
    }

    /** Records an agent's question to the user; an execution's own worker may not ask through here. */
    fun askQuestion(instructionId: String, runId: String, agentId: String, questionText: String): QuestionDto {
        // Unlike the other operations, this one throws instead of returning a Failure. Scope is
        // checked before existence, so an out-of-scope id fails the same way whether or not the
        // instruction exists.
        check(workspaceScopeAuthorizer(instructionId)) { "The instruction is outside the caller's workspace" }
        checkNotNull(instructions.byId(instructionId)) { "No instruction $instructionId" }
        // An execution run's worker belongs to instruction execution alone, so it cannot open a
        // question through metadata.
        check(!orchestration.isExecutionRun(runId)) { "Run $runId is an instruction execution; it cannot ask through metadata" }
        return orchestration.insertQuestion("q-" + UUID.randomUUID(), instructionId, runId, agentId, questionText, AnswerTypeDto.FREE_TEXT, emptyList())
    }

    /** Answers an open question; a question of an execution's worker cannot be answered through here. */
    fun answerQuestion(request: AnswerQuestionRequestV2): InstructionResult<QuestionDto> {
        val question = orchestration.question(request.questionId)
            ?: return InstructionResult.Failure("NOT_FOUND", "No question ${request.questionId}")
        if (!workspaceScopeAuthorizer(question.instructionId)) return InstructionResult.Failure("FORBIDDEN", "Outside the caller's workspace")
        // A question with no run is not an execution's, so it passes. Only a run that is a known
        // execution blocks the answer.
        if (question.runId?.let(orchestration::isExecutionRun) == true) {
            return InstructionResult.Failure("STATE_CONFLICT", "The question belongs to an instruction execution's worker")
        }
        // A false return means the question is no longer open, for example because it was answered
        // concurrently. The row is read again afterwards so that Ok carries the stored answer.
        if (!orchestration.answerQuestion(question.id, request.answerText)) {
            return InstructionResult.Failure("STATE_CONFLICT", "The question is no longer open")
        }
        return InstructionResult.Ok(checkNotNull(orchestration.question(question.id)))
    }

    /**
     * Hands [request]'s task from its parent run to the child agent, within [tenantId]: the parent
     * must be a run of this instruction's conversation (and of no other instruction), the child a
     * member of it. The child run is recorded once per key, with the sanitized task as the
     * coordination message.
     */
    fun delegate(request: DelegationRequestDto, tenantId: String = "local"): InstructionResult<DelegationResultDto> {
        val instruction = instructions.byId(request.instructionId)
            ?: return InstructionResult.Failure("NOT_FOUND", "No instruction ${request.instructionId}")
        val parent = runs.byId(request.parentRunId) ?: return InstructionResult.Failure("NOT_FOUND", "No run ${request.parentRunId}")
        // A parent bound to no instruction is accepted as long as it is in the same conversation.
        // A parent bound to another instruction is refused.
        if (parent.conversationId != instruction.conversationId ||
            (parent.instructionId != null && parent.instructionId != instruction.instructionId)
        ) {
            return InstructionResult.Failure("STATE_CONFLICT", "Run ${parent.id} does not work on this instruction")
        }
        // The scope check comes after the lookups, so NOT_FOUND or STATE_CONFLICT can be returned
        // before FORBIDDEN.
        if (!workspaceScopeAuthorizer(instruction.instructionId)) return InstructionResult.Failure("FORBIDDEN", "Outside the caller's workspace")
        val child = conversations.listMembers(instruction.conversationId)
            .firstOrNull { it.kind == MemberKind.AGENT && it.id == request.childAgentId }
            ?: return InstructionResult.Failure("VALIDATION", "${request.childAgentId} is not an agent of this conversation")
        // Without a guard, the payload passes unchanged. A rejection ends the delegation with the
        // guard's code, and no run or message is written.
        val body = guard?.sanitizeAgentMessage(
            MultiAgentGuard.AgentHandoff(
                MultiAgentGuard.AgentRef(parent.agentId, tenantId), MultiAgentGuard.AgentRef(child.id, tenantId), request.delegatedPayload,
            ),
        )?.let { it.rejection?.let { code -> return InstructionResult.Failure("POLICY_REJECTED", code) } ?: it.safePayload }
            ?: request.delegatedPayload
        val now = Clock.System.now()
        // The copy keeps the parent's conversation and other fields, while the run-specific state
        // is reset for the child.
        val proposed = parent.copy(
            id = "run-" + UUID.randomUUID(), agentId = child.id, agentName = child.name, status = AgentRunStatusDto.STARTING,
            responseMessageId = null, progress = 0.0, createdAt = now, failureReason = null, completedAt = null,
            instructionId = instruction.instructionId, parentRunId = parent.id,
        )
        // A reused idempotency key returns the run recorded first, so on a retry the id differs
        // from the proposed one.
        val childRun = runs.insert(proposed, request.idempotencyKey)
        // Only a freshly inserted run gets a coordination message, so a retried delegation never
        // stores the task twice.
        if (childRun.id == proposed.id) {
            orchestration.insertCoordinationMessage(
                CoordinationMessageDto("coord-" + UUID.randomUUID(), instruction.conversationId, instruction.instructionId, parent.id, childRun.id, body, now),
            )
        }
        // A retry is also reported as accepted, with the first run's id.
        return InstructionResult.Ok(DelegationResultDto(accepted = true, childRunId = childRun.id))
    }

    fun coordinationForConversation(conversationId: String): List<CoordinationMessageDto> =
        orchestration.coordinationForConversation(conversationId)
}
