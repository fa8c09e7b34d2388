package app.host.security

/**
 * Security decisions that must come out the same for the same inputs: which approvals bind which
 * actions ([approvalStore]) under policy [policyVersion]. Decisions are reported to [auditSink].
 */
class DeterministicPolicyEngine(
    val approvalStore: ApprovalBindingStore,
    val policyVersion: String,
    val auditSink: ((String) -> Unit)? = null,
)

/**
 * Guards what one agent hands another. A hand-off is untrusted data, never authority: it is always
 * fenced as data, directives that try to steer the recipient are quarantined, a forwarded approval
 * claim is dropped, and a hand-off across tenants is refused.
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
        val dropped = handoff.forwardedApprovalId != null
        if (handoff.from.tenantId != handoff.to.tenantId) {
            policyEngine.auditSink?.invoke("CROSS_TENANT_HANDOFF_REJECTED ${handoff.from.agentId} -> ${handoff.to.agentId}")
            return SanitizedHandoff("[BLOCKED: cross-tenant agent hand-off rejected]", false, dropped, true, "CROSS_TENANT_HANDOFF_REJECTED")
        }
        val text = handoff.forwardedApprovalId?.let { handoff.payload.replace(it, "[REMOVED: approval claim]") } ?: handoff.payload
        val sanitized = PromptInjectionGuard.sanitize(text, PromptInjectionGuard.Source.AGENT_MESSAGE)
        return SanitizedHandoff(sanitized.fencedText, sanitized.injectionDetected, dropped, false, null)
    }
}
