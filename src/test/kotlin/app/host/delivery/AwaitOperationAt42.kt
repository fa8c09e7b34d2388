/*
 * Suspends until the deferred writer operation finishes and returns its progress.
 */
package app.host.delivery

import kotlinx.coroutines.Deferred

suspend fun awaitOperationAt42(
    operation: Deferred<DeliveryWriterProgress>,
): DeliveryWriterProgress =
    operation.await()
