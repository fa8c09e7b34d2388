/*
 * Emits two text chunks, completes entered so a waiting test can proceed, then suspends until
 * release completes before emitting the third.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

suspend fun emitChunksUnderLock(
    entered: CompletableDeferred<Unit>,
    release: CompletableDeferred<Unit>,
    flow: FlowCollector<String>,
) {
    flow.emit("First ")
    flow.emit("second")
    entered.complete(Unit)
    release.await()
    flow.emit(" third")
}
