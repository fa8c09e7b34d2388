/*
 * Polls the fixture's artifact store until ready.json exists in the worker directory derived from
 * the plan and request.
 */
package app.host.delivery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class WaitForReadyFile(
    private val f: DeliverySerializedWritersTest.Fixture,
    private val workerRequest: DeliveryNativeWorkerRequest,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (!f.f.store.artifactExists(
                DeliveryNativeWriterWorker.directory(
                    f.plan,
                    workerRequest,
                ) + "/ready.json",
            )
        ) {
            // With no timeout, the loop ends only on the file appearing or cancellation.
            delay(10)
        }
    }
}
