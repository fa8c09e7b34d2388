/*
 * Gives a vision-capable local adapter that answers instantly with canned text built from its
 * input. The stream output rebuilds exactly what generate returns.
 */
package app.host

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

/** Fast in-process dev adapter: returns a quick canned reply with no model download. */
internal class FastAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = true
    override val modelName = "local-dev"
    override val modelId = "model-local"
    /**
     * Only the first 60 characters of the prompt are echoed, so a 100-character prompt yields its
     * first 60.
     */
    override fun generate(prompt: String): String = "[dev-fast] acknowledged: ${prompt.take(60)}"
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        val words = generate(prompt).split(" ")
        // Every word after the first gets a leading space, so "a b" streams as "a" then " b" and
        // the chunks join back to the generate reply.
        words.forEachIndexed { i, w -> onChunk(if (i == 0) w else " $w") }
    }
    /**
     * Reports only the MIME type and byte count, e.g. three PNG bytes give "[dev-fast vision]
     * image/png 3B".
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        "[dev-fast vision] $mimeType ${imageBytes.size}B"
}
