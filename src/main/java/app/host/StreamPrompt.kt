/*
 * Streams the test's scripted events for a prompt, recording the prompt first.
 */
package app.host

import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.ModelUsageDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private suspend fun QuickChatResponseRuntimeTest.streamPrompt(prompt: String): Flow<ModelStreamEvent> = flow {
    prompts += prompt
    response(prompt).collect { event -> emit(event) }
    // Usage comes last, and only when reportedUsage is non-null.
    reportedUsage?.let { emit(ModelStreamEvent.Usage(it)) }
}
