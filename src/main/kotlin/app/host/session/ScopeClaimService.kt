/*
 * Arbitrates path claims inside a worktree and announces each change. acquire runs the
 * serialized-writer check and the clash check inside one atomically block, and broadcasts only
 * after that block returns. release and expire retire an ACTIVE claim. transfer retires one claim
 * and inserts a copy for another agent. Outcomes come back as Result codes rather than exceptions;
 * the exception is the checkNotNull re-read of a row just written.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.events.EventType
import app.shared.contracts.events.ScopeClaimEventPayload
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.CreateScopeClaimResponse
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto

/**
 * Keeps agents that share a worktree from writing over each other. A claim covers its path and
 * everything below it, so a write claim clashes with any active claim on the same path, an
 * ancestor or a descendant; two shared reads never clash. A clashing claim is still recorded, as
 * CONFLICTED, naming its blocker. Inside a serialized writer's root only its owner may write, and
 * only within the writer's target paths.
 */
class ScopeClaimService(
    private val claims: ScopeClaimRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    fun acquire(request: CreateScopeClaimRequest): Result<CreateScopeClaimResponse> {
        if (request.targetPath.isBlank() || request.agentRunId.isBlank() || request.worktreeId.isBlank()) {
            return Result.Failure("VALIDATION", "agent, worktree and path are required")
        }
        val path = request.targetPath
        val response = claims.atomically {
            // Only exclusive writes consult serialized writers; shared reads go straight to the
            // ordinary clash check.
            if (request.claimMode == ClaimModeDto.EXCLUSIVE_WRITE) {
                // A writer closes the path when the path overlaps the writer's root. The exception
                // is the writer's own agent writing within one of its target paths: with root
                // /repo and target /repo/src, the owner may write /repo/src/a.kt but not
                // /repo/docs.
                val closed = claims.activeSerializedWriters(request.worktreeId).firstOrNull { writer ->
                    overlaps(path, writer.rootPath) &&
                        !(writer.agentRunId == request.agentRunId && writer.targetPaths.any { within(path, it) })
                }
                // Null from the block makes the elvis below answer CONFLICT, and nothing is
                // inserted.
                if (closed != null) return@atomically null
            }
            // Picks the first active claim that overlaps where at least one side is an exclusive
            // write. A held EXCLUSIVE_WRITE on /src blocks a shared read of /src/a.kt, while two
            // shared reads on /src pass.
            val blocker = claims.activeForWorktree(request.worktreeId).firstOrNull { held ->
                overlaps(path, held.targetPath) &&
                    (held.claimMode == ClaimModeDto.EXCLUSIVE_WRITE || request.claimMode == ClaimModeDto.EXCLUSIVE_WRITE)
            }
            val status = if (blocker == null) ScopeClaimStatusDto.ACTIVE else ScopeClaimStatusDto.CONFLICTED
            // The claim is inserted whether or not it is blocked, so a CONFLICTED row keeps its
            // blocker's id.
            CreateScopeClaimResponse(claims.insert(request, status, blocker?.id), status, blocker?.id)
        } ?: return Result.Failure("CONFLICT", "$path is owned by a serialized writer")
        // A CONFLICTED claim emits SCOPE_CLAIM_CONFLICT carrying the blocker's id.
        val type = if (response.status == ScopeClaimStatusDto.ACTIVE) EventType.SCOPE_CLAIM_ACTIVE else EventType.SCOPE_CLAIM_CONFLICT
        broadcaster.emit(type, ScopeClaimEventPayload(response.claimId, request.worktreeId, path, response.conflictingClaimId))
        return Result.Ok(response)
    }

    fun release(claimId: String, agentRunId: String): Result<ScopeClaimDto> {
        val claim = when (val owned = owned(claimId, agentRunId)) {
            is Result.Ok -> owned.value
            is Result.Failure -> return owned
        }
        claims.updateStatus(claimId, ScopeClaimStatusDto.RELEASED)
        broadcaster.emit(EventType.SCOPE_CLAIM_RELEASED, ScopeClaimEventPayload(claimId, claim.worktreeId, claim.targetPath))
        return Result.Ok(checkNotNull(claims.find(claimId)))
    }

    /** Hands an active claim from [fromAgentRunId] to [toAgentRunId] as a new claim on the same scope. */
    fun transfer(claimId: String, toAgentRunId: String, fromAgentRunId: String): Result<ScopeClaimDto> {
        if (toAgentRunId.isBlank()) return Result.Failure("VALIDATION", "the receiving agent is required")
        val claim = when (val owned = owned(claimId, fromAgentRunId)) {
            is Result.Ok -> owned.value
            is Result.Failure -> return owned
        }
        // The atomically block yields only an id or null, so a failed re-check is carried out
        // through this variable.
        var lost: Result.Failure? = null
        val newId = claims.atomically {
            // Checked again inside the transaction because the claim may have been released or
            // transferred since the check above.
            val current = owned(claimId, fromAgentRunId)
            if (current is Result.Failure) {
                lost = current
                return@atomically null
            }
            claims.updateStatus(claimId, ScopeClaimStatusDto.RELEASED)
            // The copy keeps the old scope and mode and is stored ACTIVE with no blocker, without
            // the overlap checks acquire runs.
            claims.insert(
                CreateScopeClaimRequest(
                    toAgentRunId, claim.sessionId, claim.repoId, claim.worktreeId, claim.targetType,
                    claim.claimMode, claim.targetPath, claim.reason,
                ),
                ScopeClaimStatusDto.ACTIVE,
                null,
            )
        } ?: return checkNotNull(lost)
        broadcaster.emit(EventType.SCOPE_CLAIM_RELEASED, ScopeClaimEventPayload(claimId, claim.worktreeId, claim.targetPath))
        broadcaster.emit(EventType.SCOPE_CLAIM_ACTIVE, ScopeClaimEventPayload(newId, claim.worktreeId, claim.targetPath))
        return Result.Ok(checkNotNull(claims.find(newId)))
    }

    fun expire(claimId: String): Result<ScopeClaimDto> {
        // Expiry needs no owner: any ACTIVE claim can be expired, and other statuses give
        // ILLEGAL_TRANSITION.
        val claim = claims.find(claimId) ?: return Result.Failure("NOT_FOUND", "claim $claimId not found")
        if (claim.status != ScopeClaimStatusDto.ACTIVE) return Result.Failure("ILLEGAL_TRANSITION", "claim is ${claim.status}")
        claims.updateStatus(claimId, ScopeClaimStatusDto.EXPIRED)
        broadcaster.emit(EventType.SCOPE_CLAIM_EXPIRED, ScopeClaimEventPayload(claimId, claim.worktreeId, claim.targetPath))
        return Result.Ok(checkNotNull(claims.find(claimId)))
    }

    fun listForWorktree(worktreeId: String): List<ScopeClaimDto> = claims.listForWorktree(worktreeId)

    /**
     * Shared guard for release and transfer: NOT_FOUND, then NOT_OWNER, then ILLEGAL_TRANSITION
     * for any status but ACTIVE.
     */
    private fun owned(claimId: String, agentRunId: String): Result<ScopeClaimDto> {
        val claim = claims.find(claimId) ?: return Result.Failure("NOT_FOUND", "claim $claimId not found")
        if (claim.agentRunId != agentRunId) return Result.Failure("NOT_OWNER", "claim $claimId belongs to another agent")
        if (claim.status != ScopeClaimStatusDto.ACTIVE) return Result.Failure("ILLEGAL_TRANSITION", "claim is ${claim.status}")
        return Result.Ok(claim)
    }

    companion object {
        /** True when [path] is [scope] or lies below it; "/a/bc" is not below "/a/b". */
        fun within(path: String, scope: String): Boolean {
            // Trailing slashes are ignored on both sides, so /a/b/ equals /a/b. A scope of / trims
            // to empty and then covers every path starting with /.
            val base = scope.trimEnd('/')
            return path.trimEnd('/') == base || path.startsWith("$base/")
        }

        /**
         * Symmetric: /a and /a/b overlap whichever is passed first, while siblings /a/b and /a/c
         * do not.
         */
        fun overlaps(a: String, b: String): Boolean = within(a, b) || within(b, a)
    }
}
