/*
 * Stores the tool executions of agent runs in `tool_execution`. `insert` writes a requested
 * execution with its inputs as a JSON list and its given state. `complete` later writes the exit
 * code, streams and completion time, but only on a row still in RUNNING, so the first completion
 * wins and later ones return false. `failUnfinished` combines `listForSession` and `complete` to
 * end leftover running rows of a session. `read` rebuilds the DTO and attaches an output only once
 * a completion time is stored.
 */
package app.host.persistence

import app.shared.contracts.http.ToolExecutionDto
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolInputDto
import app.shared.contracts.http.ToolOutputDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Tool executions of agent runs: recorded when requested, completed once with their redacted output. */
class ToolExecutionRepository(private val database: Database) {

    /**
     * State and creation time come from the DTO as given. No exit code, stdout, stderr or
     * completion time is written here; those are filled in only by `complete`.
     */
    fun insert(execution: ToolExecutionDto) {
        database.withConnection { c ->
            c.update(
                """INSERT INTO tool_execution(id, tool_id, agent_run_id, session_id, worktree_id, inputs, state, created_at)
                   VALUES (?,?,?,?,?,?,?,?)""",
                execution.id, execution.toolId, execution.agentRunId, execution.sessionId, execution.worktreeId,
                Json.encodeToString(INPUTS, execution.inputs), execution.state.name, execution.createdAt.toString(),
            )
        }
    }

    /** Ends a RUNNING execution with [output]; an execution that already ended is left as it was. */
    fun complete(id: String, state: ToolExecutionStateDto, output: ToolOutputDto): Boolean = database.withConnection { c ->
        c.update(
            """UPDATE tool_execution SET state = ?, exit_code = ?, stdout = ?, stderr = ?, completed_at = ?
               WHERE id = ? AND state = ?""",
            state.name, output.exitCode, output.stdout, output.stderr, Clock.System.now().toString(), id,
            ToolExecutionStateDto.RUNNING.name,
        ) == 1
    }

    /** Fails every execution of [sessionId] still running: it has no exit code, [reason] stands in stderr. */
    fun failUnfinished(sessionId: String, reason: String) {
        // The list is read and each row is completed in separate `withConnection` calls. A row
        // that finishes between the read and its update is left alone, because the RUNNING check
        // inside `complete` then matches nothing; the false it returns is ignored.
        listForSession(sessionId).filter { it.state == ToolExecutionStateDto.RUNNING }.forEach {
            // With no exit code, `read` later yields an output whose exit code is null, and
            // `reason` appears as stderr.
            complete(it.id, ToolExecutionStateDto.FAILED, ToolOutputDto(exitCode = null, stderr = reason))
        }
    }

    /**
     * Null when no row has this id.
     */
    fun byId(id: String): ToolExecutionDto? = database.withConnection { c ->
        c.query("SELECT * FROM tool_execution WHERE id = ?", id, map = ::read).singleOrNull()
    }

    /**
     * Rows come in creation order, with `id` ordering executions that share a creation time.
     */
    fun listForSession(sessionId: String): List<ToolExecutionDto> = database.withConnection { c ->
        c.query("SELECT * FROM tool_execution WHERE session_id = ? ORDER BY created_at, id", sessionId, map = ::read)
    }

    /**
     * Maps one row back into a DTO, using the same list serializer that `insert` used for the
     * inputs.
     */
    private fun read(r: ResultSet): ToolExecutionDto {
        // An unknown state name throws from `valueOf` instead of being mapped to a default.
        val state = ToolExecutionStateDto.valueOf(r.getString("state"))
        // The completion time decides whether an output exists. A row with a null `completed_at`
        // gets a null output, even if other output columns hold values.
        val completedAt = r.getString("completed_at")?.let(Instant::parse)
        // `getObject` keeps a SQL NULL exit code as null, where JDBC `getInt` would return 0. The
        // cast to `Number` accepts either an Integer or a Long from the driver.
        return ToolExecutionDto(
            id = r.getString("id"),
            toolId = r.getString("tool_id"),
            agentRunId = r.getString("agent_run_id"),
            sessionId = r.getString("session_id"),
            worktreeId = r.getString("worktree_id"),
            inputs = Json.decodeFromString(INPUTS, r.getString("inputs")),
            state = state,
            output = completedAt?.let { ToolOutputDto(r.getObject("exit_code")?.let { (it as Number).toInt() }, r.getString("stdout"), r.getString("stderr")) },
            createdAt = Instant.parse(r.getString("created_at")),
            completedAt = completedAt,
        )
    }

    private companion object {
        /**
         * Serializes the whole input list, so `insert` and `read` round-trip the inputs as one
         * JSON array.
         */
        val INPUTS = ListSerializer(ToolInputDto.serializer())
    }
}
