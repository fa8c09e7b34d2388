package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunRoleDto
import app.shared.contracts.http.AgentRunStatusDto
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Agent runs; a run is active until it reaches a final status, and a final status never changes. */
class AgentRunRepository(private val database: Database) {

    /** The text a run has streamed so far, kept so a stop or restart can preserve it. */
    data class PartialState(val runId: String, val partialBody: String)

    /** The outcome of admitting a run under an idempotency key. */
    sealed interface ResponseAdmission {
        /**
         * This call wrote the run and ran the alongside work.
         */
        data class Inserted(val run: AgentRunDto) : ResponseAdmission
        /** The key was used before for the same work: the earlier run stands. */
        data class Existing(val run: AgentRunDto) : ResponseAdmission
        /** The key belongs to other work (or the admission is blocked): nothing was written. */
        data class KeyConflict(val reason: String) : ResponseAdmission
    }

    /**
     * Inserts [run] once per [idempotencyKey]; a repeated key returns the run stored first.
     * [responseMessageBody] (or [partialBody], as recovery names it) is the text already streamed,
     * for runs recorded mid-flight.
     */
    fun insert(run: AgentRunDto, idempotencyKey: String, responseMessageBody: String? = null, partialBody: String? = null): AgentRunDto =
        database.transaction { c -> byKey(c, idempotencyKey) ?: run.also { write(c, it, idempotencyKey, partialBody ?: responseMessageBody) } }

    /**
     * Admits [run] under [idempotencyKey] in one transaction with [alongside] (the response message
     * and any checks that must hold at the same instant). [sameWork] decides whether an earlier run
     * under the key is a replay of this request or a conflict.
     */
    fun admit(
        run: AgentRunDto,
        idempotencyKey: String,
        sameWork: (AgentRunDto) -> Boolean,
        alongside: (Connection) -> Unit,
    ): ResponseAdmission = database.transaction { c ->
        val earlier = byKey(c, idempotencyKey)
        // The key is looked up before anything is written, so a replay or conflict writes nothing.
        when {
            earlier == null -> {
                write(c, run, idempotencyKey, null)
                // Runs only for a fresh insert, after the run row is written, inside the same
                // transaction.
                alongside(c)
                ResponseAdmission.Inserted(run)
            }
            // The caller decides whether the earlier run is a replay; otherwise it is a conflict
            // and nothing is written.
            sameWork(earlier) -> ResponseAdmission.Existing(earlier)
            else -> ResponseAdmission.KeyConflict("The request key belongs to another response")
        }
    }

