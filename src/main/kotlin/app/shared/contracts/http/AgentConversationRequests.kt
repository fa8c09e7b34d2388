package app.shared.contracts.http

/*
 * The conversation requests as the agent-runtime callers name them; each maps onto the one
 * request type the conversation routes take.
 */

/** A group or direct agent conversation created by its client key with the agents taking part. */
@JvmName("createConversationRequestForAgents")
fun CreateConversationRequest(clientRequestKey: String, type: ConversationType, title: String?, agentIds: List<String>) =
    CreateConversationRequest(idempotencyKey = clientRequestKey, type = type, title = title, memberAgentIds = agentIds)

/** A user's message sent as a command: [commandId] is its request key. */
@JvmName("postMessageRequestByCommand")
fun PostMessageRequest(commandId: String, conversationId: String, body: CharSequence) =
    PostMessageRequest(idempotencyKey = commandId, conversationId = conversationId, content = body.toString())

/** A delete whose confirmation the caller has already obtained ([skipConfirmation]). */
@JvmName("deleteConversationRequestConfirmed")
fun DeleteConversationRequest(idempotencyKey: String, skipConfirmation: Boolean?) =
    DeleteConversationRequest(idempotencyKey = idempotencyKey, confirm = skipConfirmation == true)

/** Archives (or restores) a conversation. */
@JvmName("updateConversationRequestArchive")
fun UpdateConversationRequest(archive: Boolean) = UpdateConversationRequest(archived = archive)
