package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Each enum below is written and read by its constant name. Renaming a constant makes records
 * already stored under the old name fail to decode. Adding or reordering constants leaves the
 * stored form unchanged.
 */
@Serializable enum class CompanyScope { OPERATIONAL, STRATEGIC }
/**
 * Constants run from least to most urgent, so compareTo and sorting follow that order: CRITICAL >
 * HIGH > MEDIUM > LOW. Inserting a constant shifts the ordinals after it.
 */
@Serializable enum class CompanyPriority { LOW, MEDIUM, HIGH, CRITICAL }
@Serializable enum class CompanyBudgetClass { NO_COST, LOW_COST, BUDGETED }
@Serializable enum class CompanyRiskClass { LOW, MEDIUM, HIGH }
@Serializable enum class CompanyPrivacyClassification { COMPANY_SHARED, EXECUTIVE_PRIVATE }
@Serializable enum class CompanyObjectiveLifecycle { PROPOSED, ACTIVE, COMPLETED, CANCELLED }
@Serializable enum class AssignmentStatus { ASSIGNED, COMPLETED }
@Serializable enum class CoordinationDependencyType { BLOCKING, INFORMATIONAL, APPROVAL_REQUIRED }
@Serializable enum class DependencyStatus { OPEN, SATISFIED }
@Serializable enum class HandoffStatus { PROPOSED, ACCEPTED, REFUSED }
@Serializable enum class ApprovalStatus { PENDING, APPROVED, REJECTED }
@Serializable enum class ConflictStatus { OPEN, ESCALATED, RESOLVED }
@Serializable enum class EscalationStatus { PENDING, DECIDED }
@Serializable enum class CompanyDecisionType { OPERATIONAL, STRATEGIC }
/**
 * PENDING is ExecutiveDecision's default outcome, so a decision built without one is undecided,
 * not rejected.
 */
@Serializable enum class CompanyDecisionOutcome { PENDING, APPROVED, REJECTED }
@Serializable enum class CycleType { DAILY_STATE, WEEKLY_OPERATING, MONTHLY_PERFORMANCE }
@Serializable enum class CycleStatus { OPEN, CLOSED }
/**
 * This has the same low-to-high order as CompanyPriority, with EXISTENTIAL above CRITICAL. The two
 * are separate types, so a priority and a severity never compare directly.
 */
@Serializable enum class CompanyRiskSeverity { LOW, MEDIUM, HIGH, CRITICAL, EXISTENTIAL }
@Serializable enum class CompanyRiskStatus { IDENTIFIED, MITIGATING, CLOSED }

/**
 * A company-level objective: the lead executive and the ones coordinating with it (together the
 * executives of its [requiredDomains]), what done and stop mean, and its priority, budget, risk and privacy class.
 * [idempotencyKey] makes a retried proposal store nothing twice.
 */
@Serializable
data class CompanyObjective(
    val objectiveId: String,
    val title: String,
    val description: String,
    val scope: CompanyScope,
    val proposedBy: String,
    val requiredDomains: Set<String>,
    val leadExecutive: String,
    val coordinatingExecutives: Set<String>,
    val companyMemoryScope: List<String> = emptyList(),
    val successCriteria: List<String>,
    val stopConditions: List<String>,
    val forbiddenActions: List<String> = emptyList(),
    val priority: CompanyPriority,
    val budgetClass: CompanyBudgetClass,
    val riskClass: CompanyRiskClass,
    val privacyClassification: CompanyPrivacyClassification,
    val lifecycleStage: CompanyObjectiveLifecycle,
    val idempotencyKey: String,
    val correlationId: String,
    val createdAt: Instant = Clock.System.now(),
    /** The tenant whose company operating system created the objective; null for objectives proposed inside the executive team. */
    val tenantId: String? = null,
) {
    /** The operator who asked for the objective ([proposedBy]), as COLTER's intake reads it. */
    val requestedBy: String get() = proposedBy

    /** The trace the objective's work is correlated under ([correlationId]). */
    val traceId: String get() = correlationId
}

