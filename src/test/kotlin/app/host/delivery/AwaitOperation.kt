package app.host.delivery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun awaitOperation(
    operation: Deferred<DeliveryWriterProgress>,
) {
    // The awaited progress is discarded; a failed operation still rethrows here as an exception.
    operation.await()
}

/** Waits for the given writer operation and returns its progress. */
internal class AwaitOperation(
    private val operation: Deferred<DeliveryWriterProgress>,
) {
    /**
     * The scope argument is unused; it only gives this the same call shape as the other steps.
     */
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterProgress = operation.await()
}
