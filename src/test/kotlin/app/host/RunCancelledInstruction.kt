/*
 * Simulates an instruction that signals entry, waits for cancellation, then holds its cleanup
 * until released before rethrowing the captured cancellation.
 */
package app.host

import app.shared.contracts.http.AgentRunDto
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

suspend fun runCancelledInstruction(
    run: AgentRunDto,
    entered: CompletableDeferred<Unit>,
    releaseCleanup: CompletableDeferred<Unit>,
): String {
    var failure: Throwable? = null
    entered.complete(Unit)
    try {
        awaitCancellation()
    } catch (exception: Throwable) {
        failure = exception
    }
    // NonCancellable lets this wait suspend even though the coroutine is already cancelled.
    withContext(NonCancellable) {
        awaitCleanupRelease(this, releaseCleanup)
    }
    throw failure!!
}
