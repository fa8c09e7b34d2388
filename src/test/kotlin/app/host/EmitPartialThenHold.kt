/*
 * Emits one partial event, signals entered, then suspends so the collector stays mid-stream.
 */
package app.host

import app.host.provider.ModelStreamEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<ModelStreamEvent>.emitPartialThenHold(entered: CompletableDeferred<Unit>) {
    emit(ModelStreamEvent.Text("Partial"))
    // Because this completes after emit returns, a waiter on entered knows the partial event was
    // delivered.
    entered.complete(Unit)
    // delay is cancellable, so cancelling the collector ends this ten-second hold early.
    delay(10_000)
}
