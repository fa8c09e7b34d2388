package app.host.persistence

import app.shared.contracts.http.ModelAssignmentDto
import app.shared.contracts.http.ModelAssignmentLevel
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Which model serves at which level: the application default, an agent's primary / fallback /
 * summarisation model, or a conversation override. One assignment per level and target.
 */
class ModelAssignmentRepository(private val database: Database) {

    /**
     * Sets the assignment for [level] and target, replacing the previous one, inside one
     * transaction (joining the caller's); [onChanged] is told about the new assignment.
     */
    fun set(
        idempotencyKey: String,
        level: ModelAssignmentLevel,
        modelId: String,
        agentId: String?,
        conversationId: String?,
        onChanged: (ModelAssignmentDto) -> Unit = {},
    ): ModelAssignmentDto {
        // Clear and insert share one transaction, so readers never see the target with no
        // assignment or with two. Clearing first keeps at most one row per level and target.
        val assignment = database.transaction { c ->
            clear(level, agentId, conversationId)
            val created = ModelAssignmentDto(
                "asg-" + UUID.randomUUID(), level, modelId, agentId, conversationId, Clock.System.now(),
            )
            c.update(
                """INSERT INTO model_assignment(id, idempotency_key, level, model_id, agent_id, conversation_id, created_at)
                   VALUES (?,?,?,?,?,?,?)""",
                created.id, idempotencyKey, level.name, modelId, agentId, conversationId, created.createdAt.toString(),
            )
            created
        }
        // Runs only after the transaction has returned, so listeners see the committed assignment.
        // If it throws, the assignment is still kept.
        onChanged(assignment)
        return assignment
    }

    /** Removes the assignment for [level] and target, if any. */
    fun clear(level: ModelAssignmentLevel, agentId: String?, conversationId: String?) = database.withConnection { c ->
        c.update(
            """DELETE FROM model_assignment WHERE level = ? AND COALESCE(agent_id, '') = ?
               AND COALESCE(conversation_id, '') = ?""",
            level.name, agentId.orEmpty(), conversationId.orEmpty(),
        )
    }

    /**
     * Level is stored as its name, so this sorts alphabetically by name, not by enum order.
     */
    fun listForAgent(agentId: String): List<ModelAssignmentDto> = database.withConnection { c ->
        c.query("SELECT * FROM model_assignment WHERE agent_id = ? ORDER BY level", agentId, map = ::read)
    }

    /**
     * A null agent or conversation matches only rows where that column is null, because both sides
     * are COALESCEd to ''. So modelFor(APPLICATION_DEFAULT) finds the row with both ids null.
     */
    fun modelFor(level: ModelAssignmentLevel, agentId: String? = null, conversationId: String? = null): String? =
        database.withConnection { c ->
            c.query(
                """SELECT model_id FROM model_assignment WHERE level = ? AND COALESCE(agent_id, '') = ?
                   AND COALESCE(conversation_id, '') = ?""",
                level.name, agentId.orEmpty(), conversationId.orEmpty(),
            ) { it.getString(1) }.firstOrNull()
        }

    /** The agent's own primary model, without falling back to any default. */
    fun resolveExplicitForAgent(agentId: String): String? = modelFor(ModelAssignmentLevel.AGENT_PRIMARY, agentId)

    fun agentFallbackModel(agentId: String): String? = modelFor(ModelAssignmentLevel.AGENT_FALLBACK, agentId)

    /**
     * The model that serves [agentId]: a conversation override first, then the agent's primary,
     * then the application default.
     */
    fun resolveForAgent(agentId: String, conversationId: String?, workspaceId: String?): String? =
        conversationId?.let { modelFor(ModelAssignmentLevel.CONVERSATION, null, it) }
            ?: resolveExplicitForAgent(agentId)
            ?: modelFor(ModelAssignmentLevel.APPLICATION_DEFAULT)

    /** Marks an agent as changed after one of its assignments changed elsewhere. */
    fun touchAgent(agentId: String) = database.withConnection { c ->
        c.update(
            "UPDATE agent_definition SET revision = revision + 1, updated_at = ? WHERE id = ?",
            Clock.System.now().toString(), agentId,
        )
    }

    /**
     * valueOf throws on a stored level name that the enum no longer has.
     */
    private fun read(r: ResultSet) = ModelAssignmentDto(
        id = r.getString("id"),
        level = ModelAssignmentLevel.valueOf(r.getString("level")),
        modelId = r.getString("model_id"),
        agentId = r.getString("agent_id"),
        conversationId = r.getString("conversation_id"),
        createdAt = Instant.parse(r.getString("created_at")),
    )
}
