package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A typed identifier; kept as a value class so ids of different things are not mixed up by accident.
 * It reads as its bare value, so an id written into a path or message is the id itself.
 */
@Serializable
@JvmInline
value class Id(val value: String) {
    /**
     * String templates and concatenation therefore print the bare id, not "Id(value=...)"; as a
     * serializable value class it is also encoded as the plain string.
     */
    override fun toString(): String = value
}

/** Lifecycle of a registered executive; the executive service enforces which steps are allowed. */
@Serializable
enum class ExecutiveStatus { INACTIVE, STARTING, OBSERVING, REASONING, AWAITING_APPROVAL, PAUSED, RECOVERING, STOPPED, COMPLETED, FAILED }

/**
 * This is the only classification, so every manifest carries it.
 */
@Serializable
enum class ExecutiveClassification { PERMANENT_INTERNAL_EXECUTIVE }

/** A capability pack an executive is allowed to use. */
@Serializable
data class SkillBinding(val id: Id)

/** Vault paths (a trailing star covers a folder) an executive may read and write beyond its own root. */
@Serializable
data class MemoryScope(val allowedReadPaths: List<String>, val allowedWritePaths: List<String>)

/**
 * The default model is a plain name; nothing here checks it against the engineering candidates.
 */
@Serializable
data class ModelPolicy(val defaultModel: String)

/**
 * The rules are free text; nothing in this type interprets them.
 */
@Serializable
data class ApprovalRules(val rules: List<String>)

/** Token ceilings for one unit of work. */
@Serializable
data class TokenBudget(val maxInputTokens: Long, val maxOutputTokens: Long, val maxTotalTokens: Long)

/**
 * Each scope has its own token ceiling, and the emergency stop reuses the same three-limit shape;
 * the default time budget is in milliseconds.
 */
@Serializable
data class ExecutiveBudget(
    val perWorkerBudget: TokenBudget,
    val perObjectiveBudget: TokenBudget,
    val perWorkflowBudget: TokenBudget,
    val dailyExecutiveBudget: TokenBudget,
    val emergencyStopThreshold: TokenBudget,
    val defaultTimeBudgetMs: Long,
)

/**
 * The identity and boundaries of one executive. The charter and authority policy live in the vault
 * at [charterRef] / [authorityPolicyRef]; the manifest only points at them so they stay auditable.
 */
@Serializable
data class ExecutiveManifest(
    val id: String,
    val name: String,
    val title: String,
    val department: String,
    val classification: ExecutiveClassification,
    val charterRef: String,
    val authorityPolicyRef: String,
    val defaultSkills: List<SkillBinding>,
    val memoryScope: MemoryScope,
    val modelPolicy: ModelPolicy,
    val toolPermissions: ToolPermissions,
    val approvalRules: ApprovalRules,
    val costBudget: ExecutiveBudget,
    val obsidianRootPath: String,
    val version: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /** The executive this manifest describes (its [id]), as the coordination callers read it. */
    val executiveId: String get() = id
}

/**
 * The persisted runtime row of a registered executive. [revision] is 0 for the row the canonical
 * registration wrote; a row edited outside it carries another revision and is reconciled on the next
 * bootstrap. [pausedAt] and [stoppedAt] belong to the lifecycle and survive reconciliation.
 */
@Serializable
data class ExecutiveInstance(
    val id: String,
    val manifestVersion: Int,
    val status: ExecutiveStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
    val revision: Long = 0,
    val pausedAt: Instant? = null,
    val stoppedAt: Instant? = null,
)

/** What an executive exists to do, read from its vault charter. */
@Serializable
data class ExecutiveCharter(
    val executiveId: String,
    val purpose: String,
    val mission: String,
    val authorityScope: String,
    val objectives: List<String>,
    val nonResponsibilities: List<String>,
    val accountableTo: String,
    val version: Int,
    val createdAt: Instant,
)

/**
 * A decoded action without constraints gets an empty list, not a failure.
 */
@Serializable
data class AuthorityAction(val action: String, val scope: String, val constraints: List<String> = emptyList())

/**
 * A prohibition names no scope or constraints, only the action and the reason for refusing it.
 */
@Serializable
data class ProhibitedAction(val action: String, val reason: String)

/**
 * The choice is between stopping at once and letting the running step finish first.
 */
@Serializable
enum class EmergencyStopBehaviour { HALT_IMMEDIATELY, HALT_AFTER_CURRENT_STEP }

/**
 * Every field is required, so a decoded policy that lacks any of the worker limits fails to decode
 * rather than defaulting to a permission.
 */
