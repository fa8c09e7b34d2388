package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A prompt registration, transition or claim that the prompt library's rules refuse. */
class PromptAuthorityException(message: String) : IllegalStateException(message)

/** How far a prompt's text is authorised: drafts carry no authority, approved and authoritative ones name their approver. */
@Serializable
enum class PromptAuthorityStatus { DRAFT, APPROVED, AUTHORITATIVE, SUPERSEDED }

/**
 * Where the work a prompt asks for stands. The forward path is NOT_STARTED, DISCOVERY_IN_PROGRESS,
 * READY, IN_PROGRESS, IMPLEMENTED, TEST_PROVEN, RUNTIME_PROVEN, COMPLETED; SUPERSEDED is final.
 */
@Serializable
enum class PromptExecutionStatus {
    /**
     * Declared in forward order with SUPERSEDED last. Kotlin compares enum entries by declaration
     * order, so a new state must go in at its place on the path. kotlinx.serialization writes the
     * entry names, so renaming one breaks stored prompts and receipts.
     */
    NOT_STARTED, DISCOVERY_IN_PROGRESS, READY, IN_PROGRESS, IMPLEMENTED, TEST_PROVEN, RUNTIME_PROVEN, COMPLETED, SUPERSEDED,
}

/**
 * CanonicalPromptEntry stores its category as one of these names in a plain string, so renaming an
 * entry leaves those entries naming nothing.
 */
@Serializable
enum class PromptCategory { GOVERNANCE, DESIGN, IMPLEMENTATION, RUNTIME_PROOF, REAL_OBJECTIVE }

/**
 * The only dependency kind: the named prompt must reach the required status first.
 */
@Serializable
enum class PromptDependencyType { PRECEDING_PROMPT }

@Serializable
enum class RetentionStatus { ACTIVE, ARCHIVED }

/** Where a prompt was registered from: the operator's view, thread and message. */
@Serializable
data class PromptOrigin(
    val viewId: String,
    val threadId: String,
    val messageId: String,
    val operator: String,
    val registeredAt: Instant,
)

/** [promptId] must reach [requiredStatus] before the dependent prompt may run. */
@Serializable
data class PromptDependency(val promptId: String, val type: PromptDependencyType, val requiredStatus: PromptExecutionStatus)

/**
 * One version of one prompt in the library. The stable [promptId] and [version] name it; the
 * [contentHash] pins its text, so the same id and version can never silently say something else.
 */
@Serializable
data class PromptDefinition(
    val promptId: String,
    val promptNumber: Int,
    val title: String,
    val purpose: String,
    val sourcePath: String,
    val version: Int,
    val contentHash: String,
    val status: PromptAuthorityStatus,
    val executionStatus: PromptExecutionStatus,
    val origin: PromptOrigin,
    val approvedBy: String?,
    val approvedAt: Instant?,
    val rejectionReason: String?,
    val supersedes: String?,
    val supersededBy: String?,
    val relatedExecutive: String?,
    val category: PromptCategory,
    val executiveScope: String,
    val relatedSkills: List<String>,
    val dependencies: List<PromptDependency>,
    val blockedBy: List<String>,
    val completionCriteria: List<String>,
    val requiredEvidence: List<String>,
    val runtimeProofRequired: Boolean,
    val expectedOutputs: List<String>,
    val prohibitedChanges: List<String>,
    val knownRisks: List<String>,
    val createdAt: Instant,
    val updatedAt: Instant,
    val archivedAt: Instant?,
    val retentionStatus: RetentionStatus,
    val schemaVersion: Int,
)

/** The answer of one check; a failed check says what to do about it in [remediationPath]. */
@Serializable
data class ValidationResult(val valid: Boolean, val reason: String, val remediationPath: String?)

/**
 * The append-only record of one execution of a prompt. [traceId] is its idempotency key: a replay
 * with the same trace returns the receipt already stored.
 */
@Serializable
data class PromptExecutionReceipt(
    val receiptId: String,
    val promptId: String,
    val promptNumber: Int,
    val promptVersion: Int,
    val promptContentHash: String,
    val authorityValidation: ValidationResult,
    val dependencyValidation: ValidationResult,
    val actor: String,
    val model: String?,
    val runtime: String,
    val branchName: String,
    val startedAt: Instant,
    val completedAt: Instant?,
    val executiveId: String,
    val machineAssignmentId: String?,
    val changedFiles: List<String>,
    val commits: List<String>,
    val testsRun: List<String>,
    val buildOutputReferences: List<String>,
    val runtimeProofReferences: List<String>,
    val obsidianNoteReferences: List<String>,
    val repositoryPushResults: List<String>,
    val approvals: List<String>,
    val result: PromptExecutionStatus,
    val failureReason: String?,
    val traceId: String,
)

