/*
 * Local ModelAdapter for tests whose generate and stream both throw RuntimeException with the
 * message provider down, while analyzeImage still returns n/a normally.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

class FailingModelAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelId = "cheapest-capable-default"
    override val modelName = "failing"
    override fun generate(prompt: String): String = throw RuntimeException("provider down")
    /**
     * Declared as Nothing because it only throws; onChunk is never called.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit): Nothing = throw RuntimeException("provider down")
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = "n/a"
}
