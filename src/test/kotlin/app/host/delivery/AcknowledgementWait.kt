/*
 * Polls every 10 ms until the flag is set, with no timeout.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun waitForAcknowledgement(acknowledged: Ref.BooleanRef) {
    while (!acknowledged.element) delay(10)
}
