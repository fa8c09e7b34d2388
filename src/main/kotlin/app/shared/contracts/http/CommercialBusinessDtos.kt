package app.shared.contracts.http

import app.shared.domain.BenchmarkDimension
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.ComparatorCategory
import app.shared.domain.ComparatorIdentity
import app.shared.domain.DimensionAssessment
import app.shared.domain.HumanInterventionKind
import app.shared.domain.ReinvestmentDecision
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiValueCategory
import app.shared.domain.ValueClassification
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/*
 * The bodies of the operating company's commercial record routes (`/api/commercial/customers`,
 * `/api/commercial/tenants/...`). Who acted is always the signed-in staff member, never a field;
 * no body carries payment evidence: a payment is verified from the payment provider's answer only.
 */

@Serializable
data class CreateCommercialCustomerRequest(val legalName: String)

/**
 * [environment] is a plain string; this body fixes no set of values for it.
 */
@Serializable
data class CreateCommercialTenantRequest(val environment: String)

/** One step of an Executive's ("reality") provisioning in the tenant. */
@Serializable
data class AdvanceProvisioningRequest(val reality: String, val to: CommercialProvisioningState, val reason: String)

/** A subscription or an entitlement: one Executive on one plan. */
@Serializable
data class CommercialExecutivePlanRequest(val executiveId: String, val plan: String)

/**
 * [confidence] is an Int with no range fixed here. Without [followUpAfter], an outcome follow-up
 * opened with no dueAt falls back to now.
 */
@Serializable
data class RecordCommercialDecisionRequest(
    val instanceId: String,
    val context: String,
    val decision: String,
    val action: String,
    val expectedOutcome: String,
    val reasoningSummary: String,
    val confidence: Int,
    val alternatives: List<String> = emptyList(),
    val riskAssessment: List<String> = emptyList(),
    val evidenceRefs: List<String> = emptyList(),
    val followUpAfter: Instant? = null,
)

/** Without [dueAt] the follow-up is due at the decision's own follow-up date, else now. */
@Serializable
data class OpenOutcomeFollowUpRequest(val expectedOutcome: String, val dueAt: Instant? = null)

/**
 * [amount] is a Double in [currency]. The body fixes no sign, rounding or conversion.
 */
@Serializable
data class RecordRoiCostRequest(
    val category: RoiCostCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val evidenceRef: String? = null,
)

/**
 * [classification] grades the value claimed. The observation and attribution evidence are separate
 * references, and either may be absent.
 */
@Serializable
data class RecordRoiValueRequest(
    val category: RoiValueCategory,
    val amount: Double,
    val currency: String,
    val description: String,
    val classification: ValueClassification,
    val observationEvidenceRef: String? = null,
    val attributionEvidenceRef: String? = null,
)

/**
 * Opens an experiment for one Executive in [reality] at [listPrice] in [currency], optionally for
 * one [segment].
 */
@Serializable
data class OpenPricingExperimentRequest(
    val reality: String,
    val executiveId: String,
    val listPrice: Double,
    val currency: String,
    val segment: String? = null,
)

/**
 * [discount] defaults to 0.0 with no reason. [hoursToAnswer] may be unknown.
 */
@Serializable
data class RecordQuoteOutcomeRequest(
    val quotedPrice: Double,
    val accepted: Boolean,
    val discount: Double = 0.0,
    val discountReason: String? = null,
    val objection: String? = null,
    val hoursToAnswer: Int? = null,
)

/** An infrastructure spend proposed for revenue to pay: the limitation seen and the capability it protects. */
@Serializable
data class ProposeReinvestmentRequest(
    val resource: String,
    val currentCost: String,
    val limitationObserved: String,
    val projectedCost: String,
    val capabilityProtected: String,
    val costPerConversionImpact: String? = null,
)

/** APPROVED or REJECTED; the decider is the signed-in staff member. */
@Serializable
data class DecideReinvestmentRequest(val decision: ReinvestmentDecision)

/**
 * Both figures are in US dollars. [evidenceRefs] has no default, so it must be sent, even empty.
 */
@Serializable
data class RecordCapitalMetricsRequest(
    val founderInfrastructureCapitalUsd: Double,
    val revenueFundedInfrastructureUsd: Double,
    val evidenceRefs: List<String>,
)

/**
 * Names the dimensions each case is scored on and the comparator categories the benchmark
 * compares.
 */
@Serializable
data class DefineBenchmarkRequest(
    val name: String,
    val description: String,
    val dimensions: List<BenchmarkDimension>,
    val comparatorCategories: List<ComparatorCategory>,
)

/**
 * A case for a benchmark: its title and the input it poses.
 */
@Serializable
data class AddBenchmarkCaseRequest(val title: String, val input: String)

/**
 * [caseIds] picks which cases the run covers.
 */
@Serializable
data class StartBenchmarkRunRequest(val caseIds: List<String>)

/** One comparator's answer to one case, scored; the reviewer is the signed-in staff member. */
@Serializable
data class RecordBenchmarkAssessmentRequest(
    val caseId: String,
    val comparator: ComparatorIdentity,
    val dimensions: List<DimensionAssessment>,
)

/** The comparators whose assessments must all be in before the run completes. */
@Serializable
data class CompleteBenchmarkRunRequest(val comparators: List<ComparatorIdentity>)

/**
 * [minutes] counts whole minutes. [hiddenRescue] is false unless sent as true.
 */
@Serializable
data class RecordHumanInterventionRequest(
    val kind: HumanInterventionKind,
    val description: String,
    val minutes: Int,
    val hiddenRescue: Boolean = false,
)

/**
 * One action taken without a human, and whether it succeeded.
 */
@Serializable
data class RecordAutonomousActionRequest(val succeeded: Boolean, val description: String)

/** The role the signed-in reviewer promotes in (`HUMAN_INDEPENDENT` or `EXTERNAL_EVALUATOR`). */
@Serializable
data class PromoteEvolutionRequest(val operatorRole: String)
