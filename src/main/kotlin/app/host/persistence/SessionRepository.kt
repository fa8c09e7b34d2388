package app.host.persistence

import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Agent work sessions. Status changes are optimistic: they apply only at the version read. */
class SessionRepository(private val database: Database) {

    fun insert(
        id: String,
        tenantId: String?,
        userId: String?,
        ownerAgentId: String,
        repositoryId: String?,
        branch: String?,
        approvalPolicyId: String?,
        objective: String,
    ) = database.withConnection { c ->
        val now = Clock.System.now().toString()
        SessionSql.update(
            c,
            """INSERT INTO session(id, tenant_id, user_id, owner_agent_id, status, repository_id, branch,
               approval_policy_id, objective, dependencies, evidence_references, compaction_status, cleanup_status,
               created_at, updated_at, version) VALUES (?,?,?,?,?,?,?,?,?,'[]','[]','NOT_REQUIRED','PROPOSED',?,?,1)""",
            id, tenantId, userId, ownerAgentId, SessionStatusDto.PROPOSED.name, repositoryId, branch,
            approvalPolicyId, objective, now, now,
        )
        Unit
    }

    fun find(id: String): SessionSummaryDto? = database.withConnection { c ->
        SessionSql.query(c, "SELECT * FROM session WHERE id = ?", id, read = ::read).firstOrNull()
    }

    /** Moves the session to [status] if it is still at [expectedVersion]; true when it moved. */
    fun updateStatus(id: String, status: SessionStatusDto, expectedVersion: Int): Boolean = database.withConnection { c ->
        val now = Clock.System.now().toString()
        val terminal = status == SessionStatusDto.COMPLETED || status == SessionStatusDto.FAILED ||
            status == SessionStatusDto.CANCELLED
        SessionSql.update(
            c,
            """UPDATE session SET status = ?, updated_at = ?, version = version + 1,
               completed_at = CASE WHEN ? THEN ? ELSE completed_at END,
               archived_at = CASE WHEN ? THEN ? ELSE archived_at END
               WHERE id = ? AND version = ?""",
            status.name, now, terminal, now, status == SessionStatusDto.ARCHIVED, now, id, expectedVersion,
        ) == 1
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
}
