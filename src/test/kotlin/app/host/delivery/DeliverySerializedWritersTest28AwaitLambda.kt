/*
 * Suspends on the operation and yields its progress, or rethrows its failure.
 */
package app.host.delivery

import kotlinx.coroutines.Deferred

internal suspend fun deliverySerializedWritersTest28AwaitLambda(
    operation: Deferred<DeliveryWriterProgress>,
) = operation.await()
