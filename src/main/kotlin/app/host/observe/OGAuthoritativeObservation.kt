/*
 * Serializable model of the company's own authoritative observation and the evidence records
 * inside it. Most records carry an OGEvidenceSource, and validate gathers those sources and checks
 * them against the observation's own time. validate also applies the count and list rules that
 * separate AVAILABLE, CONFIRMED_ZERO and UNAVAILABLE reads. It collects every breach instead of
 * stopping at the first, so OGValidation.success is true only when the error list is empty.
 */
package app.host.observe

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Who made an authoritative observation, in which governance role. */
@Serializable
data class Attribution(val actor: String, val role: JuniorGovernanceRole, val correlationId: String)

@Serializable
enum class JuniorGovernanceRole { OG_PRINCIPAL, OG_DELEGATE }

/** The outcome of one read: a confirmed zero is a result of its own, distinct from unavailable. */
@Serializable
enum class OGReadResult { AVAILABLE, CONFIRMED_ZERO, UNAVAILABLE }

/**
 * Two states only, unlike OGReadResult, which also separates a confirmed zero.
 */
@Serializable
enum class OGAvailability { AVAILABLE, UNAVAILABLE }

/** Where one piece of company evidence was read, so every claim can be traced to its source. */
@Serializable
data class OGEvidenceSource(
    val adapter: String,
    val sourceId: String,
    val observedAt: Instant,
    val correlationId: String,
    val payloadHash: String? = null,
    val sourceVersion: String? = null,
)

@Serializable
enum class ServiceRuntimeTarget { NETTSTAY }

@Serializable
enum class ServiceHealthStatus { HEALTHY, DEGRADED, DOWN, UNKNOWN }

/**
 * This record has no OGEvidenceSource, so validate's source checks do not cover it.
 */
@Serializable
data class ServiceHealthEvidence(
    val target: ServiceRuntimeTarget,
    val status: ServiceHealthStatus,
    val summary: String,
    val observedAt: Instant?,
    val correlationId: String,
)

@Serializable
enum class RuntimeServiceBundle { BUSINESS_ACTIVATION }

@Serializable
data class ActiveBundleEvidence(
    val name: String,
    val bundleId: String,
    val activatedAt: Instant,
    val bundle: RuntimeServiceBundle,
)

/**
 * validate requires a count of exactly 0 for CONFIRMED_ZERO and no count at all for UNAVAILABLE.
 */
@Serializable
data class CustomerEvidence(
    val result: OGReadResult,
    val count: Long?,
    val summary: String,
    val source: OGEvidenceSource,
)

@Serializable
enum class EngageGateState { NOT_ENGAGED, ENGAGED, PAUSED }

/** The state of the Engage gate for properties: which outward surfaces stay blocked. */
@Serializable
data class EngagePauseStatus(
    val availability: OGAvailability,
    val gateState: EngageGateState,
    val foreverBlockedSurfaces: List<String>,
    val currentlyAllowedSurfaces: List<String>,
    val blockedReasons: List<String>,
    val source: OGEvidenceSource,
)

/**
 * validate rejects a count on an UNAVAILABLE read; the engage pause source, when present, joins
 * the source checks.
 */
@Serializable
data class PropertyEvidence(
    val result: OGReadResult,
    val count: Long?,
    val summary: String,
    val source: OGEvidenceSource,
    val engagePauseStatus: EngagePauseStatus? = null,
)

/** Company finance in minor units; unknown amounts are null, never zero. */
@Serializable
data class FinanceEvidence(
    val result: OGReadResult,
    val revenueMinor: Long?,
    val costMinor: Long?,
    val payoutsMinor: Long?,
    val summary: String,
    val source: OGEvidenceSource,
)

/** A list whose completeness is itself evidence: an UNAVAILABLE list says nothing about its items. */
@Serializable
data class OGAuthoritativeList<T>(val result: OGReadResult, val items: List<T>)

@Serializable
data class DeliveryStatusEvidence(
    val unitRef: String,
    val resourceRef: String,
    val status: String,
    val lastKnown: Boolean,
    val evidence: OGEvidenceSource,
)

