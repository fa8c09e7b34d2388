/*
 * Emits one fixed text chunk to the given collector, then returns.
 */
package app.host

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitActualTestAdapterResponse(flow: FlowCollector<String>) {
    flow.emit("Actual test adapter response")
}
