/*
 * Suspends until entered completes, which marks that the legacy path has started.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun awaitLegacyEntered(
    scope: CoroutineScope,
    entered: CompletableDeferred<Unit>,
) {
    entered.await()
}
