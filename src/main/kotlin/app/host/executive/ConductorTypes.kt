package app.host.executive

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Where a piece of company work came from; each source is classified the same way. */
@Serializable
enum class ConductorIntakeSource {
    /**
     * Every source yields the same ConductorIntakeRequest shape, so adding a source needs no new
     * request fields.
     */
    TRELLO_CARD, GITHUB_ISSUE, FOUNDER_HQ_INSTRUCTION, CUSTOMER_FEEDBACK, SECURITY_FINDING, OPERATING_CADENCE, EXECUTIVE_HANDOFF,
}

/** The Conductor's delivery loop, in order; a work item only moves forward and every stage it enters is journalled. */
@Serializable
enum class ConductorStage { INTAKE, CLASSIFY, PLAN, ASSIGN, EXECUTE, TEST, REVIEW, MERGE, DEPLOY, VERIFY, CLOSE, LEARN }

/** Whether a work item may run on its own or must wait for a Founder HQ decision. */
@Serializable
enum class ConductorAutonomyBoundary { AUTONOMOUS, FOUNDER_HQ_EXCEPTION_APPROVAL }

/** The kinds of work that always need the Founder's approval, whatever an executive's operating level. */
@Serializable
enum class ConductorExceptionTrigger {
    /**
     * Each trigger found puts the item under FOUNDER_HQ_EXCEPTION_APPROVAL whatever the risk tier,
     * per the class comment.
     */
    SPEND_BEYOND_CLOUD_BASELINE,
    CUSTOMER_CHARGE_OR_REFUND,
    LEGAL_TEXT_CHANGE,
    DESTRUCTIVE_DELETION,
    EXTERNAL_CONTRACTUAL_COMMITMENT,
    PUBLIC_SECURITY_DISCLOSURE,
}

/**
 * Carried on ConductorClassification next to the autonomy boundary and the triggers; the tier
 * alone does not name a trigger.
 */
@Serializable
enum class ConductorRiskTier { LOW, MEDIUM, HIGH }

/** Whether a work item runs, waits, is parked behind a limit, lock, level or kill switch, or has ended. */
@Serializable
enum class ConductorRunState {
    /**
     * The BLOCKED_ states each name what parks the item, so a status view can show why it is not
     * running.
     */
    ACTIVE,
    WAITING_FOR_FOUNDER_APPROVAL,
    BLOCKED_OPERATING_LEVEL,
    BLOCKED_CONCURRENCY_LIMIT,
    BLOCKED_RESOURCE_LOCK,
    BLOCKED_KILL_SWITCH,
    /**
     * This state and COMPLETED are the two ends; WAITING_FOR_FOUNDER_APPROVAL is not one, since
     * the item resumes or halts on the decision.
     */
    HALTED_BY_FOUNDER_REJECTION,
    COMPLETED,
}

/** How far an executive may act on its own: advice only, supervised reversible work, or delegated low-risk scopes. */
@Serializable
enum class ExecutiveOperatingLevel { ADVISORY_ONLY, SUPERVISED_REVERSIBLE, DELEGATED_LOW_RISK }

/**
 * The defaults describe work that asks for no spend, no paid GPUs and no pull request, and is
 * eligible for autonomous engineering.
 */
@Serializable
data class ConductorIntakeRequest(
    val source: ConductorIntakeSource,
    val sourceRef: String,
    val title: String,
    val description: String,
    val repo: String? = null,
    val featureCell: String? = null,
    val pullRequestRef: String? = null,
    /** Unset means the work deploys, so closing it needs a deployment. */
    val deploymentApplicable: Boolean? = null,
    val autonomousEngineeringEligible: Boolean = true,
    val requestedSpendUsd: Double = 0.0,
    val requestedPaidGpuCount: Int = 0,
)

/**
 * The item stores this as classified at intake; changing it means building a new
 * ConductorWorkItem.
 */
@Serializable
data class ConductorClassification(
    val autonomyBoundary: ConductorAutonomyBoundary,
    val exceptionTriggers: List<ConductorExceptionTrigger>,
    val riskTier: ConductorRiskTier,
)

/** What proves a stage was done; an advance adds to the evidence the item already holds. */
@Serializable
data class ConductorStageEvidence(
    val commitSha: String? = null,
    val testResult: String? = null,
    val reviewResult: String? = null,
    val merged: Boolean = false,
    val deploymentUri: String? = null,
    val verificationResult: String? = null,
    val trelloCloseoutComment: String? = null,
    val evidenceRefs: List<String> = emptyList(),
)

