package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The infrastructure stages the host grows through, each migrating to the next. */
@Serializable
enum class InfrastructureProfileKind { BOOTSTRAP, COMMERCIAL, SCALE }

/** What a stage can carry, where it stops, and what tells the operator to move on. */
@Serializable
data class InfrastructureProfile(
    val kind: InfrastructureProfileKind,
    val description: String,
    val knownLimitations: List<String>,
    val upgradeTriggers: List<String>,
    val migrationTarget: InfrastructureProfileKind?,
)

/** A capability that stays off until revenue pays for it, and the trigger that turns it on. */
@Serializable
data class ActivationRequirement(val capability: String, val activationTrigger: String)

/**
 * Only APPROVED needs an approver; PROPOSED and REJECTED entries may leave it null.
 */
@Serializable
enum class ReinvestmentDecision { PROPOSED, APPROVED, REJECTED }

/**
 * A proposed infrastructure spend and its decision. The ledger only records: nothing here buys or
 * provisions anything, and an approval always names the human who gave it.
 */
@Serializable
data class ReinvestmentLedgerEntry(
    val entryId: String,
    val tenantId: String,
    val resource: String,
    val currentCost: String,
    val projectedCost: String,
    val capabilityProtected: String,
    val justification: String,
    val costPerConversionImpact: String? = null,
    val decision: ReinvestmentDecision,
    val approvedBy: String? = null,
    val createdAt: Instant,
    val updatedAt: String,
) {
    /**
     * The check runs on every construction, including decoding, so no APPROVED entry exists
     * without a named approver.
     */
    init {
        // For example, APPROVED with approvedBy "  " throws IllegalArgumentException; REJECTED
        // with a null approver passes.
        require(decision != ReinvestmentDecision.APPROVED || !approvedBy.isNullOrBlank()) { "An approval needs an identified approver" }
    }
}

/** Founder capital against revenue-funded infrastructure spend, each measurement backed by evidence. */
@Serializable
data class FounderCapitalMetrics(
    val tenantId: String,
    val founderInfrastructureCapitalUsd: Double,
    val revenueFundedInfrastructureUsd: Double,
    val evidenceRefs: List<String>,
    val recordedAt: Instant,
)
