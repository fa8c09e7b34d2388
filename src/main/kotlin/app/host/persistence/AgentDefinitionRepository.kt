/*
 * Persists agent definitions in agent_definition and each agent's primary, fallback and
 * summarisation models in model_assignment through ModelAssignmentRepository, rejoining them on
 * every read. Writes that touch both tables run inside database.transaction. Organisation scope is
 * refused on create and on update, so every stored row is PERSONAL. create, update and setEnabled
 * maintain a revision counter and ISO text timestamps. agent_action rows record idempotent
 * actions: recordAction updates the row for an action and key or inserts it, so one key can be
 * marked started and later finished.
 */
package app.host.persistence

import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentScope
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.UpdateAgentRequest
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/** A refused agent action, with a stable [code] for clients. */
class AgentActionRejectedException(val code: String, message: String) : RuntimeException(message)

/**
 * Agent definitions. An agent's models live in `model_assignment` (primary, fallback,
 * summarisation), so assignment changes made elsewhere show in its profile. Only personal agents
 * can be stored: organisation agents are refused here as well as in the service.
 */
class AgentDefinitionRepository(private val database: Database) {
    /**
     * Model assignments are written through this repository on the same database.
     */
    private val assignments = ModelAssignmentRepository(database)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Inserts the definition with revision 1 and equal created and updated times, writes its model
     * slots, then returns the profile read back.
     */
    fun create(workspaceId: String, id: String, request: CreateAgentRequest): AgentProfileDto = database.transaction { c ->
        if (request.scope == AgentScope.ORGANISATION || request.organisationTenantId != null) {
            // A tenant id is refused even when the requested scope is personal, before anything is
            // written.
            throw AgentActionRejectedException("ORG_AGENT_AUTHORITY_UNAVAILABLE", "Organisation agents cannot be stored without a governed business registry")
        }
        // Timestamps are stored as Instant text and parsed back with Instant.parse in read.
        val now = Clock.System.now().toString()
        val p = request.persona
        c.update(
            """INSERT INTO agent_definition(id, workspace_id, name, avatar_color, role, persona, communication_style,
               concise_responses, permissions_json, limits_json, default_model_id, is_local, enabled, scope, revision,
               created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,?,?)""",
            id, workspaceId, request.name, request.colour, p.role, p.persona, p.communicationStyle, p.conciseResponses,
            json.encodeToString(AgentPermissionsDto.serializer(), request.permissions),
            json.encodeToString(AgentLimitsDto.serializer(), request.limits),
            request.models.primaryModelId, request.isLocal, request.enabled, AgentScope.PERSONAL.name, now, now,
        )
        // default_model_id holds the primary model too; the assignments carry all three slots.
        writeModels(id, request.models)
        requireNotNull(profile(id))
    }

    /** Applies the non-null fields of [request]; null when the agent does not exist. */
    fun update(id: String, request: UpdateAgentRequest): AgentProfileDto? = database.transaction { c ->
        if (request.scope == AgentScope.ORGANISATION || request.organisationTenantId != null) {
            // A request naming PERSONAL scope passes but changes nothing.
            throw AgentActionRejectedException("AGENT_SCOPE_IMMUTABLE", "An agent's scope and tenant cannot be changed")
        }
        // A missing agent returns null before any write.
        val current = profile(id) ?: return@transaction null
        // A supplied persona replaces all four persona fields together.
        val persona = request.persona ?: current.persona
        // Revision rises on every update, even when no value changes.
        c.update(
            """UPDATE agent_definition SET name = ?, avatar_color = ?, avatar_path = ?, role = ?, persona = ?,
               communication_style = ?, concise_responses = ?, permissions_json = ?, limits_json = ?,
               revision = revision + 1, updated_at = ? WHERE id = ?""",
            request.name ?: current.name, request.colour ?: current.colour, request.avatarPath ?: current.avatarPath,
            persona.role, persona.persona, persona.communicationStyle, persona.conciseResponses,
            json.encodeToString(AgentPermissionsDto.serializer(), request.permissions ?: current.permissions),
            json.encodeToString(AgentLimitsDto.serializer(), request.limits ?: current.limits),
            Clock.System.now().toString(), id,
        )
        // Models are compared as a whole and rewritten only when they differ, keeping
        // default_model_id equal to the new primary.
        request.models?.takeIf { it != current.models }?.let { models ->
            c.update("UPDATE agent_definition SET default_model_id = ? WHERE id = ?", models.primaryModelId, id)
            writeModels(id, models)
        }
        // Read back so the result shows the new revision and models.
        profile(id)
    }

    /**
     * Returns false when no row has the id; enabling also raises the revision.
     */
    fun setEnabled(id: String, enabled: Boolean): Boolean = database.withConnection { c ->
        c.update(
            "UPDATE agent_definition SET enabled = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
            enabled, Clock.System.now().toString(), id,
        ) > 0
    }

    /** Deletes the agent and its assignments; false when there was none. */
    fun delete(id: String): Boolean = database.transaction { c ->
        c.update("DELETE FROM model_assignment WHERE agent_id = ?", id)
        // The result reflects only the definition row, so an id with assignments but no definition
        // returns false.
        c.update("DELETE FROM agent_definition WHERE id = ?", id) > 0
    }

