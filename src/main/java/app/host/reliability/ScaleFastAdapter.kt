package app.host.reliability

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

/**
 * Deterministic ModelAdapter fixture for scale tests.
 *
 *  - `stream()` emits the `generate()` result token by token;
 *  - `modelId` and `modelName` are stable so the model label can be asserted exactly.
 */
private class ScaleFastAdapter : ModelAdapter {
    /**
     * Reports a local provider with vision enabled, unlike the soak fixture, which starts with
     * vision off.
     */
    override val provider: ModelProvider = ModelProvider.OLLAMA
    override val isLocal: Boolean = true
    override val supportsVision: Boolean = true
    override val modelId: String = "model-local"
    override val modelName: String = "local-dev"

    /**
     * The prompt is cut to its first 60 characters, so replies stay bounded however long the input
     * is; an empty prompt still yields the fixed prefix.
     */
    override fun generate(prompt: String): String = "[scale-fast] acknowledged: ${prompt.take(60)}"

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Emit per-token chunks with separators so the concatenated chunks
        // equal the non-streaming `generate(prompt)` result. Joining with ""
        // would lose inter-token whitespace ("word1 word2" → "word1word2").
        val tokens = generate(prompt).split(" ")
        tokens.forEachIndexed { i, tok ->
            onChunk(if (i == 0) tok else " $tok")
        }
    }

    /**
     * Echoes only the MIME type and byte count, so tests can assert the exact string without
     * comparing image content.
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        "[scale-fast vision] $mimeType ${imageBytes.size}B"
}