    /**
     * run_role and title are not written here; updateOrchestration sets them later.
     */
    private fun write(c: Connection, run: AgentRunDto, key: String, partial: String?) {
        c.update(
            """INSERT INTO agent_run(id, idempotency_key, conversation_id, agent_id, agent_name, model, provider_id,
               local_only, status, trigger_message_id, response_message_id, progress, created_at, model_name,
               partial_body, failure_reason, completed_at, instruction_id, parent_run_id)
               VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            run.id, key, run.conversationId, run.agentId, run.agentName, run.model, run.providerId,
            run.localOnly, run.status.name, run.triggerMessageId, run.responseMessageId, run.progress,
            run.createdAt.toString(), run.modelName, partial, run.failureReason, run.completedAt?.toString(),
            run.instructionId, run.parentRunId,
        )
    }

    fun byId(id: String): AgentRunDto? = database.withConnection { c ->
        c.query("SELECT * FROM agent_run WHERE id = ?", id, map = ::read).singleOrNull()
    }

    fun byKey(idempotencyKey: String): AgentRunDto? = database.withConnection { byKey(it, idempotencyKey) }

    /**
     * Null when the key is unknown, and also when more than one row carries it.
     */
    private fun byKey(c: Connection, key: String) =
        c.query("SELECT * FROM agent_run WHERE idempotency_key = ?", key, map = ::read).singleOrNull()

    /** True when [idempotencyKey] was used by a run of a conversation that has since been deleted. */
    fun wasKeyDeleted(idempotencyKey: String): Boolean = database.withConnection { c ->
        c.query(
            """SELECT 1 FROM agent_run r JOIN conversation_deletion d ON d.conversation_id = r.conversation_id
               WHERE r.idempotency_key = ?""",
            idempotencyKey,
        ) { 1 }.isNotEmpty()
    }

    /** Every run answering [triggerMessageId], oldest first. */
    fun forTrigger(triggerMessageId: String): List<AgentRunDto> = database.withConnection { c ->
        c.query("SELECT * FROM agent_run WHERE trigger_message_id = ? ORDER BY created_at, id", triggerMessageId, map = ::read)
    }

    /** Runs of [agentId] that have not finished yet. */
    /** The newest unfinished run of [agentId], never one of another agent. */
    fun activeForAgent(agentId: String): AgentRunDto? = activeRunsForAgent(agentId).lastOrNull()

    /**
     * Oldest first, so activeForAgent's lastOrNull is the newest. The status filter runs in memory
     * over every run of the agent.
     */
    fun activeRunsForAgent(agentId: String): List<AgentRunDto> = database.withConnection { c ->
        c.query(
            "SELECT * FROM agent_run WHERE agent_id = ? ORDER BY created_at", agentId, map = ::read,
        ).filter { it.status in ACTIVE }
    }

    /** The newest unfinished run in [conversationId]. */
    fun activeForConversation(conversationId: String): AgentRunDto? = database.withConnection { c ->
        c.query("SELECT * FROM agent_run WHERE conversation_id = ? ORDER BY created_at DESC", conversationId, map = ::read)
            .firstOrNull { it.status in ACTIVE }
    }

    /** How many agent runs this host has recorded: the agent executions the operations cost page counts. */
    fun count(): Long = database.withConnection { c -> c.query("SELECT COUNT(*) FROM agent_run") { it.getLong(1) }.single() }

    /** The runs a restart would mark INTERRUPTED: every one still unfinished. */
    fun findInterruptible(): List<AgentRunDto> = allActive()

    /** Every unfinished run, for restart recovery. */
    fun allActive(): List<AgentRunDto> = database.withConnection { c ->
        c.query("SELECT * FROM agent_run WHERE status IN ('STARTING','RUNNING','STREAMING','STOPPING')", map = ::read)
    }

    /**
     * Attaches a run to an instruction after the fact (its instruction, delegating run, role and
     * title). This records metadata only: the run does not become an admitted execution by it.
     */
    fun updateOrchestration(runId: String, instructionId: String, parentRunId: String?, role: AgentRunRoleDto, title: String?): Boolean =
        database.withConnection { c ->
            c.update(
                "UPDATE agent_run SET instruction_id = ?, parent_run_id = ?, run_role = ?, title = ? WHERE id = ?",
                instructionId, parentRunId, role.name, title, runId,
            ) == 1
        }

    /**
     * Null when the run does not exist. A run with no stored partial yields an empty body.
     */
    fun partial(runId: String): PartialState? = database.withConnection { c ->
        c.query("SELECT partial_body FROM agent_run WHERE id = ?", runId) { PartialState(runId, it.getString(1).orEmpty()) }
            .singleOrNull()
    }

    /**
     * Stores the streamed text of an active run and mirrors it into its response message, so both
     * always read alike. A finished run is left untouched; returns whether it was written.
     */
    fun savePartial(runId: String, body: String): Boolean = database.transaction { c ->
        val written = c.update(
            "UPDATE agent_run SET partial_body = ? WHERE id = ? AND status IN ('STARTING','RUNNING','STREAMING','STOPPING')",
            body, runId,
        ) == 1
        // The message is mirrored only when the run row changed, so a finished run's message is
        // never touched here.
        if (written) mirrorToMessage(c, runId, body)
        written
    }

    /**
     * Moves an unfinished run to [status]. A run already final is never changed, so late writers
     * (a worker exiting after a stop) cannot overwrite the outcome. Returns whether it moved;
     * [whenMoved] runs inside the same transaction once it has.
     */
    fun transition(
        runId: String,
        status: AgentRunStatusDto,
        failureReason: String? = null,
        finalBody: String? = null,
        whenMoved: () -> Unit = {},
    ): Boolean = database.transaction { c ->
        val terminal = status !in ACTIVE
        // One conditional update: only an active run can move, and an active-to-active move is
        // allowed. A null failureReason or finalBody keeps the stored value. Progress becomes 1.0
        // only for COMPLETED, and completed_at is set only for final statuses.
        val moved = c.update(
            """UPDATE agent_run SET status = ?, failure_reason = COALESCE(?, failure_reason),
               progress = CASE WHEN ? THEN 1.0 ELSE progress END,
               completed_at = CASE WHEN ? THEN ? ELSE completed_at END,
               partial_body = COALESCE(?, partial_body)
               WHERE id = ? AND status IN ('STARTING','RUNNING','STREAMING','STOPPING')""",
            status.name, failureReason, status == AgentRunStatusDto.COMPLETED, terminal,
            Clock.System.now().toString(), finalBody, runId,
        ) == 1
        // Mirroring happens inside the same transaction, so the run and its message change
        // together.
        if (moved && finalBody != null) mirrorToMessage(c, runId, finalBody)
        // whenMoved never runs for a run that was already final.
        if (moved) whenMoved()
        moved
    }

    /**
     * A run without a response message mirrors nothing. message_fts is updated with message so
     * search sees the same body.
     */
    private fun mirrorToMessage(c: Connection, runId: String, body: String) {
        val messageId = c.query("SELECT response_message_id FROM agent_run WHERE id = ?", runId) { it.getString(1) }
            .singleOrNull() ?: return
        c.update("UPDATE message SET body = ? WHERE id = ?", body, messageId)
        c.update("UPDATE message_fts SET body = ? WHERE message_id = ?", body, messageId)
    }

    /**
     * Rows with no model_name show the model instead.
     */
    private fun read(r: ResultSet) = AgentRunDto(
        id = r.getString("id"),
        conversationId = r.getString("conversation_id"),
        agentId = r.getString("agent_id"),
        agentName = r.getString("agent_name"),
        model = r.getString("model"),
        providerId = r.getString("provider_id"),
        localOnly = r.bool("local_only"),
        status = AgentRunStatusDto.valueOf(r.getString("status")),
        triggerMessageId = r.getString("trigger_message_id"),
        responseMessageId = r.getString("response_message_id"),
        progress = r.getDouble("progress"),
        createdAt = Instant.parse(r.getString("created_at")),
        modelName = r.getString("model_name") ?: r.getString("model"),
        failureReason = r.getString("failure_reason"),
        completedAt = r.getString("completed_at")?.let(Instant::parse),
        instructionId = r.getString("instruction_id"),
        parentRunId = r.getString("parent_run_id"),
    )

    companion object {
        // Must match the literal status lists in allActive, savePartial and transition; a new
        // active status has to be added to all four.
        val ACTIVE = setOf(
            AgentRunStatusDto.STARTING, AgentRunStatusDto.RUNNING, AgentRunStatusDto.STREAMING, AgentRunStatusDto.STOPPING,
        )
    }
}
