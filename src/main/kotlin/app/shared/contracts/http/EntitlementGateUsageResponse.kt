package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Whether the authority recorded a usage event, echoing its correlation and request key. */
@Serializable
data class EntitlementGateUsageResponse(val recorded: Boolean, val correlationId: String, val idempotencyKey: String)
