/*
 * Writes commit checkpoints as one row each and reads them back by id or by session; policy is
 * stored by enum name and the creation time as ISO text, and read mirrors the insert's column
 * list.
 */
package app.host.persistence

import app.shared.contracts.http.CommitCheckpointDto
import app.shared.contracts.http.CommitPolicyDto
import java.sql.ResultSet
import kotlinx.datetime.Instant

/** Checkpoints taken in sessions: the HEAD before, and the commit made (if any). */
class CommitCheckpointRepository(private val database: Database) {

    /**
     * The policy goes in by name, which read turns back with valueOf.
     */
    fun insert(checkpoint: CommitCheckpointDto) = database.withConnection { c ->
        c.update("""INSERT INTO commit_checkpoint(id, session_id, worktree_id, message, policy, head_before, commit_sha,
               approval_id, created_by, created_at) VALUES (?,?,?,?,?,?,?,?,?,?)""",
            checkpoint.id, checkpoint.sessionId, checkpoint.worktreeId, checkpoint.message, checkpoint.policy.name,
            checkpoint.headBefore, checkpoint.commitSha, checkpoint.approvalId, checkpoint.createdBy,
            checkpoint.createdAt.toString(),
        )
        // Gives the expression body a Unit result instead of the update's row count.
        Unit
    }

    /**
     * firstOrNull gives null when no checkpoint has this id.
     */
    fun find(id: String): CommitCheckpointDto? = database.withConnection { c ->
        c.query("SELECT * FROM commit_checkpoint WHERE id = ?", id, map = ::read).firstOrNull()
    }

    /**
     * Ordered by creation time, with id breaking ties between checkpoints of the same instant.
     */
    fun listForSession(sessionId: String): List<CommitCheckpointDto> = database.withConnection { c ->
        c.query("SELECT * FROM commit_checkpoint WHERE session_id = ? ORDER BY created_at, id", sessionId, map = ::read)
    }

    /**
     * getString yields null for a NULL column, as for a checkpoint with no commit.
     */
    private fun read(rows: ResultSet) = CommitCheckpointDto(
        id = rows.getString("id"),
        sessionId = rows.getString("session_id"),
        worktreeId = rows.getString("worktree_id"),
        message = rows.getString("message"),
        policy = CommitPolicyDto.valueOf(rows.getString("policy")),
        headBefore = rows.getString("head_before"),
        commitSha = rows.getString("commit_sha"),
        approvalId = rows.getString("approval_id"),
        createdBy = rows.getString("created_by"),
        createdAt = Instant.parse(rows.getString("created_at")),
    )
}
