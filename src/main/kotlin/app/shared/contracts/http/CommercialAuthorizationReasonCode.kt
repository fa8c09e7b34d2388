package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Why the commercial authority allowed or refused a use. */
@Serializable
enum class CommercialAuthorizationReasonCode { ALLOW, ENTITLEMENT_INACTIVE, ENTITLEMENT_MISSING }
