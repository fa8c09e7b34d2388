package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends on the handoff until a receipt for this ref is produced; the scope argument is not
 * used.
 */
private class Receiving(
    private val handoff: DeliveryWriterHandoff,
    private val f: Fixture,
    private val ref: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterHandoffReceipt {
        val receipt = handoff.receive(f.plan, ref)
        return receipt
    }
}
