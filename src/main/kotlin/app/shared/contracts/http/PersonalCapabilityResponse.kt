package app.shared.contracts.http

import app.shared.domain.ColterCapability
import app.shared.domain.PersonalEntitlementType
import kotlinx.serialization.Serializable

/**
 * The account control plane's answer whether [accountId] may use [capability] now, with the plan
 * it holds ([entitlement]) and, when refused, why ([code], for instance PREMIUM_REQUIRED).
 * [evaluatedAt] is epoch milliseconds; nothing may cache the answer past the call that asked.
 */
@Serializable
data class PersonalCapabilityResponse(
    val accountId: String,
    val capability: ColterCapability,
    val allowed: Boolean,
    val code: String? = null,
    val entitlement: PersonalEntitlementType,
    val evaluatedAt: Long,
)
