/*
 * Emits a single fixed text chunk to the collector and returns.
 */
package app.host

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitSuccessfulExplicitRetry(flow: FlowCollector<String>) {
    flow.emit("Successful explicit retry")
}
