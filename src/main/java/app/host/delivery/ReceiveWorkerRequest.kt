/*
 * Calls worker.receive for the plan with a ReceiveUnreachable callback, which throws if run; scope
 * goes unused.
 */
package app.host.delivery

import kotlinx.coroutines.CoroutineScope

internal class ReceiveWorkerRequest(
    private val worker: DeliveryNativeWriterWorker,
    private val f: DeliverySerializedWritersTest.Fixture,
    private val workerRef: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterRelease =
        worker.receive(f.plan, workerRef, ReceiveUnreachable())
}