/** One executive's part of an objective, inside its own domain. */
@Serializable
data class ExecutiveAssignment(
    val assignmentId: String,
    val objectiveId: String,
    val executiveId: String,
    val domainScope: String,
    val deliverables: String,
    val status: AssignmentStatus = AssignmentStatus.ASSIGNED,
    val idempotencyKey: String,
)

/** [fromExecutiveId] waits on [toExecutiveId]; open until satisfied. */
@Serializable
data class ExecutiveDependency(
    val dependencyId: String,
    val objectiveId: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val description: String,
    val type: CoordinationDependencyType,
    val status: DependencyStatus = DependencyStatus.OPEN,
    val idempotencyKey: String,
) {
    /**
     * This runs on every construction, copy() included, so a dependency can never point from an
     * executive back to itself. A failing check throws IllegalArgumentException with the message
     * below.
     */
    init {
        // The ids are compared exactly, case included, so "axiom" and "AXIOM" count as two
        // different executives.
        require(fromExecutiveId != toExecutiveId) { "$fromExecutiveId cannot depend on itself" }
    }
}

/** Work or evidence at [artefactPath] passed from one executive to another, within [authorityBoundary]. */
@Serializable
data class ExecutiveHandoff(
    val handoffId: String,
    val objectiveId: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val artefactReference: String,
    val artefactPath: String,
    val authorityBoundary: String,
    val status: HandoffStatus = HandoffStatus.PROPOSED,
    val idempotencyKey: String,
) {
    /**
     * As with dependencies, copy() cannot turn a handoff into one from an executive to itself.
     * Construction throws IllegalArgumentException instead.
     */
    init {
        require(fromExecutiveId != toExecutiveId) { "$fromExecutiveId cannot hand off to itself" }
    }
}

/** An approval asked of another executive; asking oneself is refused when the request is made. */
@Serializable
data class CoordinationApproval(
    val approvalId: String,
    val objectiveId: String? = null,
    val requestedBy: String,
    val approverExecutiveId: String,
    val approvalType: String,
    val reason: String,
    val riskIfRejected: String,
    val status: ApprovalStatus = ApprovalStatus.PENDING,
    val idempotencyKey: String,
) {
    /**
     * This holds whether or not the approval belongs to an objective. A copy() that sets
     * approverExecutiveId to the requester throws as well.
     */
    init {
        require(requestedBy != approverExecutiveId) { "No self-approval: $requestedBy cannot approve its own request" }
    }
}

/** A recorded disagreement; one that crosses domains must be escalated to COLTER. */
@Serializable
data class ExecutiveConflict(
    val conflictId: String,
    val objectiveId: String?,
    val subject: String,
    val parties: List<String>,
    val positions: Map<String, String> = emptyMap(),
    val evidence: Map<String, List<String>> = emptyMap(),
    val autonomousResolutionPermitted: Boolean = false,
    val escalationRequired: Boolean = false,
    val escalatedTo: String? = null,
    val status: ConflictStatus = ConflictStatus.OPEN,
    val idempotencyKey: String,
)

/** A matter raised to COLTER; COLTER has nobody above it to escalate to. */
@Serializable
data class ExecutiveEscalation(
    val escalationId: String,
    val originExecutiveId: String,
    val reason: String,
    val priority: CompanyPriority,
    val requestedDecision: String,
    val objectiveId: String? = null,
    val supportingEvidenceRefs: List<String> = emptyList(),
    /** The conflict this escalation raises, if it raises one; escalating marks it ESCALATED. */
    val conflictId: String? = null,
    val status: EscalationStatus = EscalationStatus.PENDING,
    val idempotencyKey: String,
) {
    init {
        // Only the exact id "colter", lowercase as the roster spells it, is refused here. "COLTER"
        // and every other origin pass this check, whether canonical or not.
        require(originExecutiveId != "colter") { "COLTER cannot escalate to itself" }
    }
}

