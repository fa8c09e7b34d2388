package app.host.delivery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/** Waits for the given writer operation and returns its progress. */
internal class AwaitOperation(
    private val operation: Deferred<DeliveryWriterProgress>,
) {
    /**
     * The scope argument is unused; it only gives this the same call shape as the other steps.
     */
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterProgress = operation.await()
}
