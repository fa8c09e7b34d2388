package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * The commercial authority's decision on one use: whether [tenantId] may use [capability] for
 * [accountId], whether a human must approve it first, and why. [correlationId] ties it to the
 * request that asked; [version] is the decision format's version.
 */
@Serializable
data class CommercialAuthorizationEvaluateResponse(
    val allowed: Boolean,
    val approvalRequired: Boolean = false,
    val reasonCode: CommercialAuthorizationReasonCode,
    val tenantId: String,
    val correlationId: String,
    val accountId: String? = null,
    val capability: String = "",
    val version: Int = 1,
    val enforcementMode: CommercialEnforcementMode = CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT,
)
