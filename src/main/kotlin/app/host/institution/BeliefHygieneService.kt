package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.BeliefFreshness
import app.shared.domain.InstitutionBelief
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Keeps working beliefs honest: a belief is VERIFIED when registered and ages by the time since it
 * was verified, to AGING after two weeks and STALE after thirty days. Stale beliefs are kept on
 * record but no longer count as current truth.
 */
class BeliefHygieneService(private val repository: InstitutionRepository) {

    fun registerBelief(statement: String, evidence: String, domain: String, confidence: Int): InstitutionBelief {
        require(statement.isNotBlank()) { "a belief needs a statement" }
        require(evidence.isNotBlank()) { "a belief needs the evidence behind it" }
        // Both ends are allowed: 0 and 100 pass, 101 and -1 are refused.
        require(confidence in 0..100) { "confidence is a percentage, not $confidence" }
        val belief = InstitutionBelief(
            "belief-${UUID.randomUUID()}", statement, evidence, domain, confidence, BeliefFreshness.VERIFIED, Clock.System.now(),
        )
        // Stored before returning, so a failed insert returns no belief.
        repository.insertBelief(belief)
        return belief
    }

    /** Re-grades every belief's freshness as of [now], stores the changes and returns all beliefs. */
    fun age(now: Instant): List<InstitutionBelief> = repository.transaction {
        repository.loadBeliefs().map { belief ->
            val age = now - belief.verifiedAt
            // Thresholds are strict: exactly 14 days old is still VERIFIED, 14 days and one second
            // is AGING, exactly 30 days is still AGING.
            val freshness = when {
                age > STALE_AFTER -> BeliefFreshness.STALE
                age > AGING_AFTER -> BeliefFreshness.AGING
                else -> BeliefFreshness.VERIFIED
            }
            // Only beliefs whose grade changed are written; the rest are returned unchanged.
            if (freshness == belief.freshness) belief else belief.copy(freshness = freshness).also(repository::updateBelief)
        }
    }

    fun beliefs(): List<InstitutionBelief> = repository.loadBeliefs()

    private companion object {
        val AGING_AFTER = 14.days
        val STALE_AFTER = 30.days
    }
}
