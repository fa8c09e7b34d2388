package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** How much harm an action can do; higher classes need stronger approval. */
@Serializable
enum class ActionRiskClass(val rank: Int) {
    /**
     * Ranks rise with harm, and ClassifiedAction compares them: rank 2 and up needs approval and
     * rank 4 and up needs step-up by default. Renumbering a class moves it across those
     * thresholds.
     */
    READ_ONLY(0),
    LOW_RISK_INTERNAL(1),
    /**
     * The lowest class that needs approval by default.
     */
    MATERIAL_INTERNAL(2),
    EXTERNAL_REVERSIBLE(3),
    /**
     * The lowest class that needs step-up authentication by default.
     */
    HIGH_IMPACT(4),
    IRREVERSIBLE_RESERVED_AUTHORITY(5),
}

/** Whether the approving human re-authenticated for this approval. */
@Serializable
enum class StepUpAuthStatus { NONE_REQUIRED, REQUIRED, VERIFIED }

/** Life of one approval: requested, granted, then consumed exactly once (or revoked/expired). */
@Serializable
enum class ApprovalBindingState { REQUESTED, GRANTED, CONSUMED, REVOKED, EXPIRED }

/**
 * A human approval bound to one exact action: the actor, agent, action class, content hash and
 * target it was granted for, and the hash of the whole classified action ([actionHash]), so it
 * cannot be replayed against anything else. [workItemId] names the work item when the approval
 * was requested for one. A REQUESTED binding is created by the server and waits for a human;
 * [grantedAt] is then its creation time until the grant.
 */
@Serializable
data class ApprovalBinding(
    val approvalId: String,
    val tenantId: String,
    val actorId: String,
    val agentId: String,
    val actionClass: String,
    val workItemId: String? = null,
    val contentHash: String,
    val targetScope: String,
    val policyVersion: String,
    val grantedAt: Instant,
    val expiresAt: Instant,
    val nonce: String,
    val riskClass: ActionRiskClass,
    val stepUpAuthStatus: StepUpAuthStatus,
    val state: ApprovalBindingState,
    val consumedByRunId: String? = null,
    val actionHash: String? = null,
)

/**
 * What an executive proposes to do, before classification. [actionClassRequested] is the
 * executive's own claim; classification may raise it, never lower it. [financialImpact] is the
 * money the action would commit, when it commits any.
 */
@Serializable
data class ProposedAction(
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val target: String,
    val contentHash: String,
    val justificationRef: String,
    val reversibilitySignal: Boolean,
    val actionClassRequested: ActionRiskClass,
    val createdAt: Instant,
    val financialImpact: Double? = null,
)

/**
 * A proposed action with its deterministic risk class. [actionHash] binds every field that an
 * approval covers, so an approval granted for it cannot be replayed against a changed action.
 * Approval is needed from MATERIAL_INTERNAL up and step-up from HIGH_IMPACT up unless stated.
 */
@Serializable
data class ClassifiedAction(
    val classificationId: String = "cls-" + java.util.UUID.randomUUID(),
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val target: String,
    val contentHash: String,
    val actionHash: String,
    val riskClass: ActionRiskClass,
    val reversible: Boolean,
    val requiresApproval: Boolean = riskClass.rank >= ActionRiskClass.MATERIAL_INTERNAL.rank,
    val requiresStepUp: Boolean = riskClass.rank >= ActionRiskClass.HIGH_IMPACT.rank,
    val policyVersion: String,
    val classifiedAt: Instant,
    /** The autonomy level the action needs, when the classifier records it. */
    val autoLevel: AutoLevel? = null,
    /** Whether the provider guarantees at-most-once execution for the action's idempotency key. */
    val providerGuarantee: Boolean = false,
)

/** Why a human's approval was refused. */
@Serializable
enum class ApprovalRejectionReason {
    // These values are serialized by name, so renaming one changes the wire form that stored and
    // transmitted rejections use.
    RESERVED_AUTHORITY, SESSION_EXPIRED, TENANT_MISMATCH, ROLE_NOT_PERMITTED, STEP_UP_AUTH_NOT_MET, KILL_SWITCH_ENGAGED,
    REQUEST_NOT_PENDING,
}
