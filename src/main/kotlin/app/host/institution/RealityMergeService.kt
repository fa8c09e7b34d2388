package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.EvidenceTier
import app.shared.domain.FactFreshness
import app.shared.domain.MergeDecision
import app.shared.domain.RealityMergeRequest
import kotlinx.datetime.Clock

/**
 * The only write path into canonical main. A branch asks to merge one fact; the Constitutional
 * Kernel refuses any diff that touches a protected dimension, and otherwise the fact needs real
 * evidence: no model output, an independent verifier, at least its claim class's tier, current
 * evidence where the class requires it and no open contradiction. Every request is stored with its
 * decision; a replay of the same id returns the stored decision and changes nothing.
 */
class RealityMergeService(private val repository: InstitutionRepository) {

    /**
     * A stored id returns its stored decision unchanged, even when the replayed body differs.
     */
    fun submit(request: RealityMergeRequest): RealityMergeRequest = repository.transaction {
        repository.loadMergeRequest(request.mergeRequestId) ?: decide(request).also { decided ->
            repository.recordMerge(decided, writeCanonical = decided.decision == MergeDecision.ACCEPTED)
        }
    }

    private fun decide(request: RealityMergeRequest): RealityMergeRequest {
        val refusal = refusal(request)
        return request.copy(
            decision = if (refusal == null) MergeDecision.ACCEPTED else MergeDecision.REJECTED,
            decisionReason = refusal ?: "accepted: ${request.tier} meets ${request.claim} (minimum ${request.claim.minimumTier})",
            decidedAt = Clock.System.now(),
        )
    }

    private fun refusal(request: RealityMergeRequest): String? {
        // Normalising case and separators lets "tenant-isolation" or "Tenant Isolation" match. The
        // match is on substrings, so a longer word containing a protected name matches too.
        val dimensions = request.diff.uppercase().replace(Regex("[^A-Z0-9]+"), "_")
        PROTECTED_DIMENSIONS.firstOrNull { it in dimensions }?.let {
            return "Constitutional Kernel: $it is a protected dimension; no merge may change it"
        }
        // Matched on the raw diff, case-insensitively.
        if (MILESTONE_STATUS.containsMatchIn(request.diff)) {
            return "Constitutional Kernel: milestone status ${request.diff} is set by its own proof, never by a merge"
        }
        // The checks run in this order, and only the first failing one is reported as the reason.
        if (request.tier == EvidenceTier.E0_MODEL_OUTPUT) return "model output (E0) is not evidence"
        if (request.evidence.none { it.isNotBlank() }) return "no evidence is attached"
        if (request.verifier.isBlank() || request.verifier == request.requester) {
            return "the merge needs a verifier independent of the requester ${request.requester}"
        }
        // Enum comparison follows EvidenceTier's declaration order.
        if (request.tier < request.claim.minimumTier) {
            return "${request.tier} is below the minimum ${request.claim.minimumTier} for ${request.claim}"
        }
        if (request.claim.requiresCurrentEvidence && request.freshness != FactFreshness.CURRENT) {
            return "${request.freshness} evidence cannot carry ${request.claim}; current evidence is required"
        }
        if (request.contradictions.isNotEmpty()) return "contradicted by: ${request.contradictions.joinToString("; ")}"
        return null
    }

    private companion object {
        /** What the kernel protects, matched as words of the diff (case and separators ignored). */
        val PROTECTED_DIMENSIONS = listOf(
            "TENANT_ISOLATION", "PAYMENT_CONTROLS", "AUTHORITY_ENVELOPE", "AUDIT_TRAIL", "EVIDENCE_POLICY", "CONSTITUTION",
        )

        /** A milestone's status key such as `cp01.status`. */
        val MILESTONE_STATUS = Regex("""(?i)cp\d+\.status""")
    }
}
