/*
 * Emits a single fixed text chunk to the collector and returns.
 */
package app.host

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitRealSubsequentResponse(flow: FlowCollector<String>) {
    flow.emit("Real subsequent response")
}
