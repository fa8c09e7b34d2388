/*
 * Suspends until the deferred is completed with a Job, then returns that job.
 */
package app.host

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal suspend fun stoppedResolvedStreamWorker(entered: CompletableDeferred<Job>): Job {
    return entered.await()
}
