/*
 * Chat runtime that signals it has started by completing the entered deferred, then suspends until
 * its coroutine is cancelled, without emitting any chunk.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation

class OrdinaryChatStartKeyRuntime(
    private val entered: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke(prompt: String, onChunk: (String) -> Unit) {
        entered.complete(Unit)
        awaitCancellation()
    }
}
