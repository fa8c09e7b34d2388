/*
 * Suspends until entered completes, and rethrows any exception it completes with.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun awaitOrdinaryChatEntered(
    scope: CoroutineScope,
    entered: CompletableDeferred<Unit>,
) {
    entered.await()
}
