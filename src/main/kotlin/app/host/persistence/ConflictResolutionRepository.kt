/*
 * `insert` starts a conflict in DETECTED state and returns its generated id. `find` reads it back
 * through `read`. `update` changes the state and stamps `updated_at`. Times are stored as ISO text
 * and parsed back with `Instant.parse`.
 */
package app.host.persistence

import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ConflictResolutionStateDto
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Recorded claim conflicts and their resolutions. */
class ConflictResolutionRepository(private val database: Database) {

    /**
     * The id is "conflict-" plus a random UUID. `sessionId` and `worktreeId` may be null and are
     * stored as such.
     */
    fun insert(sessionId: String?, worktreeId: String?, claimAId: String, claimBId: String, path: String): String =
        database.withConnection { c ->
            val id = "conflict-" + UUID.randomUUID()
            // One timestamp fills both `created_at` and `updated_at`, so a new record has them
            // equal until the first `update`.
            val now = Clock.System.now().toString()
            c.update("""INSERT INTO conflict_resolution(id, session_id, worktree_id, claim_a_id, claim_b_id, path, state,
                   created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?)""",
                id, sessionId, worktreeId, claimAId, claimBId, path, ConflictResolutionStateDto.DETECTED.name, now, now,
            )
            id
        }

    /**
     * Null when no row has that id.
     */
    fun find(id: String): ConflictResolutionDto? = database.withConnection { c ->
        c.query("SELECT * FROM conflict_resolution WHERE id = ?", id, map = ::read).firstOrNull()
    }

    /** Moves the conflict to [state], keeping earlier proposal/resolution fields unless new ones are given. */
    fun update(
        id: String,
        state: ConflictResolutionStateDto,
        proposedResolution: String? = null,
        keptClaimId: String? = null,
        resolvedBy: String? = null,
    ): Boolean = database.withConnection { c ->
        c.update("""UPDATE conflict_resolution SET state = ?, proposed_resolution = COALESCE(?, proposed_resolution),
               kept_claim_id = COALESCE(?, kept_claim_id), resolved_by = COALESCE(?, resolved_by), updated_at = ?
               WHERE id = ?""",
            state.name, proposedResolution, keptClaimId, resolvedBy, Clock.System.now().toString(), id,
        ) == 1
    }

    /**
     * `state` must hold a ConflictResolutionStateDto name, or `valueOf` throws. The proposal,
     * kept-claim and resolver fields read back as null until an update sets them.
     */
    private fun read(rows: ResultSet) = ConflictResolutionDto(
        id = rows.getString("id"),
        sessionId = rows.getString("session_id"),
        worktreeId = rows.getString("worktree_id"),
        claimAId = rows.getString("claim_a_id"),
        claimBId = rows.getString("claim_b_id"),
        path = rows.getString("path"),
        state = ConflictResolutionStateDto.valueOf(rows.getString("state")),
        proposedResolution = rows.getString("proposed_resolution"),
        keptClaimId = rows.getString("kept_claim_id"),
        resolvedBy = rows.getString("resolved_by"),
        createdAt = Instant.parse(rows.getString("created_at")),
        updatedAt = Instant.parse(rows.getString("updated_at")),
    )
}
