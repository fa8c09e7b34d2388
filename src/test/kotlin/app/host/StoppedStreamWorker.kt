/*
 * Suspends until a runtime publishes its Job through entered, then returns that Job.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class StoppedStreamWorker(private val entered: CompletableDeferred<Job>) {
    suspend operator fun invoke(): Job = entered.await()
}
