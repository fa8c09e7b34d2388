package app.host

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the stream signals, which happens after its first emit.
 */
private suspend fun awaitEntered(entered: CompletableDeferred<Unit>) {
    entered.await()
}
