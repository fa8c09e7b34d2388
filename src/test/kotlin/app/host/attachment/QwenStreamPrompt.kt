/*
 * Streams a prompt with usage reporting through the adapter, always using one fixed model
 * identifier.
 */
package app.host.attachment

import app.host.provider.ModelStreamEvent
import app.host.seed.EnterpriseQwenModelProviderAdapter
import kotlinx.coroutines.flow.Flow

suspend fun EnterpriseQwenModelProviderAdapter.qwenStreamPrompt(prompt: String): Flow<ModelStreamEvent> =
    streamChatWithUsage("qwen2.5-1.5b-instruct-q4_k_m", prompt)
