package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.ApprovalRejectionReason
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.ClassifiedAction
import app.shared.domain.KillSwitch
import app.shared.domain.ProposedAction
import app.shared.domain.StepUpAuthStatus
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** The freezes the policy engine consults; the governance kill switches. */
typealias KillSwitchFreeze = KillSwitch

/** Live view of the kill switches; a freeze engaged without a scope covers every scope. */
interface FreezeChecker {
    fun isEngaged(switch: KillSwitchFreeze, scopeId: String? = null): Boolean
}

/** A human's approval attempt: the bound approval, or why it was refused. */
sealed interface ApprovalGrantResult {
    data class Granted(val approval: ApprovalBinding) : ApprovalGrantResult
    data class Rejected(val reason: ApprovalRejectionReason) : ApprovalGrantResult
}

/**
 * Security decisions that must come out the same for the same inputs: how risky a proposed action
 * is, whether a human may approve it, and which approvals bind which actions ([approvalStore])
 * under policy [policyVersion]. Kill switches are read live through [freezeChecker]. Decisions
 * are reported to [auditSink].
 *
 * An approval of a HIGH_IMPACT action needs a step-up no older than [approvalCoolDownSeconds];
 * every approval expires [approvalTtlSeconds] after it is granted.
 */
class DeterministicPolicyEngine(
    val approvalStore: ApprovalBindingStore,
    val policyVersion: String,
    val auditSink: ((String) -> Unit)? = null,
    val freezeChecker: FreezeChecker? = null,
    private val nowProvider: () -> Instant = { Clock.System.now() },
    private val approvalCoolDownSeconds: Long = 300,
    private val approvalTtlSeconds: Long = 600,
) {
    /** The same engine as configured by callers that name the version the current policy. */
    constructor(
        approvalStore: ApprovalBindingStore,
        currentPolicyVersion: String,
        approvalCoolDownSeconds: Long,
        approvalTtlSeconds: Long,
        freezeChecker: FreezeChecker? = null,
        nowProvider: () -> Instant = { Clock.System.now() },
    ) : this(approvalStore, currentPolicyVersion, null, freezeChecker, nowProvider, approvalCoolDownSeconds, approvalTtlSeconds)

    fun now(): Instant = nowProvider()

    /**
     * Raises the requested class to the floor the action itself implies: anything leaving the
     * host is at least EXTERNAL_REVERSIBLE, an irreversible external act or a money movement is
     * HIGH_IMPACT, an action with a financial impact is at least MATERIAL_INTERNAL (HIGH_IMPACT
     * when it cannot be undone), and lifting a kill switch is reserved to the control plane.
     * Approval is needed from MATERIAL_INTERNAL up, step-up from HIGH_IMPACT up.
     */
    fun classify(proposed: ProposedAction): ClassifiedAction {
        // The prefix test is case-sensitive, so "External:x" is not external.
        val external = proposed.target.startsWith("external:")
        // A null, zero or negative financial impact counts as no cost.
        val costs = (proposed.financialImpact ?: 0.0) > 0.0
        // The first matching branch wins, so a kill_switch action is reserved authority even when
        // it is also external or a money movement.
        val floor = when {
            proposed.actionType.startsWith("kill_switch.") -> ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY
            proposed.actionType.startsWith("money.") || (external && !proposed.reversibilitySignal) -> ActionRiskClass.HIGH_IMPACT
            costs && !proposed.reversibilitySignal -> ActionRiskClass.HIGH_IMPACT
            external -> ActionRiskClass.EXTERNAL_REVERSIBLE
            costs -> ActionRiskClass.MATERIAL_INTERNAL
            else -> ActionRiskClass.READ_ONLY
        }
        // Compared by rank, not enum order. A requested class below the floor is raised and one
        // above it is kept: an irreversible external action requested as READ_ONLY becomes
        // HIGH_IMPACT.
        val risk = maxOf(floor, proposed.actionClassRequested, compareBy { it.rank })
        // The hash covers the final risk class, so the same action at another class gets another
        // hash. NUL separators keep ("ab","c") and ("a","bc") apart unless a field itself holds
        // NUL.
        val actionHash = sha256(listOf(proposed.executiveId, proposed.tenantId, proposed.actionType, proposed.target, proposed.contentHash, risk.name).joinToString("\u0000"))
        return ClassifiedAction(
            classificationId = "cls-" + UUID.randomUUID(),
            executiveId = proposed.executiveId,
            tenantId = proposed.tenantId,
            actionType = proposed.actionType,
            target = proposed.target,
            contentHash = proposed.contentHash,
            actionHash = actionHash,
            riskClass = risk,
            reversible = proposed.reversibilitySignal && risk != ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY,
            requiresApproval = risk.rank >= ActionRiskClass.MATERIAL_INTERNAL.rank,
            requiresStepUp = risk.rank >= ActionRiskClass.HIGH_IMPACT.rank,
            policyVersion = policyVersion,
            classifiedAt = nowProvider(),
        )
    }

    /**
     * Binds [human]'s approval to exactly [action]. Reserved authority is never approvable here;
     * the approver must hold a live session, the action's tenant and an OWNER or OPERATOR role,
     * and a fresh step-up when the action needs one. A frozen action gets no approval.
     */
    fun grantApproval(action: ClassifiedAction, human: AuthenticatedHuman, now: Instant): ApprovalGrantResult {
        // Every check runs before anything is stored, so a rejection stores nothing.
        val rejection = rejection(action.riskClass, action.tenantId, action.executiveId, action.actionType, action.target, action.requiresStepUp, human, now)
        if (rejection != null) {
            auditSink?.invoke("APPROVAL_REJECTED ${action.classificationId} $rejection")
            return ApprovalGrantResult.Rejected(rejection)
        }
        val binding = ApprovalBinding(
            approvalId = "appr-" + UUID.randomUUID(),
            tenantId = action.tenantId,
            actorId = human.userId,
            agentId = action.executiveId,
            actionClass = action.actionType,
            contentHash = action.contentHash,
            targetScope = action.target,
            policyVersion = policyVersion,
            grantedAt = now,
            expiresAt = expiry(now),
            nonce = UUID.randomUUID().toString(),
            riskClass = action.riskClass,
            stepUpAuthStatus = if (action.requiresStepUp) StepUpAuthStatus.VERIFIED else StepUpAuthStatus.NONE_REQUIRED,
            state = ApprovalBindingState.GRANTED,
            actionHash = action.actionHash,
        )
        // The binding is stored before the grant is audited and returned.
        approvalStore.store(binding)
        auditSink?.invoke("APPROVAL_GRANTED ${binding.approvalId}")
        return ApprovalGrantResult.Granted(binding)
    }

    /**
     * Grants an approval the server itself requested (a REQUESTED [requested] binding, for a work
     * item for instance) under the same rules as [grantApproval]; the binding keeps its id and
     * everything it is bound to. A binding that is not waiting, has expired or was requested under
     * another policy is refused as [ApprovalRejectionReason.REQUEST_NOT_PENDING].
     */
    fun grantRequested(requested: ApprovalBinding, human: AuthenticatedHuman, now: Instant): ApprovalGrantResult {
        // Step-up need is recomputed from the stored risk class, not taken from the binding's
        // stepUpAuthStatus.
        val needsStepUp = requested.riskClass.rank >= ActionRiskClass.HIGH_IMPACT.rank
        // Pending state, expiry and policy version are checked first. A non-pending request
        // reports REQUEST_NOT_PENDING even if the human would fail other checks too.
        val rejection = if (requested.state != ApprovalBindingState.REQUESTED || requested.expiresAt <= now || requested.policyVersion != policyVersion) {
            ApprovalRejectionReason.REQUEST_NOT_PENDING
        } else {
            rejection(requested.riskClass, requested.tenantId, requested.agentId, requested.actionClass, requested.targetScope, needsStepUp, human, now)
        }
        if (rejection != null) {
            auditSink?.invoke("APPROVAL_REJECTED ${requested.approvalId} $rejection")
            return ApprovalGrantResult.Rejected(rejection)
        }
        // expiresAt can only shrink. A request due in 120 s that is granted with a 600 s TTL still
        // expires in 120 s.
        val granted = requested.copy(
            state = ApprovalBindingState.GRANTED,
            grantedAt = now,
            expiresAt = minOf(requested.expiresAt, expiry(now)),
            stepUpAuthStatus = if (needsStepUp) StepUpAuthStatus.VERIFIED else StepUpAuthStatus.NONE_REQUIRED,
        )
        approvalStore.store(granted)
        auditSink?.invoke("APPROVAL_GRANTED ${granted.approvalId}")
        return ApprovalGrantResult.Granted(granted)
    }

    // Millisecond arithmetic: with the default 600 s TTL, a grant at t expires at t + 600 000 ms.
    private fun expiry(now: Instant) = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + approvalTtlSeconds * 1000)

    private fun rejection(
        risk: ActionRiskClass, tenantId: String, executiveId: String, actionType: String, target: String, needsStepUp: Boolean,
        human: AuthenticatedHuman, now: Instant,
    ): ApprovalRejectionReason? {
        val stepUpAt = human.stepUpAuthAt
        return when {
            // The order of branches decides which reason is reported: reserved authority, session,
            // tenant, role, step-up, and the freeze last.
            risk == ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY -> ApprovalRejectionReason.RESERVED_AUTHORITY
            human.sessionExpiresAt <= now -> ApprovalRejectionReason.SESSION_EXPIRED
            !human.isMemberOf(tenantId) -> ApprovalRejectionReason.TENANT_MISMATCH
            // One role that may approve consequential actions is enough.
            human.roleMemberships.none { it.mayApproveConsequential } -> ApprovalRejectionReason.ROLE_NOT_PERMITTED
            // A step-up dated after now is refused. Age is counted in whole epoch seconds: with
            // 300 s, a step-up 300 s old passes and one 301 s old fails.
            needsStepUp && (!human.mfaVerified || stepUpAt == null || stepUpAt > now ||
                now.epochSeconds - stepUpAt.epochSeconds > approvalCoolDownSeconds) -> ApprovalRejectionReason.STEP_UP_AUTH_NOT_MET
            frozen(risk, tenantId, executiveId, actionType, target) -> ApprovalRejectionReason.KILL_SWITCH_ENGAGED
            else -> null
        }
    }

    /**
     * Whether a kill switch stops [action]: read-only work never freezes; anything else stops on
     * its tenant or executive freeze, external work on the global external freeze, outreach and
     * money movements on their own freezes.
     */
    fun frozen(action: ClassifiedAction): Boolean =
        frozen(action.riskClass, action.tenantId, action.executiveId, action.actionType, action.target)

    // Read-only work never freezes, and without a freeze checker nothing is frozen.
    private fun frozen(risk: ActionRiskClass, tenantId: String, executiveId: String, type: String, target: String): Boolean {
        if (risk == ActionRiskClass.READ_ONLY) return false
        val checker = freezeChecker ?: return false
        // Tenant and executive freezes are looked up by their own ids, the typed freezes by tenant
        // id. Type and target prefixes are case-sensitive.
        return checker.isEngaged(KillSwitch.TENANT_FREEZE, tenantId) ||
            checker.isEngaged(KillSwitch.EXECUTIVE_FREEZE, executiveId) ||
            (target.startsWith("external:") && checker.isEngaged(KillSwitch.GLOBAL_EXTERNAL_ACTION_FREEZE, tenantId)) ||
            ((type.startsWith("email.") || type.startsWith("outreach.")) && checker.isEngaged(KillSwitch.OUTREACH_FREEZE, tenantId)) ||
            ((type.startsWith("money.") || type.startsWith("payment.")) && checker.isEngaged(KillSwitch.PAYMENT_FREEZE, tenantId))
    }

    // Lowercase hex, two digits per byte, so 64 characters.
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
