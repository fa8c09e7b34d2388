package app.host.persistence

import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.SessionStatusDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Everything an instruction execution was admitted with, fixed at admission: whose it is (account,
 * tenant, workspace), what it answers, the agent revision, the worktree and its expected state,
 * and the prompt and tools. Readback and stop are judged against this, never against later state.
 */
@Serializable
data class InstructionExecutionSnapshot(
    val accountId: String,
    val tenantId: String,
    val workspaceId: String,
    val instructionId: String,
    val conversationId: String,
    val triggerMessageId: String,
    val request: ExecuteInstructionRequest,
    val agent: Long,
    val worktree: WorktreeRepository.Worktree,
    val expectedWorkingDirectory: String,
    val expectedHead: String,
    val cacheBinding: String,
    val prompt: String,
    val tools: List<String>,
    val timeoutSeconds: Int,
)

/** The durable record of one admitted instruction execution. */
data class InstructionExecutionRecord(val runId: String, val sessionId: String, val snapshot: InstructionExecutionSnapshot)

/** Instruction executions: the admitted run, its session and snapshot, and how they end. */
class InstructionExecutionRepository(
    private val database: Database,
    private val instructions: InstructionRepository,
    private val runs: AgentRunRepository,
    private val sessions: SessionRepository,
    private val agents: AgentDefinitionRepository,
    private val worktrees: WorktreeRepository,
) {
    fun find(instructionId: String): InstructionExecutionRecord? = database.withConnection { c ->
        c.query("SELECT run_id, session_id, snapshot FROM instruction_execution WHERE instruction_id = ?", instructionId) {
            InstructionExecutionRecord(
                it.getString(1), it.getString(2), json.decodeFromString(InstructionExecutionSnapshot.serializer(), it.getString(3)),
            )
        }.singleOrNull()
    }

    /** Ends the instruction and its session: COMPLETED, or CANCELLED when the user stopped it. */
    fun finish(instructionId: String, cancelled: Boolean) {
        val record = find(instructionId) ?: return
        instructions.updateState(instructionId, if (cancelled) InstructionStateDto.CANCELLED else InstructionStateDto.COMPLETED)
        val session = sessions.find(record.sessionId) ?: return
        sessions.updateStatus(record.sessionId, if (cancelled) SessionStatusDto.CANCELLED else SessionStatusDto.COMPLETED, session.version)
    }

    fun finish(snapshot: InstructionExecutionSnapshot, cancelled: Boolean) = finish(snapshot.instructionId, cancelled)

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
