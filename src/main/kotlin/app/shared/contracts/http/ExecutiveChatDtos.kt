package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Asks for an official executive to join a chat for the Business [tenantId]. [consented] is the
 * customer's explicit consent to share the chat with the executive: picking an executive is not
 * consent, so a request without it is refused before anything is checked or stored.
 * [idempotencyKey] makes a retried join answer with the same admission.
 */
@Serializable
data class BringExecutiveRequest(
    val idempotencyKey: String,
    val tenantId: String,
    val executiveId: String,
    val consented: Boolean = false,
    val openWarRoom: Boolean = false,
)

/** A Business the signed-in customer may choose for executive chat. */
@Serializable
data class ExecutiveChatBusinessDto(val tenantId: String, val displayName: String)

/**
 * One executive as a chat offers it: [available] is false (with [reasonCode]) when the customer's
 * Business may not consult it now, for instance EXECUTIVE_DISABLED or ENTITLEMENT_INACTIVE.
 */
@Serializable
data class ExecutiveChatChoiceDto(
    val executiveId: String,
    val name: String,
    val title: String,
    val available: Boolean,
    val reasonCode: String? = null,
)

/**
 * The executive-chat choices the signed-in customer may take. A signed-out caller gets
 * [requiresSignIn] (reason UNAUTHENTICATED) rather than an error, so a client can ask them to sign
 * in; an empty list carries the [reasonCode] that explains it.
 */
@Serializable
data class ExecutiveChatOptionsDto(
    val selectedTenantId: String? = null,
    val businesses: List<ExecutiveChatBusinessDto> = emptyList(),
    val executives: List<ExecutiveChatChoiceDto> = emptyList(),
    val requiresSignIn: Boolean = false,
    val reasonCode: String? = null,
)

/**
 * The admission of an official executive to one chat: who joined, for which account and Business,
 * and from which message on (a join is prospective; earlier turns stay as they were).
 */
@Serializable
data class ExecutiveChatJoinDto(
    val id: String,
    val conversationId: String,
    val executiveId: String,
    val executiveName: String,
    val executiveTitle: String,
    val accountId: String,
    val businessTenantId: String,
    val idempotencyKey: String,
    val joinedAt: Instant,
)

/**
 * Where a governed executive reply comes from: the [join] that admitted the executive, the
 * executive work item that produced it and the reply run.
 */
@Serializable
data class ExecutiveProvenanceDto(
    val join: ExecutiveChatJoinDto,
    val workItemId: String,
    val runId: String,
)
