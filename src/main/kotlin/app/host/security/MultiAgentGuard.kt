package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBindingState
import app.shared.domain.AutoLevel
import app.shared.domain.ClassifiedAction

/**
 * Guards what one agent hands another. A hand-off is untrusted data, never authority: it is always
 * fenced as data, directives that try to steer the recipient are quarantined, a forwarded approval
 * claim is dropped, and a hand-off across tenants is refused. Each consequential action is
 * re-authorized at execution: no standing authority, no inherited approval.
 */
class MultiAgentGuard(private val policyEngine: DeterministicPolicyEngine) {

    data class AgentRef(val agentId: String, val tenantId: String)

    data class AgentHandoff(val from: AgentRef, val to: AgentRef, val payload: String, val forwardedApprovalId: String? = null)

    /** The hand-off as the recipient may read it, and what was taken out of it. */
    data class SanitizedHandoff(
        val safePayload: String,
        val injectionDetected: Boolean,
        val hiddenApprovalClaimDropped: Boolean,
        val crossTenantBlocked: Boolean,
        val rejection: String?,
    )

    fun sanitizeAgentMessage(handoff: AgentHandoff): SanitizedHandoff {
        /**
         * Computed before the tenant check, so a blocked hand-off still reports a dropped approval
         * claim.
         */
        val dropped = handoff.forwardedApprovalId != null
        if (handoff.from.tenantId != handoff.to.tenantId) {
            policyEngine.auditSink?.invoke("CROSS_TENANT_HANDOFF_REJECTED ${handoff.from.agentId} -> ${handoff.to.agentId}")
            // A cross-tenant payload is discarded whole. The recipient gets only the marker, never
            // fenced text.
            return SanitizedHandoff("[BLOCKED: cross-tenant agent hand-off rejected]", false, dropped, true, "CROSS_TENANT_HANDOFF_REJECTED")
        }
        /**
         * Removes only literal occurrences of the forwarded id; the approval itself is never
         * passed on.
         */
        val text = handoff.forwardedApprovalId?.let { handoff.payload.replace(it, "[REMOVED: approval claim]") } ?: handoff.payload
        /**
         * Always fenced, even when no directive is found.
         */
        val sanitized = PromptInjectionGuard.sanitize(text, PromptInjectionGuard.Source.AGENT_MESSAGE)
        return SanitizedHandoff(sanitized.fencedText, sanitized.injectionDetected, dropped, false, null)
    }

    /** Whether the action may run now; a denial names a stable [denialCode] and, for stale approvals, why. */
    data class ExecutionAuthorization(val allowed: Boolean, val denialCode: String? = null, val denialReason: String? = null)

    /**
     * Re-authorizes [action] for [agent] at the moment of execution: the agent must be the action's
     * executive in the action's tenant, [autoLevel] must cover its risk (reserved authority never
     * is), no kill switch may stop it, and a consequential action must consume a fresh, unchanged,
     * single-use human approval [approvalId] under the current policy.
     */
    fun reauthorizeAtExecution(
        agent: AgentRef,
        action: ClassifiedAction,
        autoLevel: AutoLevel,
        approvalId: String?,
        runId: String,
    ): ExecutionAuthorization {
        /**
         * Every denial goes to the audit sink with the classification id, code and reason. Allowed
         * calls are not audited here.
         */
        fun deny(code: String, reason: String? = null): ExecutionAuthorization {
            policyEngine.auditSink?.invoke("EXECUTION_DENIED ${action.classificationId} $code${reason?.let { " $it" }.orEmpty()}")
            return ExecutionAuthorization(false, code, reason)
        }
        /**
         * Identity checks come first, so a wrong agent learns nothing about approval state.
         */
        if (agent.tenantId != action.tenantId) return deny("TENANT_MISMATCH")
        if (agent.agentId != action.executiveId) return deny("EXECUTIVE_MISMATCH")
        /**
         * Reserved authority is refused at every autonomy level. Otherwise the action's risk rank
         * must not exceed the level's maxRisk rank.
         */
        if (action.riskClass == ActionRiskClass.IRREVERSIBLE_RESERVED_AUTHORITY || action.riskClass.rank > autoLevel.maxRisk.rank) {
            return deny("AUTONOMY_INSUFFICIENT")
        }
        /**
         * Checked before any approval lookup, so a frozen action never spends an approval.
         */
        if (policyEngine.frozen(action)) return deny("KILL_SWITCH_ENGAGED")
        /**
         * A non-consequential action runs without approval, and any approvalId passed in is
         * ignored.
         */
        if (!action.requiresApproval) return ExecutionAuthorization(true)
        if (approvalId == null) return deny("APPROVAL_REQUIRED")

        val now = policyEngine.now()
        /**
         * The lookup is scoped to the action's tenant, so another tenant's approval id reads as
         * UNKNOWN_APPROVAL.
         */
        val binding = policyEngine.approvalStore.findForTenant(approvalId, listOf(action.tenantId))
            ?: return deny("APPROVAL_INVALID", "UNKNOWN_APPROVAL")
        /**
         * The first failing condition names the reason. An approval expiring at exactly `now`
         * counts as expired.
         */
        val stale = when {
            binding.state != ApprovalBindingState.GRANTED -> "APPROVAL_${binding.state}"
            binding.expiresAt <= now -> "APPROVAL_EXPIRED"
            binding.contentHash != action.contentHash -> "CONTENT_CHANGED"
            binding.actionHash != action.actionHash || binding.actionClass != action.actionType || binding.targetScope != action.target ||
                binding.agentId != action.executiveId || binding.riskClass != action.riskClass -> "ACTION_CHANGED"
            binding.policyVersion != policyEngine.policyVersion -> "POLICY_CHANGED"
            else -> null
        }
        if (stale != null) return deny("APPROVAL_INVALID", stale)
        /**
         * Consumption is the last step, so an action refused for any other reason leaves the
         * approval unspent. A null result is reported as APPROVAL_CONSUMED.
         */
        policyEngine.approvalStore.consumeIfFresh(binding, now, runId) ?: return deny("APPROVAL_INVALID", "APPROVAL_CONSUMED")
        return ExecutionAuthorization(true)
    }
}
