/*
 * Emits a single text event after bumping calls, so a caller can count collections.
 */
package app.host

import app.host.provider.ModelStreamEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<ModelStreamEvent>.emitFinishedResponse(calls: AtomicInteger) {
    // Counting before emit still records the call if the collector stops at the first event.
    calls.incrementAndGet()
    emit(ModelStreamEvent.Text("Finished response"))
}
