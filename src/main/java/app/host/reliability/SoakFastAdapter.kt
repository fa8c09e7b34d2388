package app.host.reliability

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

/**
 * Deterministic, instantaneous adapter fixture for the soak harness and
 * reliability tests. Returns a stable echo so results are reproducible
 * run-after-run. `stream()` emits per-token chunks rather than a single chunk.
 */
private class SoakFastAdapter : ModelAdapter {
    override val provider: ModelProvider = ModelProvider.OLLAMA
    override val isLocal: Boolean = true
    /**
     * Declared var, so a test can switch vision support on after construction; it starts false.
     */
    override var supportsVision: Boolean = false
    override val modelId: String = "model-local"
    override val modelName: String = "local-dev"

    // Deterministic acknowledgement echoing the start of the prompt.
    override fun generate(prompt: String): String = "[soak] ok ${prompt.take(40)}"

    /**
     * Splitting on single spaces and re-adding the space before every token after the first makes
     * the joined chunks equal generate(prompt), including runs of spaces, which become empty
     * tokens.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Per-token streaming of the `generate()` result.
        val tokens = generate(prompt).split(" ")
        tokens.forEachIndexed { i, tok -> onChunk(if (i == 0) tok else " $tok") }
    }

    /**
     * Always returns an empty string, whatever image is passed.
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = ""
}
