/*
 * Has the same count-then-emit shape, so a calls value above one means the flow was collected
 * again.
 */
package app.host

import app.host.provider.ModelStreamEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<ModelStreamEvent>.emitMustNotRepeat(calls: AtomicInteger) {
    calls.incrementAndGet()
    emit(ModelStreamEvent.Text("Must not repeat"))
}
