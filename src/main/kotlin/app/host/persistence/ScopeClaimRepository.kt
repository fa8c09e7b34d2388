/*
 * Stores path claims on worktrees in scope_claim and serialized writers in serialized_writer, and
 * reads them back. Claims are inserted with a status and an optional conflicting claim id chosen
 * by the caller, change only through updateStatus, and are mapped back to ScopeClaimDto by read.
 * Callers can wrap a conflict check and the insert it allows in atomically, which runs them in one
 * database transaction. A serialized writer keeps its target paths as a JSON string list, which
 * activeSerializedWriters decodes again.
 */
package app.host.persistence

import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Path claims inside worktrees, and the serialized writers that own whole path sets. */
class ScopeClaimRepository(private val database: Database) {

    /** One agent's exclusive hold on [targetPaths] under [rootPath]: the rest of the root is closed to writers. */
    data class SerializedWriter(val id: String, val agentRunId: String, val rootPath: String, val targetPaths: List<String>)

    /** Runs [block] atomically, so a conflict check and the insert it allows cannot interleave. */
    fun <T> atomically(block: () -> T): T = database.transaction { block() }

    /**
     * Builds a new "claim-" plus random UUID id and returns it, so a caller can later pass it to
     * find or updateStatus.
     */
    fun insert(request: CreateScopeClaimRequest, status: ScopeClaimStatusDto, conflictingClaimId: String?): String =
        database.withConnection { c ->
            val id = "claim-" + UUID.randomUUID()
            // One timestamp fills both created_at and updated_at, so a new claim's updatedAt
            // equals its createdAt.
            val now = Clock.System.now().toString()
            // Enums are stored by name and read parses them with valueOf, so renaming an enum
            // constant makes older rows unreadable.
            c.update("""INSERT INTO scope_claim(id, agent_run_id, session_id, repo_id, worktree_id, target_type, claim_mode,
                   target_path, reason, status, conflicting_claim_id, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                id, request.agentRunId, request.sessionId, request.repoId, request.worktreeId, request.targetType.name,
                request.claimMode.name, request.targetPath, request.reason, status.name, conflictingClaimId, now, now,
            )
            id
        }

    /**
     * Null when no claim has this id.
     */
    fun find(id: String): ScopeClaimDto? = database.withConnection { c ->
        c.query("SELECT * FROM scope_claim WHERE id = ?", id, map = ::read).firstOrNull()
    }

    /**
     * True only when exactly one row changed, so an unknown id gives false; updated_at is
     * refreshed together with the status.
     */
    fun updateStatus(id: String, status: ScopeClaimStatusDto): Boolean = database.withConnection { c ->
        c.update("UPDATE scope_claim SET status = ?, updated_at = ? WHERE id = ?",
            status.name, Clock.System.now().toString(), id,
        ) == 1
    }

    /** Every claim of a worktree, oldest first. */
    fun listForWorktree(worktreeId: String): List<ScopeClaimDto> = database.withConnection { c ->
        c.query("SELECT * FROM scope_claim WHERE worktree_id = ? ORDER BY created_at, id", worktreeId, map = ::read)
    }

    /**
     * Filters in memory over every claim of the worktree, keeping their oldest-first order,
     * whereas activeForRepository filters on status in SQL.
     */
    fun activeForWorktree(worktreeId: String): List<ScopeClaimDto> =
        listForWorktree(worktreeId).filter { it.status == ScopeClaimStatusDto.ACTIVE }

    /** The active claims in any worktree of a repository. */
    fun activeForRepository(repoId: String): List<ScopeClaimDto> = database.withConnection { c ->
        c.query("SELECT * FROM scope_claim WHERE repo_id = ? AND status = ? ORDER BY created_at, id", repoId, ScopeClaimStatusDto.ACTIVE.name, map = ::read)
    }

    /**
     * The caller supplies the id; the row starts with active = 1 and the current time, and
     * targetPaths is stored as a JSON array such as ["src/a","src/b"].
     */
    fun activateSerializedWriter(
        serializedWriterId: String,
        agentRunId: String,
        sessionId: String,
        repoId: String,
        worktreeId: String,
        rootPath: String,
        targetPaths: List<String>,
        reason: String,
    ) = database.withConnection { c ->
        c.update("""INSERT INTO serialized_writer(id, agent_run_id, session_id, repo_id, worktree_id, root_path, target_paths,
               reason, active, created_at) VALUES (?,?,?,?,?,?,?,?,1,?)""",
            serializedWriterId, agentRunId, sessionId, repoId, worktreeId, rootPath,
            Json.encodeToString(ListSerializer(String.serializer()), targetPaths), reason, Clock.System.now().toString(),
        )
        // Returns Unit instead of the update count.
        Unit
    }

    /**
     * Only rows with active = 1 are returned, and with no ORDER BY their order is whatever the
     * database gives.
     */
    fun activeSerializedWriters(worktreeId: String): List<SerializedWriter> = database.withConnection { c ->
        c.query("SELECT * FROM serialized_writer WHERE worktree_id = ? AND active = 1", worktreeId) {
            // Session, repository and reason are not read back; the paths are decoded from the
            // JSON written by activateSerializedWriter.
            SerializedWriter(
                it.getString("id"), it.getString("agent_run_id"), it.getString("root_path"),
                Json.decodeFromString(ListSerializer(String.serializer()), it.getString("target_paths")),
            )
        }
    }

    /**
     * created_at and updated_at are parsed with Instant.parse, which accepts the ISO-8601 text
     * that insert writes.
     */
    private fun read(rows: ResultSet) = ScopeClaimDto(
        id = rows.getString("id"),
        agentRunId = rows.getString("agent_run_id"),
        sessionId = rows.getString("session_id"),
        repoId = rows.getString("repo_id"),
        worktreeId = rows.getString("worktree_id"),
        targetType = ClaimTypeDto.valueOf(rows.getString("target_type")),
        claimMode = ClaimModeDto.valueOf(rows.getString("claim_mode")),
        targetPath = rows.getString("target_path"),
        reason = rows.getString("reason"),
        status = ScopeClaimStatusDto.valueOf(rows.getString("status")),
        conflictingClaimId = rows.getString("conflicting_claim_id"),
        createdAt = Instant.parse(rows.getString("created_at")),
        updatedAt = Instant.parse(rows.getString("updated_at")),
    )
}
