/*
 * Inserts minimal rows into the repository_registry, worktree and session tables with plain SQL,
 * so a test can have rows to refer to without going through the services. Every insert is INSERT
 * OR IGNORE, so seeding an id twice keeps the first row and its values. seedWorktree seeds its
 * repository first, and each row's created and updated times share one nowIso value.
 */
package app.host.session

import app.host.persistence.Database

import kotlinx.datetime.Clock

object TestSeeds {
    /**
     * Instant.toString gives ISO-8601 UTC text, the form that every timestamp column here
     * receives.
     */
    fun nowIso() = Clock.System.now().toString()

    fun seedRepository(db: Database, id: String, canonicalPath: String = "/test/repo", displayName: String = "Test Repo") {
        db.withConnection { c ->
            val now = nowIso()
            c.prepareStatement("""INSERT OR IGNORE INTO repository_registry(
                id, canonical_path, display_name, remote_url, default_branch,
                last_head_sha, last_branch, last_clean, last_synced_at,
                registered_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, id)
                ps.setString(2, canonicalPath)
                ps.setString(3, displayName)
                // Remote URL, default branch, head SHA, branch and sync time are bound as SQL
                // NULL, while last_clean is stored as 1.
                ps.setNull(4, 12)
                ps.setNull(5, 12)
                ps.setNull(6, 12)
                ps.setNull(7, 12)
                ps.setInt(8, 1)
                ps.setNull(9, 12)
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    fun seedWorktree(db: Database, repositoryId: String, worktreeId: String, branch: String = "main", canonicalPath: String = "/test/$worktreeId", sessionId: String? = null, agentRunId: String? = null) {
        // The repository is seeded with only its id, so it takes the default path and name; if
        // that id already exists, the existing row is kept.
        seedRepository(db, repositoryId)
        db.withConnection { c ->
            val now = nowIso()
            c.prepareStatement("""INSERT OR IGNORE INTO worktree(
                    id, repository_id, session_id, agent_run_id, branch, canonical_path,
                    base_branch, base_sha, current_head, status, retention, dirty,
                    untracked_file_count, modified_file_count, active_claim_count,
                    evidence_references, created_at, updated_at
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, worktreeId)
                ps.setString(2, repositoryId)
                ps.setString(3, sessionId)
                ps.setString(4, agentRunId)
                ps.setString(5, branch)
                ps.setString(6, canonicalPath)
                ps.setNull(7, 12)
                ps.setNull(8, 12)
                ps.setNull(9, 12)
                // Seeded worktrees are ACTIVE with MANUAL_ONLY retention, not dirty, with zero
                // counts and an empty JSON evidence list.
                ps.setString(10, "ACTIVE")
                ps.setString(11, "MANUAL_ONLY")
                ps.setInt(12, 0)
                ps.setInt(13, 0)
                ps.setInt(14, 0)
                ps.setInt(15, 0)
                ps.setString(16, "[]")
                ps.setString(17, now)
                ps.setString(18, now)
                ps.executeUpdate()
            }
        }
    }

    fun seedSession(db: Database, id: String, ownerAgentId: String = "agent-test", objective: String = "test session") {
        db.withConnection { c ->
            val now = nowIso()
            // The session is written straight into ACTIVE at version 1, skipping the INITIALISING
            // and ACTIVATE transitions that createSession in StaleSessionDetectorTest goes
            // through.
            c.prepareStatement("""INSERT OR IGNORE INTO session(
                id, conversation_id, instruction_id, owner_agent_id, status,
                repository_id, branch, worktree_id, objective,
                dependencies, evidence_references, compaction_status, cleanup_status,
                created_at, updated_at, completed_at, archived_at, version
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, id)
                ps.setNull(2, 12)
                ps.setNull(3, 12)
                ps.setString(4, ownerAgentId)
                ps.setString(5, "ACTIVE")
                ps.setNull(6, 12)
                ps.setNull(7, 12)
                ps.setNull(8, 12)
                ps.setString(9, objective)
                // Dependencies and evidence start as empty JSON arrays, compaction as NOT_REQUIRED
                // and cleanup as PROPOSED.
                ps.setString(10, "[]")
                ps.setString(11, "[]")
                ps.setString(12, "NOT_REQUIRED")
                ps.setString(13, "PROPOSED")
                ps.setString(14, now)
                ps.setString(15, now)
                ps.setNull(16, 12)
                ps.setNull(17, 12)
                ps.setInt(18, 1)
                ps.executeUpdate()
            }
        }
    }
}
