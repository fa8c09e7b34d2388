/*
 * Checks the store every 10 ms until the ready artifact for this plan and request exists.
 */
package app.host.delivery

import kotlinx.coroutines.delay

suspend fun waitForReadyArtifact(
    f: DeliverySerializedWritersTest.Fixture,
    request: DeliveryWriterHandoffRequest,
) {
    while (
        !f.f.store.artifactExists(DeliveryWriterHandoff.readyRef(f.plan, request))
    ) {
        // There is no cap on attempts.
        delay(10)
    }
}
