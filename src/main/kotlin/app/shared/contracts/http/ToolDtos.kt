package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Only COMPLETED and FAILED are end states. While RUNNING, an execution has no output or
 * completedAt yet.
 */
@Serializable
enum class ToolExecutionStateDto { RUNNING, COMPLETED, FAILED }

/** One named input of a tool call; structured values (such as a command line) are JSON text. */
@Serializable
data class ToolInputDto(val name: String, val value: String)

/** A request to run tool [toolId] for an agent run, inside that run's session and worktree. */
@Serializable
data class ExecuteToolRequest(
    val toolId: String,
    val agentRunId: String,
    val sessionId: String,
    val worktreeId: String?,
    val inputs: List<ToolInputDto>,
)

/** One recorded tool execution and, once it ended, its redacted output. */
@Serializable
data class ToolExecutionDto(
    val id: String,
    val toolId: String,
    val agentRunId: String,
    val sessionId: String,
    val worktreeId: String?,
    val inputs: List<ToolInputDto>,
    val state: ToolExecutionStateDto,
    val output: ToolOutputDto?,
    val createdAt: Instant,
    val completedAt: Instant?,
)

/**
 * The execution is wrapped, not returned bare, so fields can be added beside it without changing
 * its shape.
 */
@Serializable
data class ExecuteToolResponse(val execution: ToolExecutionDto)
