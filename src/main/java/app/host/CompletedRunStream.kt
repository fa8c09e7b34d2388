/*
 * Wraps the partial-then-hold emitter in a cold flow, so every collection reruns it from the
 * start.
 */
package app.host

import app.host.provider.ModelStreamEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.flow

private fun completedRunStream(entered: CompletableDeferred<Unit>) = flow<ModelStreamEvent> {
    emitPartialThenHold(entered)
}
