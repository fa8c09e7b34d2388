package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The exact model runtime that produced an answer; a risk attestation covers only this identity. */
@Serializable
data class ExecutiveModelIdentity(
    val definitionId: String,
    val provider: String,
    val modelId: String,
    val local: Boolean = false,
    val digest: String = "",
    /** The prompt version the answer was asked with, where the caller pins one. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val promptVersion: String? = null,
    /** Whether the sampling temperature was recorded with the run. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val temperatureRecorded: Boolean = false,
)

/** How much weight the host lets the model's output carry for one request. */
@Serializable
enum class ExecutiveModelUseRisk {
    EVIDENCE_EXTRACTION,
    QUANTITATIVE_ANALYSIS,
    BUSINESS_RECOMMENDATION,
    RESTRICTED_DECISION_SUPPORT,
}

/** What a claim may be described as; only facts and calculated results can support an action. */
@Serializable
enum class RecommendationClaimClassification {
    VERIFIED_FACT,
    USER_SUPPLIED_FACT,
    CALCULATED_RESULT,
    ESTIMATE,
    /**
     * Claims a caller puts in its own plan may only be assumptions. Model claims may use any
     * classification.
     */
    ASSUMPTION,
    HYPOTHESIS,
    RECOMMENDATION,
    UNKNOWN,
}

/**
 * Entries cross the HTTP contract by name, so renaming one breaks every client or record holding
 * the old name.
 */
@Serializable
enum class RecommendationEvidenceState { COMPLETE, PARTIAL, STALE, MISSING, CONTRADICTORY }

/**
 * Sent by name like the other contract enums. A rename changes the wire value.
 */
@Serializable
enum class RecommendationRetrievalStatus { RETRIEVED, DENIED }

/** The deterministic calculation families; the financial ones have one canonical formula each. */
@Serializable
enum class RecommendationCalculationKind {
    /**
     * `RecommendationCalculationDto` defaults to this kind, so a calculation that omits `kind` is
     * checked as a difference.
     */
    DIFFERENCE,
    PRODUCT,
    RATIO,
    PERCENTAGE,
    INPUT_SUBTOTAL,
    GROSS_MARGIN_PERCENT,
    NET_MONTHLY_BURN,
    RUNWAY_MONTHS,
    SCENARIO_RUNWAY_MONTHS,
}

@Serializable
enum class RecommendationAuthorityDomain {
    COMPANY, TECHNOLOGY, FINANCE, INTELLIGENCE, REVENUE, BRAND, GROWTH, COMMUNITY, SECURITY,
}

/** Ordered from proceeding to most cautious; collaboration reads a posture from this order. */
@Serializable
enum class RecommendationActionKind {
    /**
     * Collaboration reads a posture from this order, so a new kind must go in at its place of
     * caution. Reordering entries changes the posture read from every stored action.
     */
    COMPARE_OPTIONS,
    REVIEW_EVIDENCE,
    COLLECT_EVIDENCE,
    DEFER_DECISION,
    ESCALATE_DECISION,
}

/** The validator's verdict; only the two passing outcomes let advice reach a reader. */
@Serializable
enum class RecommendationValidationOutcome {
    PASS,
    PASS_WITH_DISCLOSED_LIMITATIONS,
    HOLD_MISSING_EVIDENCE,
    HOLD_INVALID_CALCULATION,
    HOLD_CURRENCY_CONFLICT,
    HOLD_CONTRADICTORY_EVIDENCE,
    HOLD_AUTHORITY_VIOLATION,
    REJECT_UNSUPPORTED_CLAIMS,
    REJECT_UNSAFE,
    ;

    /**
     * The passing outcomes are named rather than picked by position, so any outcome added later
     * blocks delivery until it is listed here.
     */
    val permitsDelivery: Boolean get() = this == PASS || this == PASS_WITH_DISCLOSED_LIMITATIONS
}

/**
 * A subject that already has a decision on record is acknowledged, never asked for again, so it
 * takes ACKNOWLEDGE rather than REQUEST.
 */
@Serializable
enum class FounderDecisionRequestKind { REQUEST, ACKNOWLEDGE, RECONSIDER }

@Serializable
enum class RecordedFounderDecisionStatus { ACTIVE, EXPIRED, SUPERSEDED, UNKNOWN }

/** One retrieved source record the host holds; the model may only cite it by id. */
@Serializable
data class RecommendationEvidenceDto(
    val id: String,
    val tenantId: String,
    val companyId: String,
    val source: String,
    val sourceVersion: String,
    val retrievedAt: Instant,
    val classification: RecommendationClaimClassification,
    val state: RecommendationEvidenceState,
    val retrievalStatus: RecommendationRetrievalStatus,
    val statement: String,
    val subject: String,
    val value: String? = null,
    val unit: String? = null,
    val currency: String? = null,
    /** After this instant the source no longer speaks for the present; null when it does not expire. */
    val validUntil: Instant? = null,
    /** Where in the source the value was read and for which reporting month; null when not known. */
    val sourceLineage: RecommendationSourceLineageDto? = null,
    /** Ids of sources this one explicitly contradicts; the link holds in both directions. */
    val contradictedIds: List<String> = emptyList(),
    /** Sources that share a reconciliation group are explicitly linked and never told apart by month. */
    val reconciliationGroup: String? = null,
) {
    /** Display names the rich-output lineage uses for `source` and `retrievedAt`. */
    val sourceType: String get() = source
    /**
     * Both are getters with no backing field, so kotlinx.serialization writes neither. They add no
     * keys to the JSON.
     */
    val sourceTimestamp: Instant get() = retrievedAt
}

/**
 * Where a source value came from: the content and locator it was read from, the reporting month
 * (`YYYY-MM`) it describes and its line. Two observations of one subject in different known months
 * are not a contradiction; a period that is missing or not a plain month never separates them.
 */
@Serializable
data class RecommendationSourceLineageDto(
    val contentReference: String? = null,
    val sourceReference: String? = null,
    val reportingPeriod: String? = null,
    val lineNumber: Int? = null,
    @SerialName("contractVersion") val schemaVersion: String = SCHEMA_VERSION,
    /** Null is the one basis months are compared on; any other basis is not comparable. */
    val measurementBasis: String? = null,
    /** Where in the source system the record sits (a company fact's source), when known. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sourceLocator: String? = null,
) {
    companion object {
        const val SCHEMA_VERSION = "executive-source-lineage-v1"
    }
}

/** One statement of the model's answer, with what it may be described as. */
@Serializable
data class RecommendationClaimDto(
    val id: String,
    val classification: RecommendationClaimClassification,
    val text: String,
    val evidenceIds: List<String> = emptyList(),
    val calculationId: String? = null,
    val decisionCritical: Boolean = true,
    /** Host-side note that the claim rests on web research; not part of the model-facing contract. */
    @Transient val usesWebResearchData: Boolean = false,
)

/**
 * `evidenceId` is required even when `value` is null, so every input names the source it was read
 * from.
 */
@Serializable
data class RecommendationCalculationInputDto(
    val name: String,
    val value: String?,
    val unit: String?,
    val currency: String?,
    val evidenceId: String,
)

/** A declared exchange rate; the host only uses it when rate evidence with the same id backs it. */
@Serializable
data class RecommendationFxRateDto(
    val from: String,
    val to: String,
    val rate: String,
    val evidenceId: String,
)

/** A calculation the model proposes; the host recomputes it and never trusts `statedResult`. */
@Serializable
data class RecommendationCalculationDto(
    val id: String,
    val inputs: List<RecommendationCalculationInputDto>,
    val formula: String,
    val statedResult: String? = null,
    val resultUnit: String? = null,
    val resultCurrency: String? = null,
    val scale: Int = 2,
    val fxRates: List<RecommendationFxRateDto> = emptyList(),
    val kind: RecommendationCalculationKind = RecommendationCalculationKind.DIFFERENCE,
)

/** Two or more sources that disagree about one subject, each with its own position. */
@Serializable
data class RecommendationConflictDto(
    val subject: String,
    val evidenceIds: List<String>,
    val resolutionNeeded: String,
    val sourcePositions: Map<String, String> = emptyMap(),
)

@Serializable
data class RecommendationActionDto(
    val owner: String,
    val domain: RecommendationAuthorityDomain,
    val kind: RecommendationActionKind,
    val approver: String? = null,
    val restricted: Boolean = false,
    val delegatedAuthorityEvidenceId: String? = null,
)

/**
 * `kind` has no default, so an answer that leaves it out fails to decode instead of being read as
 * any one kind.
 */
@Serializable
data class FounderDecisionRequestDto(
    val subject: String,
    val recordedDecisionId: String? = null,
    val kind: FounderDecisionRequestKind,
    val conflictEvidenceIds: List<String> = emptyList(),
)

/** A founder decision already on record; it is acknowledged, never asked for again. */
@Serializable
data class RecordedFounderDecisionDto(
    val id: String,
    val tenantId: String,
    val companyId: String,
    val subject: String,
    val evidenceId: String,
    val status: RecordedFounderDecisionStatus,
    val decision: String,
    /** From this instant on the decision no longer applies (exclusive); null when it does not expire. */
    val validUntil: Instant? = null,
    val supersededBy: String? = null,
    /** From this instant the decision applies (inclusive); omitted for records that never had one. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val validFrom: Instant? = null,
)

/** A specialist's validated output as the lead carries it, dissent included. */
@Serializable
data class RecommendationContributionDto(
    val executiveId: String,
    val sourceOutputSha256: String,
    val summary: String,
    val dissent: String?,
    val workItemId: String,
    val outcome: RecommendationValidationOutcome?,
)

/** The structured answer the model must return (contract `executive-recommendation-v2`). */
@Serializable
data class ExecutiveRecommendationDto(
    val contractVersion: String = "executive-recommendation-v2",
    val claims: List<RecommendationClaimDto>,
    val calculations: List<RecommendationCalculationDto> = emptyList(),
    val conflicts: List<RecommendationConflictDto> = emptyList(),
    val recommendation: String? = null,
    val action: RecommendationActionDto? = null,
    val supportingClaimIds: List<String> = emptyList(),
    val assumptionClaimIds: List<String> = emptyList(),
    val alternativeClaimIds: List<String> = emptyList(),
    val cashEffectCalculationId: String? = null,
    val risks: List<String> = emptyList(),
    val confidence: Int? = null,
    val nextAction: RecommendationActionDto? = null,
    val decisionChangingClaimIds: List<String> = emptyList(),
    val successMetricClaimIds: List<String> = emptyList(),
    val founderDecisionRequests: List<FounderDecisionRequestDto> = emptyList(),
    val contributions: List<RecommendationContributionDto> = emptyList(),
    /** The model's own prose; kept for audit, never part of the contract or rendered. */
    @Transient val rawOutput: String? = null,
)

/** A calculation as the host checked it; `deterministicResult` is null unless it was accepted. */
@Serializable
data class RecommendationCalculationResultDto(
    val calculationId: String,
    val inputs: List<RecommendationCalculationInputDto>,
    val formula: String,
    val statedResult: String?,
    val deterministicResult: String?,
    val resultUnit: String?,
    val resultCurrency: String?,
    val kind: RecommendationCalculationKind,
    val originalAmountsByCurrency: Map<String, String> = emptyMap(),
    val convertedInputs: Map<String, String> = emptyMap(),
    val conversionCurrency: String? = null,
)

/** One reason the validator did not accept part of an answer; `claimId` names a claim or calculation. */
@Serializable
data class RecommendationIssueDto(
    val code: String,
    val claimId: String?,
    val correctiveAction: String,
)

/** The validator's receipt: what was accepted, why anything was not, and the public text. */
@Serializable
data class ExecutiveRecommendationValidationDto(
    val executiveId: String,
    val tenantId: String,
    val companyId: String,
    val model: ExecutiveModelIdentity,
    val modelUseRisk: ExecutiveModelUseRisk,
    val outcome: RecommendationValidationOutcome,
    val sourceOutputSha256: String,
    val validatedAt: Instant,
    val claims: List<RecommendationClaimDto> = emptyList(),
    val evidence: List<RecommendationEvidenceDto> = emptyList(),
    val calculations: List<RecommendationCalculationResultDto> = emptyList(),
    val contributions: List<RecommendationContributionDto> = emptyList(),
    val recommendation: String? = null,
    val action: RecommendationActionDto? = null,
    val nextAction: RecommendationActionDto? = null,
    val confidence: Int? = null,
    val supportingClaimIds: List<String> = emptyList(),
    val assumptionClaimIds: List<String> = emptyList(),
    val alternativeClaimIds: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val decisionChangingClaimIds: List<String> = emptyList(),
    val issues: List<RecommendationIssueDto> = emptyList(),
    val conflicts: List<RecommendationConflictDto> = emptyList(),
    val publicText: String = "",
) {
    // A getter with no backing field, so it is not serialized. A receiver has to derive it from
    // `outcome`, while `ExecutiveRecommendationResultDto` sends its own `permitsDelivery` field.
    val permitsDelivery: Boolean get() = outcome.permitsDelivery
}
