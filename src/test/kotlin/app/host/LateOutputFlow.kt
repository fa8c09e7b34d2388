/*
 * Emits a partial, signals entry, then waits for release before a second emit.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

private fun lateOutputFlow(
    entered: CompletableDeferred<Unit>,
    release: CompletableDeferred<Unit>,
): Flow<String> = flow {
    emit("Persisted partial")
    entered.complete(Unit)
    // NonCancellable keeps this wait going even if the collector is cancelled.
    withContext(NonCancellable) {
        release.await()
    }
    emit("Late output must not persist")
}
