package app.host.attachment

import app.host.conversation.QuickChatResponseRuntime
import app.host.provider.ModelStreamEvent
import kotlinx.coroutines.flow.Flow

// Grounds the turn on local text attachments, streams the grounded prompt
// upstream and wraps the resulting stream with attribution.
suspend fun groundAndStream(
    groundingService: LocalTextAttachmentGroundingService,
    convId: String,
    triggerMsgId: String,
    prepared: QuickChatResponseRuntime.ModelResolution.Available,
    upstream: suspend (String) -> Flow<ModelStreamEvent>,
    basePrompt: String,
): Flow<ModelStreamEvent> {
    // Grounding must be computed first, since both the prompt injection and the attribution
    // wrapper read the same result.
    val grounding = groundingService.groundForLocalTurn(
        convId,
        triggerMsgId,
        prepared.location,
        "local://llama-server",
    )
    val effective = groundingService.injectIntoQuickChatPrompt(basePrompt, grounding)
    // The upstream stream is started with the grounded prompt, not the base prompt, so attribution
    // matches what the model saw.
    return groundingService.wrapModelStreamWithAttribution(upstream(effective), grounding)
}