@Serializable
data class AuthorityInheritanceRules(
    val mayDelegateTo: List<String>,
    val maxWorkerDepth: Int,
    val workersMayExpandAuthority: Boolean,
    val workersMayCreateWorkers: Boolean,
    val workersMayApprove: Boolean,
)

/**
 * These limits apply per objective: the worker count, the tools workers may use, their token
 * budget and their time budget in milliseconds.
 */
@Serializable
data class WorkerAuthorityRestrictions(
    val maxWorkersPerObjective: Int,
    val workerToolSubset: List<String>,
    val workerModelBudget: TokenBudget,
    val workerTimeBudgetMs: Long,
)

/** A scoped rule for one tool, repository or environment, naming the actions it allows. */
@Serializable
data class ScopedPolicy(val target: String, val allowedActions: List<String>)

/**
 * What an executive may do alone, only with approval, or never. Prohibition wins over everything,
 * then approval, so a mis-listed action never becomes autonomous.
 */
@Serializable
data class AuthorityPolicy(
    val executiveId: String,
    val autonomousActions: List<AuthorityAction>,
    val approvalRequiredActions: List<AuthorityAction>,
    val prohibitedActions: List<ProhibitedAction>,
    val emergencyStopBehaviour: EmergencyStopBehaviour,
    val authorityInheritanceRules: AuthorityInheritanceRules,
    val workerAuthorityRestrictions: WorkerAuthorityRestrictions,
    val toolSpecificPolicies: List<ScopedPolicy>,
    val repositorySpecificPolicies: List<ScopedPolicy>,
    val environmentSpecificPolicies: List<ScopedPolicy>,
    val version: Int,
)

/**
 * EvidenceItem and ExecutiveEvidence both use these kinds.
 */
@Serializable
enum class EvidenceKind { ARCHITECTURE_FINDING, RUNTIME_PROOF, TECHNICAL_EVIDENCE, TEST_RESULT }

/** One append-only evidence record; [contentHash] is the SHA-256 of its content fields. */
@Serializable
data class EvidenceItem(
    val id: String,
    val executiveId: String,
    val ticketId: String,
    val missionId: String?,
    val kind: EvidenceKind,
    val summary: String,
    val obsidianPath: String,
    val revision: Int,
    val contentHash: String,
    val createdByRuntimeSession: String,
    val createdAt: Instant,
    /** The approval the evidenced step ran under, if any. */
    val approvalId: String? = null,
    /** How many tools the evidenced step used, where the publisher counted them. */
    val toolCount: Int? = null,
    /** Where the evidence was produced (operating system and runtime) and from which commit. */
    val runtimeEnvironment: String? = null,
    val commitSha: String? = null,
)

/** One append-only audit record of an executive's lifecycle. */
@Serializable
data class ExecutiveAuditEvent(
    val id: String,
    val executiveId: String,
    val eventType: String,
    val detail: String,
    val createdAt: Instant,
)

/**
 * No fields here record who moved an objective between states or why.
 */
@Serializable
enum class ObjectiveStatus { PROPOSED, IN_PROGRESS, BLOCKED, COMPLETED, CANCELLED }

/** A bounded objective owned by one executive; [measurableProgress] says how progress is judged. */
@Serializable
data class ExecutiveObjective(
    val id: String,
    val executiveId: String,
    val title: String,
    val description: String,
    val measurableProgress: List<String>,
    val status: ObjectiveStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
    /** The tenant the objective was set for; null for an objective of the executive itself. */
    val tenantId: String? = null,
)

/**
 * AWAITING_APPROVAL parks an item until an approval is given; the item stays distinct from
 * BLOCKED.
 */
@Serializable
enum class WorkItemStatus { QUEUED, IN_PROGRESS, AWAITING_APPROVAL, BLOCKED, COMPLETED, FAILED, CANCELLED }

/**
 * Every kind must be mapped in actionClass; because that when is exhaustive, adding a kind fails
 * to compile until it is classified.
 */
@Serializable
enum class WorkItemKind { ANALYSIS, IMPLEMENTATION, VERIFICATION, OBSERVATION, EVIDENCE_PUBLICATION }

/** Evidence bound to one completed work item; [contentHash] makes a later edit of the summary visible. */
@Serializable
data class ExecutiveEvidence(
    val id: String,
    val executiveId: String,
    val objectiveId: String,
    /** Null for evidence of the objective as a whole. */
    val workItemId: Id?,
    val kind: EvidenceKind,
    val summary: String,
    val contentRef: String,
    val contentHash: String,
    val commitSha: String?,
    val revision: Int,
    val publishedAt: Instant,
)
