/*
 * Grounds a prompt in local text attachments, streams the upstream model's reply to it, and wraps
 * that stream with attribution from the same grounding.
 */
package app.host.acceptance

import app.host.attachment.LocalTextAttachmentGroundingService
import app.host.conversation.QuickChatResponseRuntime
import app.host.provider.ModelStreamEvent
import kotlinx.coroutines.flow.Flow

private suspend fun groundedPromptStream(
    groundingService: LocalTextAttachmentGroundingService,
    convId: String,
    triggerMsgId: String,
    checked: QuickChatResponseRuntime.ModelResolution,
    upstream: suspend (String) -> Flow<ModelStreamEvent>,
    basePrompt: String,
): Flow<ModelStreamEvent> {
    // Any resolution other than Available fails here with ClassCastException.
    val available = checked as QuickChatResponseRuntime.ModelResolution.Available
    // Uses the resolved location and a fixed local llama-server endpoint.
    val grounding = groundingService.groundForLocalTurn(convId, triggerMsgId, available.location, "local://llama-server")
    val effectivePrompt = groundingService.injectIntoQuickChatPrompt(basePrompt, grounding)
    val modelStream = upstream.invoke(effectivePrompt)
    return groundingService.wrapModelStreamWithAttribution(modelStream, grounding)
}
