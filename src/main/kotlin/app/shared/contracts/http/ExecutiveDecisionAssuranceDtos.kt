/*
 * Serializable shapes of an executive decision record and the human review bound to it.
 * ExecutiveDecisionAssuranceRecordDto holds a list of DecisionAssuranceSectionDto, each with
 * items, gaps and lineage. Beside them it keeps a HumanReviewGateDto, a readiness value and the
 * completeSections and applicableSections counts. RecordedHumanReviewDto names the
 * sourceOutputSha256 it reviewed, and the record carries a field of the same name.
 * ExecutiveDecisionAssuranceSupplementDto adds trade-offs, implications and follow-ups, each
 * citing claim ids, under a default contract version string. Nothing in these types builds, counts
 * or checks their values.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The eight parts of a decision record, in the order a reader meets them. */
@Serializable
enum class DecisionAssuranceSection {
    DECISION_OR_QUESTION,
    VERIFIED_SUPPORTING_EVIDENCE,
    ALTERNATIVES_AND_TRADE_OFFS,
    RISKS_UNCERTAINTY_AND_MISSING_INFORMATION,
    RECOMMENDED_ACTION_AND_RATIONALE,
    COMMERCIAL_AND_FINANCIAL_IMPLICATIONS,
    REQUIRED_APPROVALS_AND_AUTHORITY,
    EXPECTED_OUTCOMES_AND_FOLLOW_UP,
}

/**
 * How complete one section is. NOT_APPLICABLE_DECLARED is a value apart from MISSING, so a
 * declared exclusion is not read as an empty section.
 */
@Serializable
enum class DecisionAssuranceSectionStatus { COMPLETE, PARTIAL, MISSING, NOT_APPLICABLE_DECLARED }

/** How an item may be described: proven by the host, computed, or only reported by the model. */
@Serializable
enum class DecisionAssuranceEpistemicStatus {
    /**
     * Nine values, each serialized by name, so every reader must know all of them.
     */
    VERIFIED_FACT, CALCULATION, SIMULATION, HYPOTHESIS, ASSUMPTION, UNKNOWN, RECOMMENDATION, MODEL_REPORTED, HOST_DERIVED,
}

/**
 * The record's overall standing, held as one value next to the gate's own state.
 */
@Serializable
enum class DecisionAssuranceReadiness {
    NO_HUMAN_REVIEW_REQUIRED,
    AWAITING_HUMAN_REVIEW,
    REVIEW_SATISFIED,
    BLOCKED_BY_HUMAN_REVIEW,
    DELIVERABLE_INCOMPLETE,
    HELD,
    REJECTED,
}

/**
 * The state carried in HumanReviewGateDto. Seven values, of which only NOT_REQUIRED and SATISFIED
 * name a gate with nothing left open.
 */
@Serializable
enum class HumanReviewGateState {
    NOT_REQUIRED, REQUIRED_PENDING, SATISFIED, REJECTED, CHANGES_REQUESTED, STALE_FOR_THIS_OUTPUT, INVALID_REVIEWER,
}

/**
 * A recorded reviewer's verdict; its three names also occur in HumanReviewGateState.
 */
@Serializable
enum class HumanReviewDecision { APPROVED, CHANGES_REQUESTED, REJECTED }

/**
 * One line of a section. Its claim, evidence and calculation links are all optional, so an item
 * can stand with no link at all.
 */
@Serializable
data class DecisionAssuranceItemDto(
    val label: String,
    val text: String,
    val status: DecisionAssuranceEpistemicStatus,
    val claimId: String? = null,
    val evidenceIds: List<String> = emptyList(),
    val calculationId: String? = null,
)

/**
 * A retrieved source, keyed by evidence id, with the version and time it was read at.
 */
@Serializable
data class DecisionAssuranceSourceDto(
    val evidenceId: String,
    val sourceType: String,
    val sourceVersion: String,
    val sourceTimestamp: Instant,
)

/** Which validated claims, calculations and retrieved sources a section rests on. */
@Serializable
data class DecisionAssuranceLineageDto(
    val claimIds: List<String> = emptyList(),
    val evidenceIds: List<String> = emptyList(),
    val calculationIds: List<String> = emptyList(),
    val sources: List<DecisionAssuranceSourceDto> = emptyList(),
)

/**
 * Lineage defaults to an empty DecisionAssuranceLineageDto, so a section built without one has
 * empty claim, evidence, calculation and source lists.
 */
@Serializable
data class DecisionAssuranceSectionDto(
    val section: DecisionAssuranceSection,
    val status: DecisionAssuranceSectionStatus,
    val items: List<DecisionAssuranceItemDto>,
    val gaps: List<String>,
    val lineage: DecisionAssuranceLineageDto = DecisionAssuranceLineageDto(),
)

/**
 * requiredReviewerRole and decidingReviewId are nullable, so a gate can have no role and no
 * deciding review. Reasons lists why it stands as it does.
 */
@Serializable
data class HumanReviewGateDto(
    val state: HumanReviewGateState,
    val requiredReviewerRole: String?,
    val decidingReviewId: String?,
    val reasons: List<String>,
)

/** A human review as recorded by the host, bound to one output hash. */
@Serializable
data class RecordedHumanReviewDto(
    val reviewId: String,
    val tenantId: String,
    val companyId: String,
    val reviewer: String,
    val role: String,
    val decision: HumanReviewDecision,
    val sourceOutputSha256: String,
    val reviewedAt: Instant,
)

/**
 * ClaimIds has no default, so every trade-off must be given one, even if it is empty.
 */
@Serializable
data class DecisionTradeOffDto(val option: String, val benefit: String, val cost: String, val claimIds: List<String>)

/**
 * Both id lists default to empty, so an implication may cite no claim and no calculation.
 */
@Serializable
data class DecisionImplicationDto(
    val text: String,
    val claimIds: List<String> = emptyList(),
    val calculationIds: List<String> = emptyList(),
)

/**
 * Each follow-up cites exactly one claim and needs both a target and a due instant.
 */
@Serializable
data class DecisionFollowUpDto(val claimId: String, val target: String, val due: Instant)

/** Narrative the model adds for the record; each entry must resolve to validated claims. */
@Serializable
data class ExecutiveDecisionAssuranceSupplementDto(
    val contractVersion: String = "executive-decision-assurance-v1",
    val tradeOffs: List<DecisionTradeOffDto> = emptyList(),
    val implications: List<DecisionImplicationDto> = emptyList(),
    val followUps: List<DecisionFollowUpDto> = emptyList(),
    val notApplicableReason: String? = null,
)

/** The decision record built from a validation receipt; `recordSha256` covers everything else. */
@Serializable
data class ExecutiveDecisionAssuranceRecordDto(
    val contractVersion: String,
    val objectiveId: String?,
    val decisionQuestion: String?,
    val executiveId: String,
    val tenantId: String,
    val companyId: String,
    val sourceOutputSha256: String,
    val validationOutcome: RecommendationValidationOutcome,
    val receiptIssueCodes: List<String>,
    val consequential: Boolean,
    val consequentialReasons: List<String>,
    val humanReviewGate: HumanReviewGateDto,
    val readiness: DecisionAssuranceReadiness,
    val sections: List<DecisionAssuranceSectionDto>,
    val completeSections: Int,
    val applicableSections: Int,
    val integrityIssues: List<String>,
    val recordedAt: Instant,
    val recordSha256: String,
)
