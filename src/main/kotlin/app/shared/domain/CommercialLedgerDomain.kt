package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Why a human touched the Executive's work. APPROVAL and ESCALATION are governance the Executive
 * is meant to ask for; CORRECTION, OVERRIDE and RESCUE are work a human had to do instead.
 */
@Serializable
enum class HumanInterventionKind {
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
