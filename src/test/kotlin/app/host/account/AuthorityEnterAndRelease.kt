/*
 * Completes entered to signal arrival, then suspends until release completes, holding the caller
 * mid-call.
 */
package app.host.account

import kotlinx.coroutines.CompletableDeferred

internal class AuthorityEnterAndRelease(
    private val entered: CompletableDeferred<Unit>,
    private val release: CompletableDeferred<Unit>,
) {
    suspend fun run() {
        entered.complete(Unit)
        release.await()
    }
}
