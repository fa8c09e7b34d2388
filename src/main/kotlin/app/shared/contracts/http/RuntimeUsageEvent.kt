package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** One governed use the authority should record against [tenantId]'s entitlement. */
@Serializable
data class RuntimeUsageEvent(
    val tenantId: String,
    val subject: String,
    val correlationId: String,
    val idempotencyKey: String,
    val units: Long = 1,
)
