/*
 * Emits one partial chunk, then ends the stream by throwing a cancellation exception.
 */
package app.host

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitPartialThenCancel(flow: FlowCollector<String>) {
    flow.emit("Partial before provider failure")
    throw CancellationException("fixture provider abort")
}
