/*
 * Fake local model adapter whose generate echoes the first 60 prompt characters in a fixed reply,
 * and whose stream sends that same reply word by word with no delay.
 */
package app.host.reliability

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

/** Fast fake provider (no artificial stream delay). */
internal class FastAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = true
    override val modelId = "model-local"
    override val modelName = "local-dev"
    override fun generate(prompt: String) = "[dev-fast] acknowledged: ${prompt.take(60)}"
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Puts the space back before every word but the first, so the joined chunks equal the
        // generate text.
        generate(prompt).split(" ").forEachIndexed { i, t -> onChunk(if (i == 0) t else " $t") }
    }
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = ""
}
