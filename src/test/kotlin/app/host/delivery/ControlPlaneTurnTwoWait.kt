/*
 * Polls the writer's status every 10 ms until a grant exists at index 2, and fails once the run
 * completes without one.
 */
package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

private class ControlPlaneTurnTwoWait(
    private val writer: DeliverySerializedWriters,
    private val f: Fixture,
    private val operation: Deferred<DeliveryWriterProgress>,
) {
    suspend operator fun invoke() {
        while (true) {
            val progress = writer.status(f.plan)
            val grants = progress?.grants
            val orNull = if (progress != null && grants != null) {
                // Index 2 is zero-based, so it is the third grant; a list that holds only two
                // grants keeps the loop polling.
                grants.getOrNull(2)
            } else {
                null
            }
            val granted = orNull != null
            if (granted) return
            if (operation.isCompleted) break
            delay(10)
        }
        // Surfaces the operation's own exception first, if it threw one.
        operation.await()
        error("Serialized writer completed before granting turn 2")
    }
}
