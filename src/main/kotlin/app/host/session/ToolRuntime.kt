package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ToolExecutionRepository
import app.shared.contracts.http.ExecuteToolRequest
import app.shared.contracts.http.ExecuteToolResponse
import app.shared.contracts.http.ToolExecutionDto
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolOutputDto
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Records agent tool calls. A call is written RUNNING before anything runs, so a host that dies
 * mid-call leaves a trace that recovery fails honestly instead of a call that silently vanished;
 * the boundary that ran it then [complete]s it with the redacted output.
 */
@Suppress("unused")
class ToolRuntime(private val repository: ToolExecutionRepository, private val broadcaster: RealtimeBroadcaster) {
    /**
     * Failure carries a machine code such as "VALIDATION" next to the readable message.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    fun execute(request: ExecuteToolRequest): Result<ExecuteToolResponse> {
        // Blank ids are refused before anything is written, so an invalid call leaves no RUNNING
        // row behind.
        if (request.toolId.isBlank() || request.agentRunId.isBlank() || request.sessionId.isBlank()) {
            return Result.Failure("VALIDATION", "A tool, run and session are required")
        }
        val execution = ToolExecutionDto(
            id = "tool-" + UUID.randomUUID(), toolId = request.toolId, agentRunId = request.agentRunId,
            sessionId = request.sessionId, worktreeId = request.worktreeId, inputs = request.inputs,
            state = ToolExecutionStateDto.RUNNING, output = null, createdAt = Clock.System.now(), completedAt = null,
        )
        // The row is stored RUNNING before the response goes back; the tool runs after this, and
        // only complete ends the row.
        repository.insert(execution)
        return Result.Ok(ExecuteToolResponse(execution))
    }

    fun listForSession(sessionId: String): List<ToolExecutionDto> = repository.listForSession(sessionId)

    /** Ends [executionId]: COMPLETED when the process exited 0, FAILED otherwise. */
    fun complete(executionId: String, output: ToolOutputDto): ToolExecutionDto? {
        // Any exit code other than 0, negative ones included, ends the call as FAILED.
        repository.complete(executionId, if (output.exitCode == 0) ToolExecutionStateDto.COMPLETED else ToolExecutionStateDto.FAILED, output)
        // Read back after the update, so the caller gets the stored row rather than a copy built
        // here.
        return repository.byId(executionId)
    }
}
