/*
 * Suspends until the deferred handoff receipt completes and discards the receipt.
 */
package app.host.delivery

import kotlinx.coroutines.Deferred

suspend fun awaitReceiptAt46(
    receiving: Deferred<DeliveryWriterHandoffReceipt>,
) {
    // Only completion matters here, and await rethrows any failure of the deferred.
    receiving.await()
}
