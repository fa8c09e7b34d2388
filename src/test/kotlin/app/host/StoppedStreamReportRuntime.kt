/*
 * Chat runtime that hands its own coroutine Job out through the entered deferred, then waits to be
 * cancelled and reports that stop as an I/O error.
 */
package app.host

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job

class StoppedStreamReportRuntime(private val entered: CompletableDeferred<Job>) {
    suspend operator fun invoke(prompt: String, onChunk: (String) -> Unit) {
        // Publishing the current Job before suspending lets whoever awaits entered cancel exactly
        // this running call.
        entered.complete(kotlinx.coroutines.currentCoroutineContext().job)
        try {
            // The original cancellation stays reachable as the cause of the IOException.
            awaitCancellation()
        } catch (cancellation: CancellationException) {
            // Surface the stop as a wrapped I/O failure from the provider.
            throw IOException("provider connection closed", cancellation)
        }
    }
}
