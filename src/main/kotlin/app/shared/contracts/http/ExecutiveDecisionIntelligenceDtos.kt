package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The financial methods the host computes itself before a model is asked anything. */
@Serializable
enum class ExecutiveFinancialMethod { INPUT_SUBTOTAL, NET_MONTHLY_BURN, PERCENT_CHANGE }

/**
 * One calculation a plan asks for: `userDescription` also names the calculation (a claim cites it
 * by that id) and `inputBindings` maps each input slot to the id of the source that fills it.
 */
@Serializable
data class ExecutiveFinancialMethodRequestDto(
    val userDescription: String,
    val method: ExecutiveFinancialMethod,
    val inputBindings: Map<String, String>,
)

/**
 * A planned calculation as the host ran it: the calculation the model must copy (null when it
 * could not be built), its recomputed result, what it cannot say, and why anything was refused.
 */
@Serializable
data class ExecutiveFinancialMethodExecutionDto(
    val request: ExecutiveFinancialMethodRequestDto,
    val calculation: RecommendationCalculationDto?,
    val result: RecommendationCalculationResultDto?,
    val limitations: List<String> = emptyList(),
    val issues: List<RecommendationIssueDto> = emptyList(),
)

/**
 * What a caller asks the host to prepare for one work item before any model call: the exact scope
 * it expects, the decision domain, the sources to use, the calculations to run, its own claims
 * (assumptions only) and the unknowns it already knows of.
 */
@Serializable
data class ExecutiveDecisionPlanDto(
    val workItemId: String,
    val requestingExecutive: String,
    val expectedTenantId: String,
    val expectedCompanyId: String,
    val domain: RecommendationAuthorityDomain,
    val evidenceIds: List<String>,
    val calculations: List<ExecutiveFinancialMethodRequestDto> = emptyList(),
    val claims: List<RecommendationClaimDto> = emptyList(),
    val knownUnknowns: List<String> = emptyList(),
    val preparationVersion: String = PREPARATION_VERSION,
    val schemaVersion: String = SCHEMA_VERSION,
) {
    /** A plan for the work item [workItemId] itself, as the host's callers hold it. */
    constructor(
        workItemId: app.shared.domain.Id,
        requestingExecutive: String,
        expectedTenantId: String,
        expectedCompanyId: String,
        domain: RecommendationAuthorityDomain,
        evidenceIds: List<String>,
    ) : this(workItemId.value, requestingExecutive, expectedTenantId, expectedCompanyId, domain, evidenceIds)

    /**
     * Defaults of `preparationVersion` and `schemaVersion`. The `Id` constructor passes neither,
     * so every plan it builds carries these, along with no calculations, claims or known unknowns.
     */
    companion object {
        // Names the preparation rules a plan was made under. A preparation records its plan, so
        // raising this tells new preparations apart from older ones on record.
        const val PREPARATION_VERSION = "executive-decision-preparation-v1"
        // Versions the plan's shape only. It moves independently of the source-lineage and
        // recommendation contract versions.
        const val SCHEMA_VERSION = "executive-decision-plan-v1"
    }
}

/**
 * The host's record of a prepared decision: the plan, the sources it rests on, the conflicts it
 * found and the calculations it computed. `preparationHash` covers the record serialized with an
 * empty hash, so any later edit shows; a model is only asked when `permitsGeneration` holds.
 */
@Serializable
data class ExecutiveDecisionPreparationDto(
    val workItemId: String,
    val executiveId: String,
    val tenantId: String?,
    val companyId: String,
    val question: String?,
    val plan: ExecutiveDecisionPlanDto,
    val evidence: List<RecommendationEvidenceDto>,
    val calculations: List<ExecutiveFinancialMethodExecutionDto>,
    val conflicts: List<RecommendationConflictDto>,
    val issues: List<RecommendationIssueDto>,
    val permitsGeneration: Boolean,
    val preparedAt: Instant,
    val preparationHash: String = "",
    /** Every recorded founder decision the preparation saw, selected or not; a change to any makes it stale. */
    val founderDecisions: List<RecordedFounderDecisionDto> = emptyList(),
)

/** A model answer judged against its preparation: the validator's receipt with the host's additions, and the decision record. */
@Serializable
data class ExecutiveDecisionReviewDto(
    val validation: ExecutiveRecommendationValidationDto,
    val assurance: ExecutiveDecisionAssuranceRecordDto,
)

/**
 * A company fact a signed-in human puts on record for a tenant (their first tenant when
 * `tenantId` is left out). `source` names what the fact is about; facts from one source that
 * disagree are a conflict.
 */
@Serializable
data class CompanyFactRequestDto(
    val factId: String,
    val domain: app.shared.domain.FinanceDomain,
    val claim: String,
    val source: String,
    val amount: Long? = null,
    val currency: String? = null,
    val evidence: String = "",
    val classification: app.shared.domain.FactClassification = app.shared.domain.FactClassification.VERIFIED_FACT,
    val freshness: app.shared.domain.FactFreshness = app.shared.domain.FactFreshness.CURRENT,
    val decidedAt: Instant? = null,
    val tenantId: String? = null,
)

/**
 * A fact as a human states it, given its id by the host: what it is about (`subject`), who holds it
 * (`sourceSystem`, FOUNDER for a founder's decision, which is decided when recorded) and its evidence.
 */
@Serializable
data class RegisterCompanyFactRequestDto(
    val domain: app.shared.domain.FinanceDomain,
    val claim: String,
    val subject: String,
    val sourceSystem: String,
    val evidence: String,
    val classification: app.shared.domain.FactClassification = app.shared.domain.FactClassification.VERIFIED_FACT,
    val tenantId: String? = null,
)

/**
 * A change to a recorded fact and why: marked stale or contradicted (by `evidence`) with a `reason`
 * for the audit, or superseded by the recorded fact `replacementFactId`.
 */
@Serializable
data class CompanyFactChangeRequestDto(
    val reason: String = "",
    val evidence: List<String> = emptyList(),
    val replacementFactId: String? = null,
    val tenantId: String? = null,
)

/**
 * Asks one Executive for a recommendation on a work item. With `evidenceIds` the host first
 * prepares the decision from those facts (and runs `calculations`); with `answer` the given
 * model answer is validated, otherwise the host drafts an answer of the prepared facts and
 * results only, with no model judgment.
 */
@Serializable
data class ExecutiveRecommendationRequestDto(
    val workItemId: String,
    val executiveId: String,
    val question: String,
    val evidenceIds: List<String> = emptyList(),
    val calculations: List<ExecutiveFinancialMethodRequestDto> = emptyList(),
    val knownUnknowns: List<String> = emptyList(),
    val domain: RecommendationAuthorityDomain? = null,
    val answer: String? = null,
    val tenantId: String? = null,
)

/** What the host made of a recommendation request: the public receipt and, when prepared, the preparation. */
@Serializable
data class ExecutiveRecommendationResultDto(
    val workItemId: String,
    val executiveId: String,
    val tenantId: String,
    val outcome: RecommendationValidationOutcome?,
    val permitsDelivery: Boolean,
    val validation: ExecutiveRecommendationValidationDto?,
    val preparation: ExecutiveDecisionPreparationDto?,
)
