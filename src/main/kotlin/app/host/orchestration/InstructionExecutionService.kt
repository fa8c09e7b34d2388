package app.host.orchestration

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionExecutionRecord
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.WorktreeRepository
import app.host.security.PersonalWorkspaceReadAuthority
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.InstructionExecutionResponse
import app.shared.contracts.http.InstructionWorktreeDto
import kotlinx.datetime.Clock

/**
 * Runs an instruction's agent in a registered worktree, reads the execution back and stops it.
 * Every call is judged against the execution's persisted owner (account, tenant, workspace), not
 * against what the caller claims: [executionGate] gives the signed-in owner's authority, and
 * [workspaceActive] whether that workspace may still be used by the account.
 */
class InstructionExecutionService(
    private val repository: InstructionExecutionRepository,
    private val instructions: InstructionRepository,
    private val messages: ConversationRepository,
    private val agents: AgentDefinitionRepository,
    private val runs: AgentRunRepository,
    private val worktrees: WorktreeRepository,
    private val runtime: AgentResponseRuntime,
    private val broadcaster: RealtimeBroadcaster,
    private val executionGate: () -> PersonalWorkspaceReadAuthority?,
    private val workspaceActive: (workspaceId: String, accountId: String) -> Boolean,
    private val activeUserIdProvider: () -> String,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    /**
     * Checks the request against the stored instruction, agent and worktree, then admits the
     * execution. Execution needs the macOS sandbox boundary; any other host refuses with
     * EXECUTION_UNSUPPORTED before anything is written or any model is asked.
     */
    fun execute(instructionId: String, request: ExecuteInstructionRequest): Result<InstructionExecutionResponse> {
        owner() ?: return unauthenticated()
        val instruction = instructions.byId(instructionId) ?: return Result.Failure("NOT_FOUND", "No instruction $instructionId")
        repository.find(instructionId)?.let { existing ->
            if (existing.snapshot.request != request) {
                return Result.Failure("STATE_CONFLICT", "This instruction was already executed with a different request")
            }
            return readback(instructionId)
        }
        if (instruction.version != request.expectedInstructionVersion) {
            return Result.Failure("STATE_CONFLICT", "The instruction changed (version ${instruction.version})")
        }
        if (request.agentId !in instruction.targetAgentIds || agents.profile(request.agentId) == null) {
            return Result.Failure("VALIDATION", "${request.agentId} is not an agent this instruction addresses")
        }
        worktrees.find(request.worktreeId) ?: return Result.Failure("NOT_FOUND", "No worktree ${request.worktreeId}")
        if (messages.messageById(instruction.triggerMessageId) == null) {
            return Result.Failure("NOT_FOUND", "The instruction's message no longer exists")
        }
        return Result.Failure(
            "EXECUTION_UNSUPPORTED",
            "Instruction execution needs the macOS sandbox boundary, which host ${System.getProperty("os.name")} lacks",
        )
    }

    /** The admitted execution, for its owner only. */
    fun readback(instructionId: String): Result<InstructionExecutionResponse> {
        val record = owned(instructionId).let { if (it is Result.Ok) it.value else return it as Result.Failure }
        val run = runs.byId(record.runId) ?: return Result.Failure("NOT_FOUND", "The execution's run is missing")
        val worktree = record.snapshot.worktree
        return Result.Ok(
            InstructionExecutionResponse(
                run = run,
                sessionId = record.sessionId,
                worktree = InstructionWorktreeDto(worktree.id, worktree.canonicalPath, worktree.branch),
                output = runs.partial(run.id)?.partialBody.orEmpty(),
            ),
        )
    }

    /** Asks the execution's run to stop; the answer shows the run as it stands after the request. */
    fun stop(instructionId: String): Result<InstructionExecutionResponse> {
        val record = owned(instructionId).let { if (it is Result.Ok) it.value else return it as Result.Failure }
        val key = "stop-$instructionId-${Clock.System.now().toEpochMilliseconds()}"
        return when (val stopped = runtime.stop(record.snapshot.conversationId, record.runId, key)) {
            is AgentResponseRuntime.StopResult.NotFound -> Result.Failure("NOT_FOUND", "The execution's run is missing")
            is AgentResponseRuntime.StopResult.Rejected -> Result.Failure("STATE_CONFLICT", stopped.reason)
            is AgentResponseRuntime.StopResult.AlreadyTerminal ->
                Result.Failure("STATE_CONFLICT", "The execution already ended (${stopped.status})")
            else -> readback(instructionId)
        }
    }

    private fun owned(instructionId: String): Result<InstructionExecutionRecord> {
        val owner = owner() ?: return unauthenticated()
        val record = repository.find(instructionId)
            ?: return Result.Failure("NOT_FOUND", "No execution was admitted for instruction $instructionId")
        val snapshot = record.snapshot
        if (snapshot.accountId != owner.accountId || snapshot.tenantId != owner.tenantId ||
            snapshot.workspaceId != owner.workspaceId || !workspaceActive(snapshot.workspaceId, owner.accountId)
        ) {
            return Result.Failure("FORBIDDEN", "The execution belongs to another owner or workspace")
        }
        return Result.Ok(record)
    }

    /** The caller's authority, when it is still in force. */
    private fun owner(): PersonalWorkspaceReadAuthority? =
        executionGate()?.takeIf { it.expiresAt > Clock.System.now() && activeUserIdProvider().isNotBlank() }

    private fun unauthenticated() = Result.Failure("UNAUTHENTICATED", "Sign in to use instruction execution")
}
