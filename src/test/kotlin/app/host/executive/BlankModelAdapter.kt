/*
 * Local, non-vision ModelAdapter test double whose generate returns only whitespace; stream passes
 * that same text to onChunk as a single chunk.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

class BlankModelAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelId = "cheapest-capable-default"
    override val modelName = "blank"
    /**
     * Two spaces make the text non-empty but blank, so an isEmpty check and an isBlank check give
     * different answers.
     */
    override fun generate(prompt: String) = "  "
    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = "n/a"
}
