/*
 * Keeps agents' shared-memory permission grants in mental_thinking_permission and defines that
 * table's schema. grant builds a grant in memory with a fresh id and the current time, inserts it,
 * and returns it. revoke stamps revoked_at on matching rows instead of deleting them. activeFor
 * and listActive read only rows whose revoked_at is still null, through one shared query.
 * Restricted record ids are stored as a JSON array and the capability by enum name.
 */
package app.host.persistence

import app.shared.contracts.http.GrantPermissionRequest
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto
import app.shared.contracts.http.MentalThinkingPermissionDto
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Shared-memory grants of agents; revoked grants stay as history but no longer apply. */
class MentalThinkingPermissionRepository(private val database: Database) {
    /**
     * Encodes restricted record ids for grant and decodes them for active.
     */
    private val ids = ListSerializer(String.serializer())

    /**
     * Each call adds a new row with its own id, so granting the same thing twice gives two active
     * grants.
     */
    fun grant(request: GrantPermissionRequest, issuedByUserId: String): MentalThinkingPermissionDto {
        // The id is "mtp-" plus a random UUID.
        val grant = MentalThinkingPermissionDto(
            "mtp-" + UUID.randomUUID(), request.agentId, request.capability, request.allowedWorkspaceId,
            request.restrictedRecordIds, issuedByUserId, Clock.System.now(),
        )
        database.withConnection { c ->
            c.update(
                """INSERT INTO mental_thinking_permission(id, agent_id, capability, allowed_workspace_id,
                   restricted_record_ids, issued_by, issued_at) VALUES (?,?,?,?,?,?,?)""",
                grant.id, grant.agentId, grant.capability.name, grant.allowedWorkspaceId,
                Json.encodeToString(ids, grant.restrictedRecordIds), issuedByUserId, grant.issuedAt.toString(),
            )
        }
        // The caller receives the object built above, not a re-read of the row.
        return grant
    }

    /** Revokes the agent's active grants for [workspaceId] (null: its grants without a workspace). */
    fun revoke(agentId: String, workspaceId: String?) = database.withConnection { c ->
        c.update(
            """UPDATE mental_thinking_permission SET revoked_at = ? WHERE agent_id = ? AND revoked_at IS NULL
               AND COALESCE(allowed_workspace_id, '') = ?""",
            Clock.System.now().toString(), agentId, workspaceId.orEmpty(),
        )
    }

    /**
     * The fragment is appended after revoked_at IS NULL, and agentId binds its placeholder.
     */
    fun activeFor(agentId: String): List<MentalThinkingPermissionDto> = active("AND agent_id = ?", agentId)

    /**
     * An empty fragment lists every unrevoked grant of every agent.
     */
    fun listActive(): List<MentalThinkingPermissionDto> = active("")

    /**
     * filter is spliced into the SQL text, so it must be a fixed fragment whose placeholders match
     * args. Rows are ordered by issued_at, then id.
     */
    private fun active(filter: String, vararg args: Any?) = database.withConnection { c ->
        c.query("SELECT * FROM mental_thinking_permission WHERE revoked_at IS NULL $filter ORDER BY issued_at, id", *args) { r ->
            MentalThinkingPermissionDto(
                r.getString("id"), r.getString("agent_id"),
                MentalThinkingPermissionCapabilityDto.valueOf(r.getString("capability")),
                r.getString("allowed_workspace_id"), Json.decodeFromString(ids, r.getString("restricted_record_ids")),
                r.getString("issued_by"), Instant.parse(r.getString("issued_at")),
            )
        }
    }
}

/**
 * Both statements use IF NOT EXISTS, so running them again leaves an existing table and index
 * alone. A null allowed_workspace_id is what revoke(agent, null) matches, a null revoked_at marks
 * a grant active, and the agent_id index serves the per-agent queries.
 */
val mentalThinkingPermissionSchema = SchemaGroup(
    "mental_thinking_permission",
    listOf(
        """CREATE TABLE IF NOT EXISTS mental_thinking_permission (
            id VARCHAR(200) PRIMARY KEY,
            agent_id VARCHAR(200) NOT NULL,
            capability VARCHAR(64) NOT NULL,
            allowed_workspace_id VARCHAR(200),
            restricted_record_ids TEXT NOT NULL,
            issued_by TEXT NOT NULL,
            issued_at VARCHAR(64) NOT NULL,
            revoked_at VARCHAR(64)
        )""",
        "CREATE INDEX IF NOT EXISTS idx_mental_thinking_permission_agent ON mental_thinking_permission (agent_id)",
    ),
)
