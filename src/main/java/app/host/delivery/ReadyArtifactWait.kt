/*
 * Polls the store every 10 ms until the worker directory for this plan and request holds
 * ready.json, with no timeout.
 */
package app.host.delivery

import kotlinx.coroutines.delay

private suspend fun waitForReadyArtifact(
    f: DeliverySerializedWritersTest.Fixture,
    request: DeliveryNativeWorkerRequest,
) {
    val readyReference =
        "${DeliveryNativeWriterWorker.directory(f.plan, request)}/ready.json"
    while (!f.f.store.artifactExists(readyReference)) delay(10)
}
