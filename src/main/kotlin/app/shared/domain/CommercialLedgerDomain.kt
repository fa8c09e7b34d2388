package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Why a human touched the Executive's work. APPROVAL and ESCALATION are governance the Executive
 * is meant to ask for; CORRECTION, OVERRIDE and RESCUE are work a human had to do instead.
 */
@Serializable
enum class HumanInterventionKind {
    /**
     * Serialized by name. APPROVAL and ESCALATION are counted but leave autonomy intact. Only the
     * three in reducesAutonomy count against it.
     */
    APPROVAL, CORRECTION, OVERRIDE, RESCUE, ESCALATION;

    /** Whether this intervention means the Executive did not act on its own. */
    val reducesAutonomy: Boolean get() = this == CORRECTION || this == OVERRIDE || this == RESCUE
}

/** One human intervention, with the minutes it cost; a hidden rescue stays visible as such. */
@Serializable
data class HumanInterventionRecord(
    val interventionId: String,
    val tenantId: String,
    val executiveId: String? = null,
    val kind: HumanInterventionKind,
    val summary: String,
    val minutesSpent: Long,
    val isRescue: Boolean,
    val hiddenRescue: Boolean = false,
    val actionRef: String? = null,
    val occurredAt: Instant,
    val traceId: String,
)

/** One action the Executive took on its own, succeeded or failed. */
@Serializable
data class AutonomousActionRecord(
    val actionId: String,
    val tenantId: String,
    val executiveId: String? = null,
    val succeeded: Boolean,
    val description: String,
    val occurredAt: Instant,
    val traceId: String,
)

/** The Human Dependency Index of one tenant. */
@Serializable
data class HumanDependencyMetrics(
    val humanApprovalCount: Int,
    val humanCorrectionCount: Int,
    val humanOverrideCount: Int,
    val humanRescueCount: Int,
    val escalationCount: Int,
    val totalHumanMinutes: Int,
    val autonomousSucceededCount: Int,
    val failedActionCount: Int,
    val executiveAutonomyRatio: Double,
)

/** A price point tried with a prospect, with its outcome and, once delivered, its economics. */
@Serializable
data class PricingExperiment(
    val experimentId: String,
    val tenantId: String,
    val reality: String,
    val executiveId: String,
    val listPrice: Double,
    val currency: String,
    val segment: String? = null,
    val quotedPrice: Double? = null,
    val discount: Double = 0.0,
    val discountReason: String? = null,
    val accepted: Boolean? = null,
    val objection: String? = null,
    val hoursToAnswer: Int? = null,
    val onboardingCost: Double? = null,
    val monthlyRuntimeCost: Double? = null,
    val monthlyInferenceCost: Double? = null,
    val realisedValue: Double? = null,
    val createdAt: Instant,
    val traceId: String,
)

@Serializable
enum class RoiCostCategory { MODEL_INFERENCE, INFRASTRUCTURE, INTEGRATION, ONBOARDING, HUMAN_SUPPORT }

@Serializable
enum class RoiValueCategory { TIME_SAVED, COST_AVOIDED, REVENUE_GENERATED, RISK_REDUCED }

/**
 * How far a value is proven, in ladder order: claimed, estimated, observed (an observation backs
 * it) and attributable (an observation and an attribution back it).
 */
@Serializable
enum class ValueClassification { CLAIMED_VALUE, ESTIMATED_VALUE, OBSERVED_VALUE, ATTRIBUTABLE_VALUE }

/**
 * A cost needs no evidence reference to be recorded. Its amount is in its own currency, and
 * nothing here converts it.
 */
@Serializable
data class RoiCostEntry(
    val entryId: String,
    val tenantId: String,
    val category: RoiCostCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val evidenceRef: String? = null,
    val occurredAt: Instant,
    val traceId: String,
)

/**
 * Value is kept per currency, as the retention report's maps show. An amount is never mixed with
 * another currency in this type.
 */
@Serializable
data class RoiValueEntry(
    val entryId: String,
    val tenantId: String,
    val category: RoiValueCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val classification: ValueClassification,
    val observationEvidenceRef: String? = null,
    val attributionEvidenceRef: String? = null,
    val occurredAt: Instant,
    val traceId: String,
) {
    /** Whether the evidence refs really back the classification; read-time checks use it too, so legacy rows cannot count. */
    val evidenceSupportsClassification: Boolean
        get() = when (classification) {
            // Claimed and estimated values make no evidence claim, so they always pass.
            ValueClassification.CLAIMED_VALUE, ValueClassification.ESTIMATED_VALUE -> true
            // OBSERVED needs one external reference. An observationEvidenceRef of null, "" or
            // "sample:x" fails.
            ValueClassification.OBSERVED_VALUE -> !isNonExternalEvidenceRef(observationEvidenceRef)
            // ATTRIBUTABLE needs both references external. An attribution ref of "evidence:a" is
            // not enough if the observation ref is "test:b".
            ValueClassification.ATTRIBUTABLE_VALUE ->
                !isNonExternalEvidenceRef(observationEvidenceRef) && !isNonExternalEvidenceRef(attributionEvidenceRef)
        }
}

/** One attempt to reclassify a value, kept whether it was accepted or refused. */
@Serializable
data class ValueClassificationTransition(
    val transitionId: String,
    val tenantId: String,
    val entryId: String,
    val fromClassification: ValueClassification,
    val toClassification: ValueClassification,
    val accepted: Boolean,
    val actor: String,
    val evidenceRef: String? = null,
    val reason: String,
    val occurredAt: Instant,
    val traceId: String,
)

/**
 * What a retention window shows: activity, autonomy (every action and every human touch counted
 * once in the denominator) and value split into claimed/estimated versus evidenced.
 */
@Serializable
data class RetentionWindowReport(
    val tenantId: String,
    val fromInclusive: Instant,
    val toExclusive: Instant,
    val observedActiveDays: Int,
    val autonomousSucceededCount: Long,
    val failedActionCount: Long,
    val humanApprovalCount: Long,
    val humanRescueCount: Long,
    val autonomyDenominator: Long,
    val retainedUsageObserved: Boolean,
    val claimedOrEstimatedValueByCurrency: Map<String, Double>,
    val observedValueByCurrency: Map<String, Double>,
    val attributableValueByCurrency: Map<String, Double>,
    val benchmarkEvidenceRefs: List<String>,
)
