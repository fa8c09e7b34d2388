/*
 * Emits 100 numbered chunks and completes the shared deferred after the fifth, so a waiter resumes
 * while the stream is still running.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class QuickChatStopChunkEmitter(
    private val streamed: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke(flow: FlowCollector<String>) {
        repeat(100) { index ->
            flow.emit("chunk-$index ")
            // Signals that several chunks have already been streamed.
            if (index == 4) {
                streamed.complete(Unit)
            }
            // At 30 ms per pause, the full stream lasts about three seconds.
            delay(30)
        }
    }
}
