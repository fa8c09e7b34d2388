/*
 * Tracks conflicts between two scope claims from detection to a final state. detect checks both
 * claims and, when they clash, inserts a conflict row and emits CONFLICT_DETECTED. Every later
 * change goes through move, which admits only conflicts still in DETECTED or PROPOSED, so
 * RESOLVED, SUPERSEDED and CANCELLED are final. resolve also releases the claim that is not kept,
 * and only it and detect broadcast events.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ConflictResolutionRepository
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.events.ConflictEventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ConflictResolutionStateDto
import app.shared.contracts.http.ScopeClaimStatusDto

/**
 * Records a conflict when two active claims cannot coexist, and settles it: a proposal, then a
 * resolution that keeps one claim and releases the other, or the conflict is superseded or
 * cancelled. Settled conflicts cannot move again.
 */
class ConflictResolutionService(
    private val conflicts: ConflictResolutionRepository,
    private val claims: ScopeClaimRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    /** Ok(null) when the two claims do not conflict (one inactive, or both shared reads). */
    fun detect(sessionId: String?, worktreeId: String?, claimAId: String, claimBId: String, path: String): Result<ConflictResolutionDto?> {
        // A missing claim yields NOT_FOUND before any status check, even when the other claim is
        // inactive.
        val a = claims.find(claimAId) ?: return Result.Failure("NOT_FOUND", "claim $claimAId not found")
        val b = claims.find(claimBId) ?: return Result.Failure("NOT_FOUND", "claim $claimBId not found")
        if (a.status != ScopeClaimStatusDto.ACTIVE || b.status != ScopeClaimStatusDto.ACTIVE) return Result.Ok(null)
        // Only SHARED_READ paired with SHARED_READ is compatible; SHARED_READ paired with any
        // other mode records a conflict.
        if (a.claimMode == ClaimModeDto.SHARED_READ && b.claimMode == ClaimModeDto.SHARED_READ) return Result.Ok(null)
        // Nothing removes duplicates: calling detect twice for the same pair inserts two separate
        // conflicts.
        val id = conflicts.insert(sessionId, worktreeId, claimAId, claimBId, path)
        broadcaster.emit(EventType.CONFLICT_DETECTED, ConflictEventPayload(id, claimAId, claimBId))
        return Result.Ok(conflicts.find(id))
    }

    fun proposeResolution(conflictId: String, proposal: String): Result<ConflictResolutionDto> {
        if (proposal.isBlank()) return Result.Failure("VALIDATION", "a proposal is required")
        // PROPOSED is itself an open state, so a proposed conflict can be proposed again.
        return move(conflictId, ConflictResolutionStateDto.PROPOSED) {
            conflicts.update(conflictId, ConflictResolutionStateDto.PROPOSED, proposedResolution = proposal)
        }
    }

    /** Keeps [keepClaimId] (one of the two) and releases the other claim. */
    fun resolve(conflictId: String, keepClaimId: String, resolvedBy: String): Result<ConflictResolutionDto> {
        // This read only picks the claim to release; move reads the conflict again under its lock
        // before changing anything.
        val conflict = conflicts.find(conflictId) ?: return Result.Failure("NOT_FOUND", "conflict $conflictId not found")
        // Example: for a conflict between A and B, keeping B releases A, and keeping any third id
        // fails with VALIDATION.
        val other = when (keepClaimId) {
            conflict.claimAId -> conflict.claimBId
            conflict.claimBId -> conflict.claimAId
            else -> return Result.Failure("VALIDATION", "the kept claim must be one of the conflicting claims")
        }
        val result = move(conflictId, ConflictResolutionStateDto.RESOLVED) {
            // The claim release and the RESOLVED update run together inside claims.atomically,
            // after move has confirmed the conflict is still open.
            claims.atomically {
                claims.updateStatus(other, ScopeClaimStatusDto.RELEASED)
                conflicts.update(conflictId, ConflictResolutionStateDto.RESOLVED, keptClaimId = keepClaimId, resolvedBy = resolvedBy)
            }
        }
        // The event carries the claim ids from the first read and is sent only when the move
        // succeeded.
        if (result is Result.Ok) {
            broadcaster.emit(EventType.CONFLICT_RESOLVED, ConflictEventPayload(conflictId, conflict.claimAId, conflict.claimBId))
        }
        return result
    }

    /**
     * Unlike resolve, supersede and cancel emit no event and leave both claims as they are.
     */
    fun supersede(conflictId: String) = move(conflictId, ConflictResolutionStateDto.SUPERSEDED) {
        conflicts.update(conflictId, ConflictResolutionStateDto.SUPERSEDED)
    }

    fun cancel(conflictId: String) = move(conflictId, ConflictResolutionStateDto.CANCELLED) {
        conflicts.update(conflictId, ConflictResolutionStateDto.CANCELLED)
    }

    fun find(conflictId: String): ConflictResolutionDto? = conflicts.find(conflictId)

    @Synchronized
    private fun move(conflictId: String, to: ConflictResolutionStateDto, apply: () -> Unit): Result<ConflictResolutionDto> {
        val conflict = conflicts.find(conflictId) ?: return Result.Failure("NOT_FOUND", "conflict $conflictId not found")
        // Example: cancelling a RESOLVED conflict fails with "conflict is already RESOLVED, not
        // CANCELLED".
        if (conflict.state !in OPEN) return Result.Failure("ILLEGAL_TRANSITION", "conflict is already ${conflict.state}, not $to")
        apply()
        // The row is read again after apply, so the caller sees the stored state.
        return Result.Ok(checkNotNull(conflicts.find(conflictId)))
    }

    private companion object {
        /**
         * These states are the only ones move will leave.
         */
        val OPEN = setOf(ConflictResolutionStateDto.DETECTED, ConflictResolutionStateDto.PROPOSED)
    }
}
