/*
 * Test model adapter whose generate ignores the prompt and always returns the string given at
 * construction; stream passes that string as a single chunk, and image analysis returns a constant
 * placeholder.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

class FixedOutputModelAdapter(private val output: String) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelId = "local-v2"
    override val modelName = "local-v2"

    override fun generate(prompt: String): String = output

    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        "n/a"
}
