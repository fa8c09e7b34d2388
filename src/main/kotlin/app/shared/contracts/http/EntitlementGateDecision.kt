package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * The answer of an entitlement source for one runtime use: whether [tenantId] may run [subjectKey]
 * now, and if not why ([denialReason], for instance TENANT_NOT_OPERATIONAL, USAGE_LIMIT_EXCEEDED,
 * SECURITY_OVERRIDE_ACTIVE or NO_ENTITLEMENT_SOURCE). [correlationId] ties the answer to the
 * request that asked for it.
 */
@Serializable
data class EntitlementGateDecision(
    val allowed: Boolean,
    val denialReason: String?,
    val tenantId: String,
    val subjectKey: String,
    val planCode: String,
    val offlineEligible: Boolean,
    val correlationId: String,
    val accountId: String? = null,
    val securityOverrideActive: Boolean = false,
    /** Whether the source really enforced entitlements; a legacy-compatibility answer grants nothing. */
    val enforcementMode: CommercialEnforcementMode = CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT,
    /** The decision format's version; a reader refuses one it does not know. */
    val version: Int = 1,
    /** Whether a human must approve the use first; an allow that needs approval grants nothing yet. */
    val approvalRequired: Boolean = false,
) {
    /**
     * Both factories set offlineEligible to false and leave enforcementMode, version and
     * approvalRequired at their defaults.
     */
    companion object {
        /** An allow for [subjectKey]; the plan is left unnamed because the caller only needs the allow. */
        fun allowed(tenantId: String, correlationId: String, subjectKey: String, accountId: String? = null): EntitlementGateDecision =
            EntitlementGateDecision(true, null, tenantId, subjectKey, "UNSPECIFIED", false, correlationId, accountId)

        /**
         * A refusal for [reason]. It carries a blank subject key, plan NONE and no account, so it
         * names no subject even when one was asked for.
         */
        fun denied(
            tenantId: String,
            reason: String,
            correlationId: String,
            securityOverrideActive: Boolean = false,
        ): EntitlementGateDecision =
            EntitlementGateDecision(false, reason, tenantId, "", "NONE", false, correlationId, securityOverrideActive = securityOverrideActive)
    }
}
