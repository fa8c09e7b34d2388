package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The area of the company a recorded fact speaks about. */
@Serializable
enum class FinanceDomain { CASH, REVENUE, RUNWAY, ORGANISATION, DECISIONS, DIRECT_COSTS, OPERATING_EXPENSES, BUDGET }

/** How far a recorded fact may be relied on; only a verified fact can support advice as a fact. */
@Serializable
enum class FactClassification { VERIFIED_FACT, INFERRED, ASSUMPTION, UNKNOWN, STALE }

/** Who put the fact on record. */
@Serializable
enum class FactSourceType { OPERATOR }

/** Whether the fact still speaks for the present; a STALE fact must be refreshed before use. */
@Serializable
enum class FactFreshness { CURRENT, AGING, STALE }

/**
 * One fact of a tenant's company as a human put it on record: what it says (`claim`, with an
 * optional whole `amount` in `currency`, an ISO code), where it came from (`source`, `evidence`), who owns it and who
 * verified it. A fact in the DECISIONS domain owned by the Founder with a `decidedAt` is a
 * recorded founder decision on the subject named by its `source`.
 */
@Serializable
data class CompanyFact(
    val factId: String,
    val tenantId: String,
    val domain: FinanceDomain,
    val claim: String,
    val classification: FactClassification,
    val source: String,
    val sourceType: FactSourceType,
    val owner: String,
    val evidence: String,
    val amount: Long? = null,
    val freshness: FactFreshness,
    val createdAt: Instant,
    val verifiedAt: Instant? = null,
    val verifiedBy: String? = null,
    val retention: String? = null,
    val decidedAt: Instant? = null,
    val currency: String? = null,
    /** When the fact stops holding, as its recorder stated; freshness decides whether it may be used. */
    val validUntil: Instant? = null,
    /** Who made the decision a decision fact records (with [decidedAt]). */
    val decidedBy: String? = null,
    /** How sure its recorder was (0-100), as stated; the validator still decides what it supports. */
    val confidence: Int? = null,
    /** The company within the tenant the fact describes, where the recorder named one. */
    val companyId: String? = null,
    /** The version of its source the fact was read from, as the recorder stated it. */
    val sourceVersionAt: Long? = null,
    /** The partition of the tenant's records the fact belongs to, where the recorder named one. */
    val partition: String? = null,
    /** The analysis run that derived the fact, for a fact a host analysis recorded. */
    val traceId: String? = null,
    /** Evidence that contradicts the fact, recorded while the contradiction is unresolved. */
    val contradictoryEvidence: List<String> = emptyList(),
    /** The fact that replaced this one; the replaced fact stays on record as history. */
    val supersededBy: String? = null,
    /** Who last reviewed the fact's metadata; a review is not a verification. */
    val reviewedBy: String? = null,
) {
    /** The reference of the evidence the fact rests on ([evidence]). */
    val evidenceReference: String get() = evidence

    /** When the fact was observed, i.e. recorded ([createdAt]). */
    val observedAt: Instant get() = createdAt

    /**
     * Copies the fact as one [domain] fact recorded at [recordedAt] by the kind of recorder
     * [sourceType] names, which owns it (a DECISIONS fact so recorded is decided then).
     */
    fun copy(domain: FinanceDomain, sourceType: String, recordedAt: Instant) =
        copy(domain = domain, owner = sourceType, createdAt = recordedAt, decidedAt = recordedAt.takeIf { domain == FinanceDomain.DECISIONS })

    /**
     * A fact as an operator states it on record: its [id] and [statement], the [sourceId] it came
     * from (which is also its evidence, since nothing but the source backs it yet), and the
     * recorder's stated [confidenceLevel], kept with the evidence. The fact is owned by the kind of
     * recorder that put it on record ([sourceType]).
     */
    constructor(
        id: String,
        tenantId: String,
        domain: FinanceDomain,
        statement: String,
        classification: FactClassification,
        sourceId: String,
        sourceType: FactSourceType,
        confidenceLevel: String,
        freshness: FactFreshness,
        createdAt: Instant,
        traceId: String? = null,
    ) : this(
        factId = id,
        tenantId = tenantId,
        domain = domain,
        claim = statement,
        classification = classification,
        source = sourceId,
        sourceType = sourceType,
        owner = sourceType.name.lowercase(),
        evidence = "$sourceId (confidence: $confidenceLevel)",
        freshness = freshness,
        createdAt = createdAt,
        traceId = traceId,
    )
}
