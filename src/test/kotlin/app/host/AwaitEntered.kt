package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the stream signals, which happens after its first emit (or, for
 * emitChunksUnderLock, after its first two chunks).
 */
suspend fun CoroutineScope.awaitEntered(entered: CompletableDeferred<Unit>) {
    entered.await()
}
