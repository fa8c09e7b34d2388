/*
 * Suspends the caller until releaseCleanup completes, and rethrows if it completes exceptionally.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun awaitCleanupRelease(
    scope: CoroutineScope,
    releaseCleanup: CompletableDeferred<Unit>,
) {
    releaseCleanup.await()
}