/** The highest classification a completion claim earns, and which criteria held it back. */
@Serializable
data class PromptCompletionEvaluation(
    val promptId: String,
    val maximumClassification: PromptExecutionStatus,
    val unsatisfiedCriteria: List<String>,
)

/** One entry of the built-in canonical prompt ledger; [category] is a [PromptCategory] name. */
@Serializable
data class CanonicalPromptEntry(
    val promptNumber: Int,
    val promptId: String,
    val canonicalTitle: String,
    val relatedExecutive: String?,
    val category: String,
    val executionStatus: PromptExecutionStatus,
    val authorityStatus: PromptAuthorityStatus,
    val runtimeProofRequired: Boolean,
)

/**
 * A prompt reference found outside the registry (a conversation, commit message, branch name or
 * note): the number it claims, the next number it claims, and where it was found.
 */
@Serializable
data class DiscoveredPromptArtifact(
    val sourceType: String,
    val promptNumber: Int?,
    val title: String,
    val claimedNextPromptNumber: Int?,
    val relatedExecutive: String?,
    val contentHash: String?,
    val sourceReference: String,
)

/**
 * One type per kind of disagreement with the ledger: a title, the numbering sequence, the roadmap
 * or an executive reference.
 */
@Serializable
enum class DriftType { PROMPT_TITLE_DRIFT, PROMPT_SEQUENCE_DRIFT, ROADMAP_DRIFT, EXECUTIVE_REFERENCE_DRIFT }

/**
 * Declared from least to most severe, so enum comparison orders severities that way, with BLOCKING
 * highest.
 */
@Serializable
enum class DriftSeverity { LOW, MEDIUM, HIGH, BLOCKING }

/**
 * Whether a drift record still waits for reconciliation or has been settled.
 */
@Serializable
enum class PromptResolutionStatus { OPEN, RESOLVED }

/** A difference between the canonical ledger and something discovered elsewhere. */
@Serializable
data class PromptDriftRecord(
    val driftId: String,
    val driftType: DriftType,
    val canonicalValue: String,
    val discoveredValue: String,
    val source: String,
    val severity: DriftSeverity,
    val affectedPromptIds: List<String>,
    val affectedExecutives: List<String>,
    val affectedArtifacts: List<String>,
    val impact: String,
    val recommendedAction: String,
    val owner: String,
    val resolutionStatus: PromptResolutionStatus,
    val evidenceRefs: List<String>,
)

/**
 * A reconciliation is proposed first and approved after. Its outcome, approver and approvedAt are
 * nullable so that a proposal can be recorded before any approval exists.
 */
@Serializable
enum class ReconciliationStage { PROPOSE, APPROVE }

/**
 * Which side an approved reconciliation keeps: the canonical ledger value or the discovered one.
 */
@Serializable
enum class ReconciliationOutcome { ACCEPT_CANONICAL, ACCEPT_DISCOVERED }

/** A proposed (and later approved) resolution of one drift record. */
@Serializable
data class PromptReconciliation(
    val drift: PromptDriftRecord,
    val proposal: String,
    val stage: ReconciliationStage,
    val outcome: ReconciliationOutcome?,
    val approver: String?,
    val approvedAt: Instant?,
    val proposedAt: Instant,
)

/**
 * The result of comparing discovered prompt references with the canonical ledger. Discovered
 * content never changes the [acceptedRegistry]; each disagreement becomes a [drift] record and
 * [blockingDrift] counts those that stop the roadmap.
 */
@Serializable
data class PromptRoadmapReconciliationReport(
    val repositoryId: String,
    val canonicalRegistry: List<CanonicalPromptEntry>,
    val acceptedRegistry: List<CanonicalPromptEntry>,
    val currentPrompt: CanonicalPromptEntry?,
    val nextPermittedPrompt: CanonicalPromptEntry?,
    val drift: List<PromptDriftRecord>,
    val blockingDrift: Int,
    val generatedAt: Instant,
)
