package app.host.persistence

import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Agent work sessions. Status changes are optimistic: they apply only at the version read. */
class SessionRepository(private val database: Database) {

    /**
     * Adds a PROPOSED session. The positional part names what the session works on (its chat,
     * instruction, agent, repository branch and worktree); tenant, user and approval policy are
     * given by name by the callers that have them.
     */
    fun insert(
        id: String,
        conversationId: String?,
        instructionId: String?,
        ownerAgentId: String?,
        repositoryId: String?,
        branch: String?,
        worktreeId: String?,
        objective: String,
        tenantId: String? = null,
        userId: String? = null,
        approvalPolicyId: String? = null,
    ) = database.withConnection { c ->
        val now = Clock.System.now().toString()
        // The row starts at version 1 with empty JSON lists for dependencies and evidence. A null
        // owner agent is stored as an empty string, so `find` returns "" for it, not null.
        c.update("""INSERT INTO session(id, conversation_id, instruction_id, tenant_id, user_id, owner_agent_id, status,
               repository_id, branch, worktree_id, approval_policy_id, objective, dependencies, evidence_references,
               compaction_status, cleanup_status, created_at, updated_at, version)
               VALUES (?,?,?,?,?,?,?,?,?,?,?,?,'[]','[]','NOT_REQUIRED','PROPOSED',?,?,1)""",
            id, conversationId, instructionId, tenantId, userId, ownerAgentId.orEmpty(), SessionStatusDto.PROPOSED.name,
            repositoryId, branch, worktreeId, approvalPolicyId, objective, now, now,
        )
        Unit
    }

    /**
     * Null when no session has this id.
     */
    fun find(id: String): SessionSummaryDto? = database.withConnection { c ->
        c.query("SELECT * FROM session WHERE id = ?", id, map = ::read).firstOrNull()
    }

    /** Moves the session to [status] if it is still at [expectedVersion]; true when it moved. */
    fun updateStatus(id: String, status: SessionStatusDto, expectedVersion: Int): Boolean = database.withConnection { c ->
        val now = Clock.System.now().toString()
        // Only COMPLETED, FAILED and CANCELLED stamp `completed_at`, and only ARCHIVED stamps
        // `archived_at`. Every other status leaves both timestamps as they were.
        val terminal = status == SessionStatusDto.COMPLETED || status == SessionStatusDto.FAILED ||
            status == SessionStatusDto.CANCELLED
        // Checking and bumping the version in one statement makes this a compare-and-set. If two
        // callers both read version 3, only the first update matches; the second changes 0 rows
        // and gets false. Each CASE takes a flag and then a timestamp, so the arguments must
        // follow the placeholders in that order.
        c.update("""UPDATE session SET status = ?, updated_at = ?, version = version + 1,
               completed_at = CASE WHEN ? THEN ? ELSE completed_at END,
               archived_at = CASE WHEN ? THEN ? ELSE archived_at END
               WHERE id = ? AND version = ?""",
            status.name, now, terminal, now, status == SessionStatusDto.ARCHIVED, now, id, expectedVersion,
        ) == 1
    }

    /**
     * At host start no session can still be running: every session not in a settled or
     * deliberately held status becomes INTERRUPTED with a fresh `updated_at`. The version stays, so
     * a caller holding the row before the restart is not mistaken for a later writer. One
     * statement, so a failure changes nothing; returns how many sessions were interrupted.
     */
    fun recoverOnRestart(): Int = database.withConnection { c ->
        val live = SessionStatusDto.entries - SETTLED
        // There is one placeholder per live status. A status added to the enum is interrupted on
        // restart unless it is also added to SETTLED.
        c.update("UPDATE session SET status = ?, updated_at = ? WHERE status IN (${live.joinToString(",") { "?" }})",
            SessionStatusDto.INTERRUPTED.name, Clock.System.now().toString(), *live.map { it.name }.toTypedArray(),
        )
    }

    private fun read(rows: ResultSet) = SessionSummaryDto(
        sessionId = rows.getString("id"),
        status = SessionStatusDto.valueOf(rows.getString("status")),
        ownerAgentId = rows.getString("owner_agent_id"),
        repositoryId = rows.getString("repository_id"),
        branch = rows.getString("branch"),
        objective = rows.getString("objective"),
        createdAt = Instant.parse(rows.getString("created_at")),
        updatedAt = Instant.parse(rows.getString("updated_at")),
        version = rows.getInt("version"),
    )

    private companion object {
        /** Statuses a restart leaves alone: finished, archived, paused by someone, or already interrupted. */
        val SETTLED = setOf(
            SessionStatusDto.COMPLETED, SessionStatusDto.FAILED, SessionStatusDto.CANCELLED,
            SessionStatusDto.ARCHIVED, SessionStatusDto.PAUSED, SessionStatusDto.INTERRUPTED,
        )
    }
}
