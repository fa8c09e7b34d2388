/*
 * Polls every 10 ms, with no timeout, until the flag becomes true.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref

private suspend fun awaitFinalAccepted(finalAccepted: Ref.BooleanRef) {
    while (!finalAccepted.element) {
        kotlinx.coroutines.delay(10)
    }
}
