/*
 * Suspends until the deferred writer release completes and returns it unchanged.
 */
package app.host.delivery

import kotlinx.coroutines.Deferred

suspend fun awaitReleaseReceiving(
    receiving: Deferred<DeliveryWriterRelease>,
): DeliveryWriterRelease =
    receiving.await()