/** A company decision with the question, options, rationale, evidence and who must approve it. */
@Serializable
data class ExecutiveDecision(
    val decisionId: String,
    val objectiveId: String?,
    val decisionType: CompanyDecisionType,
    val question: String,
    val options: List<String>,
    val recommendation: String,
    val rationale: String,
    val contributingExecutives: List<String>,
    val evidenceRefs: List<String>,
    val confidence: Int,
    val requiredApprovals: List<String>,
    val decidedBy: String,
    val riskAcknowledged: List<String> = emptyList(),
    val assumptions: List<String> = emptyList(),
    val costImpact: List<String> = emptyList(),
    val riskImpact: List<String> = emptyList(),
    val outcome: CompanyDecisionOutcome = CompanyDecisionOutcome.PENDING,
    val idempotencyKey: String,
)

/** One operating cycle over [windowStart]..[windowEnd]. */
@Serializable
data class ExecutiveCycle(
    val cycleId: String,
    val cycleType: CycleType,
    val windowStart: Instant,
    val windowEnd: Instant,
    val status: CycleStatus = CycleStatus.OPEN,
    val idempotencyKey: String,
)

/** What one executive contributed to one cycle. */
@Serializable
data class ExecutiveCycleContribution(
    val contributionId: String,
    val cycleId: String,
    val executiveId: String,
    val contributionSummary: String,
)

/** An objective's rank in the company portfolio (1 is first) and its score. */
@Serializable
data class PortfolioPriority(
    val priorityId: String,
    val objectiveId: String,
    val rank: Int,
    val score: Int,
    val idempotencyKey: String,
)

/**
 * A risk at company level, drawn from executives' own risks (sourceExecutiveRiskRefs) across
 * affectedDomains. likelihood and impact are free text, and severity is the ranked measure. A new
 * risk is IDENTIFIED, neither escalated nor blocking.
 */
@Serializable
data class CompanyRisk(
    val riskId: String,
    val title: String,
    val description: String,
    val affectedDomains: List<String>,
    val sourceExecutiveRiskRefs: List<String> = emptyList(),
    val likelihood: String,
    val impact: String,
    val severity: CompanyRiskSeverity,
    val mitigation: String,
    val owner: String,
    val escalationRequired: Boolean = false,
    /** The risk blocks the company's progress until mitigated. */
    val blocking: Boolean = false,
    val status: CompanyRiskStatus = CompanyRiskStatus.IDENTIFIED,
    val idempotencyKey: String,
)

/**
 * A metric the company tracks and who owns it. aggregation and unit are free text, not checked
 * against any fixed set.
 */
@Serializable
data class CompanyMetric(
    val metricId: String,
    val name: String,
    val description: String,
    val aggregation: String,
    val unit: String,
    val owner: String,
    val idempotencyKey: String,
)

/** A snapshot of the company at [capturedAt]: counts and each executive's status. */
@Serializable
data class CompanyOperatingState(
    val stateId: String,
    val activeObjectives: Int,
    val openConflicts: Int,
    val pendingEscalations: Int,
    val activeRisks: Int,
    val executiveStates: Map<String, String>,
    val capturedAt: Instant,
)

/**
 * The outcome of the coordination startup gates A to G. Coordination is ready only when every
 * gate passed; [gateEvidence] says what each gate saw and [blockers] what stopped it.
 * [currentPrompt] and [nextPermittedPrompt] are the canonical ledger's, as the gates read it.
 */
@Serializable
data class CoordinationGateResult(
    val gateAPassed: Boolean,
    val gateBPassed: Boolean,
    val gateCPassed: Boolean,
    val gateDPassed: Boolean,
    val gateEPassed: Boolean,
    val gateFPassed: Boolean,
    val gateGPassed: Boolean,
    val readyToCoordinate: Boolean,
    val currentPrompt: String?,
    val nextPermittedPrompt: String?,
    val registeredExecutives: List<String>,
    val gateEvidence: List<String>,
    val blockers: List<String>,
)
