/*
 * Polls the writer's status for the plan every 10 ms until the grant at [index] exists, and
 * returns once it does.
 */
package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

private class ControlPlaneGrantWait(
    private val writer: DeliverySerializedWriters,
    private val f: Fixture,
    private val index: Int,
    private val operation: Deferred<DeliveryWriterProgress>,
) {
    suspend operator fun invoke() {
        while (true) {
            val progress = writer.status(f.plan)
            val grants = progress?.grants
            val orNull = if (progress != null && grants != null) grants.getOrNull(index) else null
            val granted = orNull != null
            if (granted) return
            // Completion is checked only after the grant test, so a grant that is already visible
            // still counts.
            if (operation.isCompleted) break
            delay(10)
        }
        // Rethrows the operation's failure if it failed; otherwise the error reports that the turn
        // was never granted.
        operation.await()
        error("Serialized writer completed before granting turn $index")
    }
}
