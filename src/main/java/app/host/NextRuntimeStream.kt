/*
 * A cold flow where each collection increments calls once and emits one fixed text event.
 */
package app.host

import app.host.provider.ModelStreamEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.flow

private fun nextRuntimeStream(calls: AtomicInteger, startKey: String) = flow<ModelStreamEvent> {
    emitMustNotRepeat(calls)
}
