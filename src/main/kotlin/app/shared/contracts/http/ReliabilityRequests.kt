package app.shared.contracts.http

/*
 * The conversation requests as the reliability harnesses name them. Each maps onto the one request
 * type the routes take; the parameter types differ only so that these names can coexist with the
 * other spellings of the same request.
 */

/** A titled conversation keyed by the client's [clientId], with the agents taking part. */
@JvmName("createConversationRequestByClientId")
fun CreateConversationRequest(clientId: String, type: ConversationType, title: String, agentIds: List<String>) =
    CreateConversationRequest(idempotencyKey = clientId, type = type, title = title, memberAgentIds = agentIds)

/** A user's message keyed by the client's [clientId]. */
@JvmName("postMessageRequestByClientId")
fun PostMessageRequest(clientId: String, conversationId: String?, body: CharSequence) =
    PostMessageRequest(idempotencyKey = clientId, conversationId = conversationId, content = body.toString())

/**
 * A titled conversation under the other names the harnesses give its request key and its agents;
 * exactly one key name is expected, and no agents means an empty member list.
 */
fun CreateConversationRequest(
    type: ConversationType,
    title: String?,
    clientMutationId: String? = null,
    clientRequestId: String? = null,
    clientGeneratedId: String? = null,
    participantAgentIds: List<String>? = null,
    memberAgentIds: List<String>? = null,
    participantIds: List<String>? = null,
) = CreateConversationRequest(
    idempotencyKey = requireNotNull(clientMutationId ?: clientRequestId ?: clientGeneratedId) { "A request key is required" },
    type = type,
    title = title,
    memberAgentIds = participantAgentIds ?: memberAgentIds ?: participantIds.orEmpty(),
)

/** A user's message keyed by the client's generated id. */
@JvmName("postMessageRequestByGeneratedId")
fun PostMessageRequest(clientGeneratedId: String, conversationId: String?, body: String) =
    PostMessageRequest(idempotencyKey = clientGeneratedId, conversationId = conversationId, content = body)
