/*
 * Test callable that suspends its caller until the shared entered deferred is completed elsewhere.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class WorkerEntryWaiter(
    private val entered: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        entered.await()
    }
}
