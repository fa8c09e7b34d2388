package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import java.sql.ResultSet
import kotlinx.datetime.Instant

/** Agent runs; a run is active until it reaches a final status. */
class AgentRunRepository(private val database: Database) {

    /** Inserts [run] once per [idempotencyKey]; a repeated key returns the run stored first. */
    fun insert(run: AgentRunDto, idempotencyKey: String): AgentRunDto = database.transaction { c ->
        c.query("SELECT * FROM agent_run WHERE idempotency_key = ?", idempotencyKey, map = ::read).singleOrNull()
            ?: run.also {
                c.update(
                    """INSERT INTO agent_run(id, idempotency_key, conversation_id, agent_id, agent_name, model, provider_id,
                       local_only, status, trigger_message_id, response_message_id, progress, created_at)
                       VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                    run.id, idempotencyKey, run.conversationId, run.agentId, run.agentName, run.model, run.providerId,
                    run.localOnly, run.status.name, run.triggerMessageId, run.responseMessageId, run.progress,
                    run.createdAt.toString(),
                )
            }
    }

    fun byId(id: String): AgentRunDto? = database.withConnection { c ->
        c.query("SELECT * FROM agent_run WHERE id = ?", id, map = ::read).singleOrNull()
    }

    /** Runs of [agentId] that have not finished yet. */
    fun activeForAgent(agentId: String): List<AgentRunDto> = database.withConnection { c ->
        c.query(
            "SELECT * FROM agent_run WHERE agent_id = ? ORDER BY created_at", agentId, map = ::read,
        ).filter { it.status in ACTIVE }
    }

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
    )

    companion object {
        val ACTIVE = setOf(
            AgentRunStatusDto.STARTING, AgentRunStatusDto.RUNNING, AgentRunStatusDto.STREAMING, AgentRunStatusDto.STOPPING,
        )
    }
}
