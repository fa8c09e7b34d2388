/*
 * Runs both sides of a writer handoff at once and checks that they end up with the same receipt.
 * The receive for [ref] is launched in a child coroutine first. The code then waits, for at most
 * 10 seconds, for the request's ready marker before it acknowledges the connection for the
 * fixture's plan. Awaiting the receiver last means a failure on either side fails the test.
 */
package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

private class Acknowledge(
    private val handoff: DeliveryWriterHandoff,
    private val f: Fixture,
    private val ref: String,
    private val request: DeliveryWriterHandoffRequest,
) {
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterHandoffReceipt {

        // Launched before the ready wait, so the receiver is already pending by the time the
        // connection is acknowledged.
        val receiving = scope.async {
            Receiving(handoff, f, ref)(this)
        }

        // If the marker has not appeared after 10 000 ms, withTimeout throws and the
        // acknowledgement is never sent.
        withTimeout<Unit>(10_000) {
            Timeout(f, request)()
        }
        val accepted = handoff.acknowledgeConnection(f.plan, ref)
        val receipt = accepted

        // Awaiting here rethrows any failure from the receiver, and the assertion then requires
        // the receiver's receipt to equal the one the acknowledgement returned.
        val o1 = receiving.await()
        assertEquals(receipt, o1)
        return accepted
    }
}

private class Receiving(
    private val handoff: DeliveryWriterHandoff,
    private val f: Fixture,
    private val ref: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterHandoffReceipt {
        return handoff.receive(f.plan, ref)
    }
}

/** Waits until the receiver of [request] has published its ready marker. */
private class Timeout(private val f: Fixture, private val request: DeliveryWriterHandoffRequest) {
    suspend operator fun invoke() = waitForReadyArtifact(f, request)
}

/** Receives the handoff stored at [ref] while the holder acknowledges it; returns the receipt both sides got. */
internal suspend fun acknowledgeHandoff(
    handoff: DeliveryWriterHandoff,
    f: Fixture,
    ref: String,
    request: DeliveryWriterHandoffRequest,
    scope: CoroutineScope,
): DeliveryWriterHandoffReceipt = Acknowledge(handoff, f, ref, request)(scope)