@Serializable
data class CopyApprovalEvidence(
    val unitRef: String,
    val artefactRef: String,
    val approved: Boolean,
    val boundaryId: String,
    val evidence: OGEvidenceSource,
)

@Serializable
data class IncidentBlockerEvidence(
    val id: String,
    val caseRef: String,
    val status: String,
    val description: String,
    val evidence: OGEvidenceSource,
)

@Serializable
data class MarketingRefusalEvidence(
    val id: String,
    val caseRef: String,
    val reason: String,
    val evidence: OGEvidenceSource,
)

/** Whether an observation may be used, and if not, every reason why. */
data class OGValidation(val success: Boolean, val errors: List<String>)

/**
 * The observed company's own authoritative account of itself, as the company observation
 * endpoint returns it. Observe uses it as LIVE evidence only when [validate] succeeds.
 */
@Serializable
data class OGAuthoritativeObservation(
    val id: String,
    val schemaVersion: String,
    val observedAt: Instant,
    val observer: Attribution,
    val services: List<ServiceHealthEvidence>,
    val activeBundles: List<ActiveBundleEvidence>,
    val customers: List<CustomerEvidence>,
    val properties: List<PropertyEvidence>,
    val finance: FinanceEvidence?,
    val artefactDeliveryStatus: OGAuthoritativeList<DeliveryStatusEvidence>,
    val copyApprovalStatus: OGAuthoritativeList<CopyApprovalEvidence>,
    val incidentBlockers: List<IncidentBlockerEvidence>,
    val marketingRefusals: List<MarketingRefusalEvidence>,
    val driftFlags: List<String>,
    val unknowns: List<String>,
    val omissions: List<String>,
) {
    fun validate(): OGValidation {
        val errors = buildList {
            if (id.isBlank()) add("id is blank")
            if (schemaVersion.isBlank()) add("schemaVersion is blank")
            if (observer.actor.isBlank()) add("observer is blank")
            // Sources come from customers, properties and their engage pause status, finance, both
            // authoritative lists, incident blockers and marketing refusals; services and active
            // bundles carry none.
            val sources = customers.map { it.source } + properties.map { it.source } +
                properties.mapNotNull { it.engagePauseStatus?.source } + listOfNotNull(finance?.source) +
                artefactDeliveryStatus.items.map { it.evidence } + copyApprovalStatus.items.map { it.evidence } +
                incidentBlockers.map { it.evidence } + marketingRefusals.map { it.evidence }
            // A blank adapter or sourceId makes a claim untraceable; the whole source is printed
            // in the message.
            sources.filter { it.adapter.isBlank() || it.sourceId.isBlank() }.forEach { add("evidence source without adapter or id: $it") }
            // A source observed at exactly observedAt passes; only a strictly later one is an
            // error.
            sources.filter { it.observedAt > observedAt }.forEach { add("evidence ${it.sourceId} observed after the observation") }
            // A CONFIRMED_ZERO with a null count also fails, since null != 0L, giving "customer
            // count null claimed as a confirmed zero".
            customers.filter { it.result == OGReadResult.CONFIRMED_ZERO && it.count != 0L }
                .forEach { add("customer count ${it.count} claimed as a confirmed zero") }
            (customers.map { it.result to it.count } + properties.map { it.result to it.count })
                .filter { (result, count) -> result == OGReadResult.UNAVAILABLE && count != null }
                .forEach { add("unavailable read carries a count") }
            // Flags unavailable finance that still states a revenue or cost amount.
            finance?.takeIf { it.result == OGReadResult.UNAVAILABLE && (it.revenueMinor != null || it.costMinor != null) }
                ?.let { add("unavailable finance carries amounts") }
            // An UNAVAILABLE list must be empty; an AVAILABLE or CONFIRMED_ZERO list may hold any
            // number of items.
            if (artefactDeliveryStatus.result == OGReadResult.UNAVAILABLE && artefactDeliveryStatus.items.isNotEmpty()) {
                add("unavailable delivery status lists items")
            }
            if (copyApprovalStatus.result == OGReadResult.UNAVAILABLE && copyApprovalStatus.items.isNotEmpty()) {
                add("unavailable copy approval lists items")
            }
        }
        return OGValidation(errors.isEmpty(), errors)
    }
}
