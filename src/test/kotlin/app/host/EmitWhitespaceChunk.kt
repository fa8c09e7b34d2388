/*
 * Emits one chunk made only of three spaces, with no other text.
 */
package app.host

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitWhitespaceChunk(flow: FlowCollector<String>) {
    flow.emit("   ")
}
