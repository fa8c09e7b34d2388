/*
 * A cold flow where each collection increments calls once, then emits one finished text event.
 */
package app.host

import app.host.provider.ModelStreamEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.flow

private fun runtimeStream(calls: AtomicInteger) = flow<ModelStreamEvent> {
    emitFinishedResponse(calls)
}
