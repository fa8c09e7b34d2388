/*
 * Chat runtime that emits one partial chunk, publishes its coroutine Job through entered, then
 * suspends until cancelled.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job

class StoppedStreamStaysCancelledRuntime(private val entered: CompletableDeferred<Job>) {
    suspend operator fun invoke(prompt: String, onChunk: (String) -> Unit) {
        // The chunk goes out before entered completes, so anyone awaiting entered has already
        // received the partial text.
        onChunk("[resolved] partial")
        entered.complete(kotlinx.coroutines.currentCoroutineContext().job)
        awaitCancellation()
    }
}
