/*
 * Emits a slow stream of one hundred numbered text events, completing the deferred once five have
 * been sent so callers can act mid-stream.
 */
package app.host

import app.host.provider.ModelStreamEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<ModelStreamEvent>.emitNumberedChunks(streamed: CompletableDeferred<Unit>) {
    repeat(100) { index ->
        emit(ModelStreamEvent.Text("chunk-$index "))
        // Fires only after chunk-4 is emitted, which is the fifth event.
        if (index == 4) streamed.complete(Unit)
        // A 30 ms pause per chunk stretches the stream to roughly three seconds.
        delay(30)
    }
}
