package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.test.assertEquals

private class Acknowledge(
    private val handoff: DeliveryWriterHandoff,
    private val f: Fixture,
    private val ref: String,
    private val request: DeliveryWriterHandoffRequest,
) {
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterHandoffReceipt {

        // Receiving starts first so it is already waiting when acknowledgement happens.
        val receiving = scope.async {
            Receiving(handoff, f, ref)(this)
        }

        // The timeout step must finish within ten seconds before the connection is acknowledged.
        withTimeout<Unit>(10_000) {
            Timeout(f, request)()
        }
        val accepted = handoff.acknowledgeConnection(f.plan, ref)
        val receipt = accepted

        val o1 = receiving.await()
        // The receiver must get the same receipt the acknowledgement returned.
        assertEquals(receipt, o1)
        return accepted
    }
}
