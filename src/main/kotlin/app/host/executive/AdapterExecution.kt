package app.host.executive

import app.host.model.ModelRequest
import app.shared.domain.ModelProvider

/** What a model adapter declares it can do: who serves it, whether on this machine, whether it reads images. */
data class AdapterCapabilities(val provider: ModelProvider, val local: Boolean, val vision: Boolean) {
    /**
     * This is the conservative default: an adapter that declares nothing is never offered
     * local-only or image work.
     */
    companion object {
        /** Nothing declared: taken as remote and text-only. */
        val UNDECLARED = AdapterCapabilities(ModelProvider.OPENAI_COMPATIBLE, local = false, vision = false)
    }
}

/** A model served on this machine (Ollama): local and text-only. */
object LocalLlmAdapter {
    val CAPABILITIES = AdapterCapabilities(ModelProvider.OLLAMA, local = true, vision = false)
}

/** One model call in the execution form: the request and the model it is meant for. */
data class AdapterExecutionRequest(val request: ModelRequest, val executionTarget: String) {
    /**
     * The prompt is read through from the request on every access, so it cannot differ from the
     * request it belongs to.
     */
    val prompt: String get() = request.prompt
}

/** The answer to an [AdapterExecutionRequest], with the adapter's token estimates. */
data class AdapterExecutionResult(
    val requestId: String,
    val output: String,
    val executionTarget: String,
    val estimatedInputTokens: Int,
    val estimatedOutputTokens: Int,
)
