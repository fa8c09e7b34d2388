package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until emitChunksUnderLock has sent its first two chunks.
 */
suspend fun CoroutineScope.awaitEntered(entered: CompletableDeferred<Unit>) {
    entered.await()
}
