package app.host.attachment

import app.host.agent.AgentResponseRuntime
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolves every request to a fixed locally installed model whose generation
 * captures the prompt and emits canned output.
 */
private class CannedModelResolver(
    private val capturedAgentPrompt: AtomicReference<String>
) : AgentResponseRuntime.ModelResolver {
    /**
     * Ignores modelId, mode and privacyModeEnabled; every call yields the same installed local
     * model, so privacy mode never changes the outcome. Each generation overwrites
     * capturedAgentPrompt, leaving only the latest prompt.
     */
    override suspend fun resolve(
        modelId: String?,
        mode: String,
        privacyModeEnabled: Boolean
    ): AgentResponseRuntime.ModelResolver.ResolvedModel =
        AgentResponseRuntime.ModelResolver.ResolvedModel(
            modelId = "qwen2.5-1.5b-instruct-q4_k_m",
            displayName = "Colter Local Qwen",
            installedLocal = true,
            generate = { prompt, onChunk ->
                capturePromptAndReply(capturedAgentPrompt, prompt, onChunk)
            }
        )
}
