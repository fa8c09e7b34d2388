/*
 * Gives a model adapter that reports itself as a local, non-vision OLLAMA model and throws a
 * RuntimeException carrying the supplied reason from every operation, for driving failure paths.
 */
package app.host

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

/**
 * A [ModelAdapter] that throws with [reason] whenever it is invoked.
 */
internal class FailingAdapter(private val reason: String) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelId = "model-local"
    override val modelName = "local-dev"
    /**
     * Declaring Nothing records that this call never returns normally, so callers only ever see
     * the exception.
     */
    override fun generate(prompt: String): Nothing = throw RuntimeException(reason)
    override fun stream(prompt: String, onChunk: (String) -> Unit) = throw RuntimeException(reason)
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): Nothing =
        throw RuntimeException(reason)
}
