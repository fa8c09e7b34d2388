/*
 * Test model adapter that stores each prompt it receives in a shared reference and returns a fixed
 * string, so a test can check the exact prompt the code under test built.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider
import kotlin.jvm.internal.Ref

class CapturingModelAdapter(
    private val generatedPrompt: Ref.ObjectRef<String?>,
    private val output: String,
) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelId = "local-v2"
    override val modelName = "local-v2"

    override fun generate(prompt: String): String {
        // Overwrites the reference, so after several calls only the last prompt remains.
        generatedPrompt.element = prompt
        return output
    }

    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        "n/a"
}
