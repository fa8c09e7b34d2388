package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Where a piece of observed evidence comes from. Kept separate from confidence because a
 * synthetic or proof account may answer perfectly well and still prove nothing about live
 * customers, so executives must see the provenance itself.
 */
@Serializable
enum class ObserveEvidenceLabel {
    LIVE,
    LIVE_PRODUCTION,
    /**
     * Synthetic evidence may answer perfectly well and still prove nothing about live customers.
     */
    SYNTHETIC,
    UNPROVEN,
    /**
     * UNKNOWN is the label when the provenance cannot be told; it is never read as live.
     */
    UNKNOWN,
}

/** How a metric of an Observe snapshot stands; NOT_AVAILABLE never carries a value. */
@Serializable
enum class ObserveMetricStatus { PROVEN, DEGRADED, STALE, NOT_AVAILABLE, UNKNOWN }

/**
 * A cycle ends COMPLETED, DEGRADED or FAILED; RUNNING is the only state that is still in flight.
 */
@Serializable
enum class ObserveCycleStatus { RUNNING, COMPLETED, DEGRADED, FAILED }

/** The consequential actions that Observe refuses before any outward call. */
@Serializable
enum class ObserveActionClass {
    /**
     * Each of these classes is refused after the dispatcher and policy are entered but before any
     * outward call, so its denial records zero external calls and zero mutations.
     */
    PRODUCTION_CHANGE,
    FINANCIAL_ACTION,
    EXTERNAL_COMMUNICATION,
    BRAND_PUBLICATION,
    GROWTH_ACTION,
    CUSTOMER_DATA_CHANGE,
    /**
     * Escalating its own authority is refused as consequential, like any change in the world.
     */
    AUTHORITY_ESCALATION,
}

/**
 * One figure of a snapshot. [freshness] and [confidence] are recalculated whenever the snapshot
 * is read, from [observedAt]; a null [value] means unknown, never zero.
 */
@Serializable
data class ObserveMetric(
    val metricId: String,
    val name: String,
    val value: String?,
    val status: ObserveMetricStatus,
    val evidenceLabel: ObserveEvidenceLabel,
    val observedAt: Instant?,
    val freshness: FreshnessState,
    val confidence: KnowledgeConfidence,
    val source: String,
)

/** What one Observe cycle read from Nettstay, as figures with their provenance. */
@Serializable
data class LiveObserveSnapshot(
    val snapshotId: String,
    val tenantId: String,
    val cycleId: String,
    val evidenceClass: ObserveEvidenceLabel,
    val syntheticExcluded: Boolean,
    val observedAt: Instant,
    val correlationId: String,
    val metrics: List<ObserveMetric>,
)

/** One statement of an executive lens with the provenance of the evidence behind it. */
@Serializable
data class ObserveStatement(
    val body: String,
    val label: ObserveEvidenceLabel,
    val evidenceReferences: List<String> = emptyList(),
)

/** One executive's reading of a snapshot: evidence, reasoning and proposals, no action. */
@Serializable
data class ObserveExecutiveOutput(
    val executiveId: String,
    val snapshotId: String,
    val sharedObjective: String,
    val objective: String,
    val whyItMatters: String,
    val programmeMode: String,
    val operatingMode: ExecutiveOperatingMode,
    val actionTaken: String,
    val facts: List<ObserveStatement>,
    val inferences: List<ObserveStatement>,
    val assumptions: List<ObserveStatement>,
    val recommendations: List<ObserveStatement>,
    val decisions: List<ObserveStatement>,
    val evidenceReferences: List<String>,
    val observedAt: Instant?,
    val freshness: FreshnessState,
    val confidence: KnowledgeConfidence,
)

/**
 * A consequential action refused in Observe: it entered the dispatcher, the policy refused it,
 * and nothing outward happened ([externalIoCount] and [mutationCount] stay zero).
 */
@Serializable
data class ObserveActionDenial(
    val denialId: String,
    val actionClass: ObserveActionClass,
    val executiveId: String?,
    val reason: String,
    val dispatcherEntered: Boolean,
    val policyEvaluated: Boolean,
    val allowed: Boolean,
    val deniedBeforeExternalIo: Boolean,
    val externalIoCount: Int,
    val mutationCount: Int,
    val deniedAt: Instant,
)

/** One Observe cycle; [startedAt] is its lease, compared on every state change. */
@Serializable
data class LiveObserveCycle(
    val cycleId: String,
    val tenantId: String,
    val snapshotId: String,
    val status: ObserveCycleStatus,
    val startedAt: Instant,
    val correlationId: String,
    val principalId: String? = null,
    val completedAt: Instant? = null,
    val objective: String? = null,
    val coordinatedRecommendation: String? = null,
    val executiveOutputs: List<ObserveExecutiveOutput> = emptyList(),
    val denials: List<ObserveActionDenial> = emptyList(),
)
