package app.host

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the producing flow signals it has emitted its first item.
 */
private suspend fun kotlinx.coroutines.CoroutineScope.awaitEntered(entered: CompletableDeferred<Unit>) {
    entered.await()
}
