/*
 * Fakes a local text model whose output follows from its inputs: generate returns the prefix, a
 * space and the prompt's first 40 characters, stream sends that same text word by word, and image
 * analysis returns only the prefix.
 */
package app.host

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

/** A [ModelAdapter] that answers with [prefix] and the prompt's first words, [delayMs] apart. */
internal class PrefixedAdapter(private val prefix: String, private val delayMs: Long = 0) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelName = "prefixed"
    override val modelId = "model-prefixed"

    override fun generate(prompt: String): String = "$prefix ${prompt.take(40)}"

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Chunks rejoin exactly: "P hi there" gives "P", " hi", " there".
        generate(prompt).split(" ").forEachIndexed { i, word ->
            if (delayMs > 0) Thread.sleep(delayMs)
            onChunk(if (i == 0) word else " $word")
        }
    }

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = prefix
}
