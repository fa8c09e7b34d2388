package app.host.delivery

import kotlinx.coroutines.delay

private class DeliverySerializedWritersTestAcknowledgeWait(
    private val f: DeliverySerializedWritersTest.Fixture,
    private val request: DeliveryWriterHandoffRequest,
) {
    // Polls until the ready marker for the handoff request has been written.
    suspend operator fun invoke() {
        // Has no timeout: if the ready marker never appears, this loops forever.
        while (!f.f.store.artifactExists(DeliveryWriterHandoff.readyRef(f.plan, request))) {
            // Sleeps between checks so the wait suspends rather than busy-spinning.
            delay(10)
        }
    }
}