    /** Copies an agent under [newId] and [newName]; the copy starts disabled. */
    fun duplicate(sourceId: String, newId: String, newName: String): AgentProfileDto? = database.transaction {
        // A missing source returns null and creates nothing.
        val source = profile(sourceId) ?: return@transaction null
        // Going through create applies its checks and gives the copy PERSONAL scope, revision 1
        // and fresh timestamps; avatarPath is not passed, and the key is built from both ids.
        create(
            source.workspaceId,
            newId,
            CreateAgentRequest(
                idempotencyKey = "duplicate:$sourceId:$newId", name = newName, colour = source.colour,
                persona = source.persona, models = source.models, permissions = source.permissions,
                limits = source.limits, isLocal = source.isLocal, enabled = false,
            ),
        )
    }

    /**
     * Loads the full profile, assignments included, just to test presence.
     */
    fun exists(id: String): Boolean = profile(id) != null

    /**
     * singleOrNull yields null for zero rows and also for more than one.
     */
    fun profile(id: String): AgentProfileDto? = database.withConnection { c ->
        c.query("SELECT * FROM agent_definition WHERE id = ?", id) { read(c, it) }.singleOrNull()
    }

    /**
     * Ordered by the stored timestamp text, then id.
     */
    fun list(): List<AgentProfileDto> = database.withConnection { c ->
        c.query("SELECT * FROM agent_definition ORDER BY created_at, id") { read(c, it) }
    }

    fun primaryModelId(id: String): String? = profile(id)?.models?.primaryModelId

    /** The recorded outcome of an idempotent agent action; [resultJson] is null while it is unfinished. */
    data class RecordedAction(val fingerprint: String, val resultJson: String?)

    /**
     * Columns are read by position, matching the SELECT order.
     */
    fun recordedAction(action: String, idempotencyKey: String): RecordedAction? = database.withConnection { c ->
        c.query(
            "SELECT fingerprint, result_json FROM agent_action WHERE action = ? AND idempotency_key = ?", action, idempotencyKey,
        ) { RecordedAction(it.getString(1), it.getString(2)) }.singleOrNull()
    }

    /** Records an action under its key; a null [resultJson] marks it started but not finished. */
    fun recordAction(action: String, idempotencyKey: String, agentId: String, fingerprint: String, resultJson: String?) =
        database.transaction { c ->
            val updated = c.update(
                "UPDATE agent_action SET result_json = ? WHERE action = ? AND idempotency_key = ?", resultJson, action, idempotencyKey,
            )
            // When no row exists for the action and key, it is inserted; agentId and fingerprint
            // are written only on that insert and kept by later calls.
            if (updated == 0) {
                c.update(
                    """INSERT INTO agent_action(action, idempotency_key, agent_id, fingerprint, result_json, created_at)
                       VALUES (?,?,?,?,?,?)""",
                    action, idempotencyKey, agentId, fingerprint, resultJson, Clock.System.now().toString(),
                )
            }
        }

    /**
     * Writes the three slots in turn, so clearing fallback leaves primary untouched.
     */
    private fun writeModels(agentId: String, models: AgentModelAssignmentsDto) {
        val slots = listOf(
            ModelAssignmentLevel.AGENT_PRIMARY to models.primaryModelId,
            ModelAssignmentLevel.AGENT_FALLBACK to models.fallbackModelId,
            ModelAssignmentLevel.AGENT_SUMMARIZATION to models.summarizationModelId,
        )
        for ((level, modelId) in slots) {
            // A null model removes that level's assignment for the agent.
            if (modelId == null) {
                assignments.clear(level, agentId, null)
            } else {
                // The assignment key is "agent:<id>:<LEVEL>", for example
                // "agent:a1:AGENT_PRIMARY", so rewriting a slot reuses one key.
                assignments.set("agent:$agentId:${level.name}", level, modelId, agentId, null)
            }
        }
    }

    private fun read(c: Connection, r: ResultSet): AgentProfileDto {
        val id = r.getString("id")
        // One extra query per agent row gathers its assignments by level.
        val models = c.query("SELECT level, model_id FROM model_assignment WHERE agent_id = ?", id) {
            // valueOf throws on a level text not in ModelAssignmentLevel.
            ModelAssignmentLevel.valueOf(it.getString(1)) to it.getString(2)
        }.toMap()
        // The primary model falls back to default_model_id when no AGENT_PRIMARY assignment
        // exists; fallback and summarisation have no such fallback.
        return AgentProfileDto(
            id = id,
            workspaceId = r.getString("workspace_id"),
            name = r.getString("name"),
            colour = r.getString("avatar_color"),
            avatarPath = r.getString("avatar_path"),
            persona = AgentPersonaDto(
                r.getString("role"), r.getString("persona"), r.getString("communication_style"), r.bool("concise_responses"),
            ),
            models = AgentModelAssignmentsDto(
                primaryModelId = models[ModelAssignmentLevel.AGENT_PRIMARY] ?: r.getString("default_model_id"),
                fallbackModelId = models[ModelAssignmentLevel.AGENT_FALLBACK],
                summarizationModelId = models[ModelAssignmentLevel.AGENT_SUMMARIZATION],
            ),
            permissions = json.decodeFromString(AgentPermissionsDto.serializer(), r.getString("permissions_json")),
            limits = json.decodeFromString(AgentLimitsDto.serializer(), r.getString("limits_json")),
            isLocal = r.bool("is_local"),
            enabled = r.bool("enabled"),
            scope = AgentScope.valueOf(r.getString("scope")),
            revision = r.getLong("revision"),
            createdAt = Instant.parse(r.getString("created_at")),
            updatedAt = Instant.parse(r.getString("updated_at")),
        )
    }
}
