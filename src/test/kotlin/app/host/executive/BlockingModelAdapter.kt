/*
 * Local ModelAdapter for tests that holds a generation call open. The caller supplies a shared
 * counter and two latches, waits on enteredModel to know a call is in flight, then counts down
 * releaseModel to let it return.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Counts calls, signals entry and waits until released before answering. */
class BlockingModelAdapter(
    private val callCount: AtomicInteger,
    private val enteredModel: CountDownLatch,
    private val releaseModel: CountDownLatch,
) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelId = "cheapest-capable-default"
    override val modelName = "blocking-test"
    override fun generate(prompt: String): String {
        callCount.incrementAndGet()
        enteredModel.countDown()
        // If releaseModel is not counted down within five seconds, await returns false and check
        // throws IllegalStateException instead of returning.
        check(releaseModel.await(5, TimeUnit.SECONDS))
        return "completed once"
    }
    /**
     * Goes through generate, so a streaming call is counted, blocks the same way and emits one
     * chunk.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = "n/a"
}
