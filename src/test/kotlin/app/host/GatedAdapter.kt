package app.host

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

/**
 * A [ModelAdapter] that blocks inside [stream] until [gate] is counted down.
 *
 * Contract:
 *   - [streamEntered] is counted down on the first stream call.
 *   - The adapter waits up to 5 s for [gate] before resuming.
 *   - If the gate times out, the adapter resumes automatically to bound the test.
 */
internal class GatedAdapter(private val gate: java.util.concurrent.CountDownLatch) : ModelAdapter {
    override val provider    = ModelProvider.OLLAMA
    override val isLocal     = true
    override val supportsVision = false
    override val modelName   = "local-dev"
    override val modelId     = "model-local"

    /** Counted down on the first stream call. */
    val streamEntered = java.util.concurrent.CountDownLatch(1)

    override fun generate(prompt: String): String = "[gated] $prompt"

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // The first chunk is sent before streamEntered is signalled, so a waiting test already
        // sees partial output.
        onChunk("[gated] starting ")
        streamEntered.countDown()
        // The await result is ignored. After a timeout the stream still finishes normally rather
        // than failing.
        gate.await(5, java.util.concurrent.TimeUnit.SECONDS)
        // This is emitted whether the gate opened or timed out.
        onChunk(" finished")
    }

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String = ""
}