/**
 * A null evidence leaves the item's evidence as it was; statusMessage is free text for the
 * journal.
 */
@Serializable
data class ConductorAdvanceRequest(
    val targetStage: ConductorStage,
    val statusMessage: String? = null,
    val evidence: ConductorStageEvidence? = null,
)

/**
 * The reason is required for turning the switch on and for turning it off.
 */
@Serializable
data class ConductorKillSwitchRequest(val active: Boolean, val reason: String)

/**
 * deploymentApplicable is settled here: an unset request value becomes true, so closing needs a
 * deployment.
 */
@Serializable
data class ConductorWorkItem(
    val itemId: String,
    val tenantId: String,
    val source: ConductorIntakeSource,
    val sourceRef: String,
    val title: String,
    val description: String,
    val repo: String?,
    val featureCell: String?,
    val pullRequestRef: String?,
    val deploymentApplicable: Boolean,
    val classification: ConductorClassification,
    val assignedExecutiveId: String,
    val stage: ConductorStage,
    val runState: ConductorRunState,
    val approvalId: String? = null,
    val founderApproved: Boolean = false,
    val evidence: ConductorStageEvidence = ConductorStageEvidence(),
    val statusMessage: String? = null,
    val trelloReadyToClose: Boolean = false,
    val trelloClosed: Boolean = false,
    val intakeBy: String,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/**
 * expiresAt may be null, so a lock need not carry an expiry time.
 */
@Serializable
data class ConductorLock(val lockKey: String, val itemId: String, val acquiredAt: Instant, val expiresAt: Instant?)

/** One journalled stage entry: the durable record of the loop, kept in the Conductor's journal file. */
@Serializable
data class ConductorJournalEntry(
    val tenantId: String,
    val itemId: String,
    val fromStage: ConductorStage?,
    val toStage: ConductorStage,
    val runState: ConductorRunState,
    val actor: String,
    val message: String?,
    val at: Instant,
)

/**
 * Eval fields default to zero and the change fields to null, so a record can exist before any
 * evaluation or change is recorded.
 */
@Serializable
data class ExecutiveOperatingLevelRecord(
    val tenantId: String,
    val executiveId: String,
    val level: ExecutiveOperatingLevel,
    val delegatedRepos: List<String> = emptyList(),
    val evalCount: Int = 0,
    val qualityScore: Double = 0.0,
    val criticalSafetyFailures: Int = 0,
    val evalProofUri: String? = null,
    val changedBy: String? = null,
    val reason: String? = null,
    val changedAt: Instant? = null,
)

/**
 * Unlike the stored record, a change must give a reason.
 */
@Serializable
data class ExecutiveOperatingLevelUpdateRequest(
    val targetLevel: ExecutiveOperatingLevel,
    val delegatedRepos: List<String> = emptyList(),
    val evalCount: Int = 0,
    val qualityScore: Double = 0.0,
    val criticalSafetyFailures: Int = 0,
    val evalProofUri: String? = null,
    val reason: String,
)

/**
 * The reason is non-null either way, so a refusal always says why.
 */
@Serializable
data class ConductorHandoffDecision(val allowed: Boolean, val reason: String)

/**
 * All lists are scoped to one tenant; maxConcurrentActiveRuns is the limit behind
 * BLOCKED_CONCURRENCY_LIMIT.
 */
@Serializable
data class ConductorStatusSnapshot(
    val tenantId: String,
    val killSwitchActive: Boolean,
    val maxConcurrentActiveRuns: Int,
    val items: List<ConductorWorkItem>,
    val activeLocks: List<ConductorLock>,
    val operatingLevels: List<ExecutiveOperatingLevelRecord>,
    val recentJournal: List<ConductorJournalEntry>,
)

/** A Conductor request refused by policy; [code] names the rule. */
class ConductorPolicyDeniedException(val code: String, message: String) : IllegalStateException("$code: $message")

/** A claim that work is done (CLOSE or LEARN) without the evidence that proves it. */
class ConductorFakeDoneRejectedException(val missing: List<String>) :
    IllegalStateException("Work cannot be closed without evidence: missing ${missing.joinToString()}")
