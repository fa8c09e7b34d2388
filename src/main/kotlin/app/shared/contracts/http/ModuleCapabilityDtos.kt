package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Who asks a module to run a capability: a person, an agent, or a workflow acting under a delegation. */
@Serializable
enum class CallerTypeDto { USER, AGENT, WORKFLOW }

/**
 * One request to run a capability of a module through one of its connected accounts. The
 * idempotency key makes a replay return the first outcome; [operationId] correlates it.
 */
@Serializable
data class InvokeCapabilityRequest(
    val tenantId: String,
    val moduleName: String,
    val accountId: String,
    val capabilityKey: String,
    val caller: CallerTypeDto,
    val callerId: String,
    val input: Map<String, String>,
    val idempotencyKey: String,
    val operationId: String,
)
