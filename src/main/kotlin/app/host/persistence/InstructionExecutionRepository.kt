package app.host.persistence

import app.host.persistence.AgentRunRepository.ResponseAdmission
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.SessionStatusDto
import java.sql.Connection
import java.util.UUID
import kotlinx.datetime.Clock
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
    /** The git directory shared by the worktree's repository, as resolved at admission. */
    val commonGitDirectory: String = "",
    /** The upstream head the work expects to build on, when it names one. */
    val upstreamExpectedHeadId: String? = null,
) {
    /** The worktree HEAD the execution was admitted at. */
    val head: String get() = expectedHead
}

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
    /**
     * Admits [run] as the one execution of the snapshot's instruction, in one transaction with its
     * session, its execution record and [alongside] (the response message). Nothing is written
     * while a dependency edge of the instruction is unresolved, or when the instruction already has
     * an execution under another run; a repeated key for the same instruction returns the first run.
     */
    fun admit(
        run: AgentRunDto,
        idempotencyKey: String,
        instructionSnapshot: InstructionExecutionSnapshot,
        alongside: (Connection) -> Unit = {},
    ): ResponseAdmission = database.transaction { c ->
        val instructionId = instructionSnapshot.instructionId
        // An instruction with any dependency edge still unresolved is refused before anything is
        // written, even when the key repeats an earlier admission.
        val blocked = c.query(
            "SELECT 1 FROM instruction_dependency_edge WHERE instruction_id = ? AND resolved_at IS NULL", instructionId,
        ) { 1 }.isNotEmpty()
        // The refusal uses the same KeyConflict shape as a duplicate execution, so callers handle
        // both alike.
        if (blocked) return@transaction ResponseAdmission.KeyConflict("An unresolved dependency blocks this instruction")
        // Read inside the transaction, so the check and the inserts below see the same state.
        val existing = find(c, instructionId)
        // An existing execution lets admission through only when this key already names its run;
        // any other key, or an unknown one, is refused.
        if (existing != null && runs.byKey(idempotencyKey)?.id != existing.runId) {
            return@transaction ResponseAdmission.KeyConflict("The instruction already has an execution")
        }
        // Minted before the run is admitted so the session row and the execution record carry the
        // same id.
        val sessionId = "session-" + UUID.randomUUID()
        // The run is stored carrying the instruction id; the block writes through tx, so the
        // response message, session and execution record are committed with the run or not at all.
        runs.admit(run.copy(instructionId = instructionId), idempotencyKey, { it.instructionId == instructionId }) { tx ->
            alongside(tx)
            // The session has no conversation or worktree id of its own; its owner is the run's
            // agent and its objective is the admitted prompt.
            sessions.insert(
                id = sessionId, conversationId = null, instructionId = instructionId, ownerAgentId = run.agentId,
                repositoryId = instructionSnapshot.worktree.repositoryId, branch = instructionSnapshot.worktree.branch,
                worktreeId = null, objective = instructionSnapshot.prompt,
                tenantId = instructionSnapshot.tenantId, userId = instructionSnapshot.accountId,
            )
            // The whole snapshot is kept as JSON, so readback and stop judge against what was
            // admitted rather than the current rows.
            tx.update(
                "INSERT INTO instruction_execution(instruction_id, run_id, session_id, snapshot, created_at) VALUES (?,?,?,?,?)",
                instructionId, run.id, sessionId, json.encodeToString(InstructionExecutionSnapshot.serializer(), instructionSnapshot),
                Clock.System.now().toString(),
            )
        }
    }

    /** Marks the admitted instruction RUNNING; a failure here leaves the admission for [fail]. */
    fun activate(instructionId: String) {
        // updateState refuses an instruction already in a final state; the check then throws and
        // the session is left untouched.
        check(instructions.updateState(instructionId, InstructionStateDto.RUNNING)) { "Instruction $instructionId is no longer open" }
        // Without an execution record there is no session to activate.
        val record = find(instructionId) ?: return
        // The version just read is passed back, so the session update is made against the version
        // it was read at.
        sessions.find(record.sessionId)?.let { sessions.updateStatus(record.sessionId, SessionStatusDto.ACTIVE, it.version) }
    }

    /** Ends the instruction and its session as FAILED (the run's failure is the runtime's to record). */
    fun fail(instructionId: String) {
        // The result is ignored: an instruction already final keeps its state, but the session
        // below is still marked FAILED.
        instructions.updateState(instructionId, InstructionStateDto.FAILED)
        val record = find(instructionId) ?: return
        sessions.find(record.sessionId)?.let { sessions.updateStatus(record.sessionId, SessionStatusDto.FAILED, it.version) }
    }

    /**
     * After a restart: every execution whose instruction was still open becomes STALE, its session
     * INTERRUPTED and its unfinished tool executions FAILED. Nothing is run again; repeating it
     * changes nothing more.
     */
    fun recover() {
        // Open executions are listed first; each is then ended with its own calls, not in one
        // transaction.
        val open = database.withConnection { c ->
            c.query(
                """SELECT e.instruction_id FROM instruction_execution e JOIN instructions i ON i.id = e.instruction_id
                   WHERE i.state NOT IN ('COMPLETED','FAILED','CANCELLED','STALE')""",
            ) { it.getString(1) }
        }
        // Instructions moved to STALE drop out of the query, so a second pass finds nothing to
        // change.
        open.forEach { instructionId ->
            val record = find(instructionId) ?: return@forEach
            // The run is marked INTERRUPTED before the instruction leaves the open states.
            runs.transition(record.runId, AgentRunStatusDto.INTERRUPTED)
            instructions.updateState(instructionId, InstructionStateDto.STALE)
            sessions.find(record.sessionId)?.let { sessions.updateStatus(record.sessionId, SessionStatusDto.INTERRUPTED, it.version) }
            // Tool executions of this session that never finished are marked failed with this
            // reason.
            ToolExecutionRepository(database).failUnfinished(record.sessionId, "Host restarted before the tool finished")
        }
    }

    fun find(instructionId: String): InstructionExecutionRecord? = database.withConnection { find(it, instructionId) }

    private fun find(c: Connection, instructionId: String): InstructionExecutionRecord? =
        c.query("SELECT run_id, session_id, snapshot FROM instruction_execution WHERE instruction_id = ?", instructionId) {
            InstructionExecutionRecord(
                it.getString(1), it.getString(2), json.decodeFromString(InstructionExecutionSnapshot.serializer(), it.getString(3)),
            )
        }.singleOrNull()

    /** Ends the instruction and its session: COMPLETED, or CANCELLED when the user stopped it. */
    fun finish(instructionId: String, cancelled: Boolean) {
        // Unlike fail, an instruction without an execution record is not moved at all.
        val record = find(instructionId) ?: return
        instructions.updateState(instructionId, if (cancelled) InstructionStateDto.CANCELLED else InstructionStateDto.COMPLETED)
        // A missing session still leaves the instruction ended.
        val session = sessions.find(record.sessionId) ?: return
        sessions.updateStatus(record.sessionId, if (cancelled) SessionStatusDto.CANCELLED else SessionStatusDto.COMPLETED, session.version)
    }

    fun finish(snapshot: InstructionExecutionSnapshot, cancelled: Boolean) = finish(snapshot.instructionId, cancelled)

    private companion object {
        // Unknown keys are skipped, and keys missing from a stored snapshot take the defaults
        // (commonGitDirectory "", upstreamExpectedHeadId null), so stored snapshots still decode
        // when the class changes.
        val json = Json { ignoreUnknownKeys = true }
    }
}
