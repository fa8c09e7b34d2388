/*
 * Non-local, OpenAI-compatible ModelAdapter for tests that sets the caller's shared BooleanRef to
 * true whenever generate runs, so a test can see whether this remote model was reached.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider
import kotlin.jvm.internal.Ref.BooleanRef

class CloudModelAdapter(private val invoked: BooleanRef) : ModelAdapter {
    override val provider = ModelProvider.OPENAI_COMPATIBLE
    override val isLocal = false
    override val supportsVision = false
    override val modelId = "cloud-model"
    override val modelName = "cloud-model"
    override fun generate(prompt: String): String { invoked.element = true; return "should not run" }
    /**
     * Delegates to generate, so a streaming call also sets the flag.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = "n/a"
}
