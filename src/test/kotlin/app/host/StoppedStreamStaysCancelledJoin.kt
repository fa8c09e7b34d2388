/*
 * Suspends the caller until the given worker job has completed.
 */
package app.host

import kotlinx.coroutines.Job

class StoppedStreamStaysCancelledJoin(private val worker: Job) {
    suspend operator fun invoke() {
        worker.join()
    }
}
