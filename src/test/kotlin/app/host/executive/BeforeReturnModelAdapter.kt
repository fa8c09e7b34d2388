/*
 * Test model adapter that returns a fixed string and runs a supplied callback just before
 * returning it, so a test can act while a model call is in progress.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

class BeforeReturnModelAdapter(
    private val beforeReturn: () -> Unit,
    private val output: String,
) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelId = "local-v2"
    override val modelName = "local-v2"

    override fun generate(prompt: String): String {
        beforeReturn()
        return output
    }

    /**
     * Sends the full output as one chunk, and the callback still fires because this goes through
     * generate.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        "n/a"
}
