/*
 * Signals entered, then suspends until cancelled, so it never emits a chunk or returns normally.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation

suspend fun runLegacyInstructionUntilCancelled(
    entered: CompletableDeferred<Unit>,
    prompt: String,
    chunk: (String) -> Unit,
) {
    entered.complete(Unit)
    awaitCancellation()
}
