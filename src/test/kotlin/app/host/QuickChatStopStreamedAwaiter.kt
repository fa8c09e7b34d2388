/*
 * Suspends until the given deferred completes, or returns at once if it already has.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred

private class QuickChatStopStreamedAwaiter(
    private val streamed: CompletableDeferred<Unit>,
) {
    suspend fun await() {
        streamed.await()
    }
}
