package app.host.persistence

import app.shared.contracts.http.WorktreeRetentionDto
import app.shared.contracts.http.WorktreeStatusDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Git worktrees bound to repositories and (optionally) to the session working in them. */
class WorktreeRepository(private val database: Database) {

    /** The stored facts of one worktree that callers act on. */
    @kotlinx.serialization.Serializable
    data class Worktree(
        val id: String,
        val repositoryId: String,
        val sessionId: String?,
        val branch: String,
        val canonicalPath: String,
        val currentHead: String? = null,
    )

    /**
     * Registers a worktree a session already works in, so it starts ACTIVE rather than PROPOSED.
     * The agent profile id is stored in the agent_run_id column.
     */
    fun insert(
        worktreeId: String,
        repositoryId: String,
        branchName: String,
        worktreeRoot: String,
        baseRef: String?,
        sessionId: String?,
        agentProfileId: String?,
        retentionPolicy: WorktreeRetentionDto,
    ) = database.withConnection { c ->
        val now = Clock.System.now().toString()
        /**
         * Counts start at zero and the evidence list is an empty JSON array. created_at and
         * updated_at share one timestamp, so a fresh row reads as never updated.
         */
        c.update("""INSERT INTO worktree(id, repository_id, session_id, agent_run_id, branch, canonical_path, base_branch,
               status, retention, dirty, untracked_file_count, modified_file_count, active_claim_count,
               evidence_references, created_at, updated_at) VALUES (?,?,?,?,?,?,?,'ACTIVE',?,0,0,0,0,'[]',?,?)""",
            worktreeId, repositoryId, sessionId, agentProfileId, branchName, worktreeRoot, baseRef,
            retentionPolicy.name, now, now,
        )
        /**
         * Returns Unit rather than the row count. A duplicate id fails inside update and does not
         * come back as a value.
         */
        Unit
    }

    /**
     * A worktree registered by whoever asked for it ([requester]), before any session works in it;
     * it starts PROPOSED until [updateStatus] activates it. The worktree table keeps neither the
     * requester nor an expiry yet, so both must be null for now.
     */
    fun insert(
        id: String,
        repositoryId: String,
        branch: String,
        canonicalPath: String,
        baseRef: String?,
        requester: String?,
        expiresAt: Instant?,
        retention: WorktreeRetentionDto,
    ): Unit = database.withConnection { c ->
        require(requester == null && expiresAt == null) { "Worktree requesters and expiry are not stored yet" }
        // session_id is left out of the insert, so it stays null until assignSession binds one.
        val now = Clock.System.now().toString()
        // Status is a bound parameter here, unlike the other insert's literal. Both write the enum
        // name, so readers see the same value.
        c.update("""INSERT INTO worktree(id, repository_id, branch, canonical_path, base_branch,
               status, retention, dirty, untracked_file_count, modified_file_count, active_claim_count,
               evidence_references, created_at, updated_at) VALUES (?,?,?,?,?,?,?,0,0,0,0,'[]',?,?)""",
            id, repositoryId, branch, canonicalPath, baseRef, WorktreeStatusDto.PROPOSED.name, retention.name, now, now,
        )
        // Returns Unit, as the other insert does.
        Unit
    }

    /**
     * True only when exactly one row changed, so an unknown id gives false instead of throwing.
     */
    fun updateStatus(id: String, status: WorktreeStatusDto): Boolean = database.withConnection { c ->
        c.update("UPDATE worktree SET status = ?, updated_at = ? WHERE id = ?", status.name, Clock.System.now().toString(), id) == 1
    }

    /**
     * Null when no row has this id.
     */
    fun find(id: String): Worktree? = database.withConnection { c ->
        c.query("SELECT * FROM worktree WHERE id = ?", id, map = ::read).firstOrNull()
    }

    /** Records what the worktree's checkout is now: its branch, HEAD and the base it started from. */
    fun recordIdentity(id: String, branch: String, currentHead: String, baseSha: String): Boolean = database.withConnection { c ->
        c.update("UPDATE worktree SET branch = ?, current_head = ?, base_sha = ?, updated_at = ? WHERE id = ?",
            branch, currentHead, baseSha, Clock.System.now().toString(), id) == 1
    }

    /** Binds the worktree to the session that now works in it. */
    fun assignSession(id: String, sessionId: String): Boolean = database.withConnection { c ->
        c.update("UPDATE worktree SET session_id = ?, updated_at = ? WHERE id = ?", sessionId, Clock.System.now().toString(), id) == 1
    }

    /** The HEAD last recorded for the worktree. */
    fun currentHead(id: String): String? = database.withConnection { c ->
        c.query("SELECT current_head FROM worktree WHERE id = ?", id) { it.getString("current_head") }.firstOrNull()
    }

    /** The worktree a session works in, if it has one. */
    fun findBySession(sessionId: String): Worktree? = database.withConnection { c ->
        c.query("SELECT * FROM worktree WHERE session_id = ? ORDER BY created_at", sessionId, map = ::read)
            .firstOrNull()
    }

    /**
     * session_id and current_head may be null. This reads only the columns Worktree holds, so
     * base_sha, status and retention are not loaded.
     */
    private fun read(rows: java.sql.ResultSet) = Worktree(
        rows.getString("id"), rows.getString("repository_id"), rows.getString("session_id"),
        rows.getString("branch"), rows.getString("canonical_path"), rows.getString("current_head"),
    )
}
