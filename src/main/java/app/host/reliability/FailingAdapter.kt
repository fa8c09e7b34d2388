package app.host.reliability

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

// ── Test doubles ────────────────────────────────────────────────────────────────

/** A model adapter that always throws. */
private class FailingAdapter(private val reason: String) : ModelAdapter {
    /**
     * Fixed metadata matching a local model, so the double can stand in wherever a local adapter
     * is expected.
     */
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override var supportsVision: Boolean = false
        private set
    override val modelId = "model-local"
    override val modelName = "local-dev"

    /**
     * Every call throws with the given reason; the Nothing return type tells callers no value ever
     * comes back.
     */
    override fun generate(prompt: String): Nothing = throw RuntimeException(reason)

    override fun stream(prompt: String, onChunk: (String) -> Unit): Nothing = throw RuntimeException(reason)

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): Nothing =
        throw RuntimeException(reason)
}
