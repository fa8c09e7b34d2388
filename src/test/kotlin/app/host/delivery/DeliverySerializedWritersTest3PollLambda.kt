/*
 * Suspends, polling every 10 ms, until the writer's status holds a grant at index.
 */
package app.host.delivery

import kotlinx.coroutines.delay

internal suspend fun deliverySerializedWritersTest3PollLambda(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
    index: Int,
) {
    while ((writer.status(f.plan)?.grants?.getOrNull(index)) == null) delay(10)
}
