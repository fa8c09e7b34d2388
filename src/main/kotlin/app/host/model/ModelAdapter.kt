package app.host.model

import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.domain.ModelProvider

/**
 * A model the agent runtime can ask directly. [stream] blocks its thread while the model writes
 * and hands over each piece as it arrives; the runtime runs it where an interrupt can stop it.
 */
interface ModelAdapter {
    val provider: ModelProvider
    val isLocal: Boolean
    val supportsVision: Boolean
    val modelName: String
    val modelId: String

    /**
     * The pinned identity of the model that answers, when the adapter knows it (definition,
     * provider, model and digest). Executive validation records it with each output; null means
     * only the adapter's own names are known.
     */
    val executionIdentity: ExecutiveModelIdentity? get() = null

    fun generate(prompt: String): String

    fun stream(prompt: String, onChunk: (String) -> Unit)

    fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String

    /** How a stream ended when the model reports the outcome instead of throwing. */
    sealed interface StreamResult {
        /** The model finished; [toolCalls] are the tool requests it made, if any. */
        data class Success(val toolCalls: List<String>) : StreamResult
        data class Error(val message: String) : StreamResult
    }
}

/**
 * The development model: answers at once on this machine with a reply built from the prompt,
 * so the host can be run and tried with no model server.
 */
class DevModelAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelName = "Development model"
    override val modelId = "dev-local"

    override fun generate(prompt: String): String =
        "[dev] I read your request (${prompt.length} characters): ${prompt.lineSequence().lastOrNull { it.isNotBlank() && !it.endsWith(":") }?.take(200).orEmpty()}"

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        generate(prompt).split(" ").forEachIndexed { i, word -> onChunk(if (i == 0) word else " $word") }
    }

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        throw UnsupportedOperationException("The development model does not read images")
}
