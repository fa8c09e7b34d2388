package app.host.conversation

import app.host.attachment.AttachmentService
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.SendConversationMessageResponse

/**
 * A user's turn from message to reply: stores the message with its [attachments] and starts the
 * answer, a quick-chat run on [quickChatRuntime] or the agents' replies through [replies], keyed by
 * the message's request key so that a repeated post starts no second run. A quick
 * chat whose model cannot answer now is refused before anything is stored.
 */
class ConversationExecutionService(
    private val conversations: ConversationService,
    private val replies: ((conversationId: String, messageId: String, idempotencyKey: String) -> Unit)?,
    private val attachments: AttachmentService?,
    private val quickChatRuntime: QuickChatResponseRuntime?,
) {
    fun postMessage(conversationId: String, request: PostMessageRequest): ServiceResult<SendConversationMessageResponse> {
        val detail = conversations.getConversation(conversationId)
            ?: return ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId does not exist")
        val quick = detail.mode == ConversationMode.QUICK_CHAT
        val runtime = quickChatRuntime
        if (quick) {
            // Both availability checks run before postMessage, so a refused quick chat stores no
            // message.
            if (runtime == null) return ServiceResult.Failure("UNAVAILABLE", "No response runtime is available on this host; nothing was stored")
            runtime.availability(conversationId)?.let { return ServiceResult.Failure("UNAVAILABLE", it) }
        }
        val posted = conversations.postMessage(conversationId, request.copy(conversationId = conversationId), attachments)
        // Any result that is not Ok is treated as a Failure and returned as it is.
        if (posted !is ServiceResult.Ok) return posted as ServiceResult.Failure
        val message = conversations.message(posted.value)!!
        // A null runtime here means an agent chat, since a quick chat without a runtime returned
        // earlier.
        if (!quick || runtime == null) {
            // Replies and quick-chat runs share the "message:" key prefix, so a repeated post with
            // the same key maps to the same run.
            replies?.invoke(conversationId, message.id, "message:" + request.idempotencyKey)
            return ServiceResult.Ok(SendConversationMessageResponse(message))
        }
        // If the run fails to start, the message is already stored; only the failure is returned.
        return when (val run = runtime.start(conversationId, message.id, "message:" + request.idempotencyKey)) {
            is ServiceResult.Ok -> ServiceResult.Ok(SendConversationMessageResponse(message, run.value))
            is ServiceResult.Failure -> run
        }
    }
}
