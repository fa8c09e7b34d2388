package app.host.delivery

import kotlinx.coroutines.Deferred

internal suspend fun awaitOperation(
    operation: Deferred<DeliveryWriterProgress>,
) {
    // The awaited progress is discarded; a failed operation still rethrows here as an exception.
    operation.await()
}
