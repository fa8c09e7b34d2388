/*
 * Calls worker.receive for the plan under workerRef and passes a ReceiveAdmissionCheck built from
 * these fields as the callback, so that its assertions run inside admission.
 */
package app.host.delivery

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ReceiveWriterRelease(
    private val worker: DeliveryNativeWriterWorker,
    private val f: DeliverySerializedWritersTest.Fixture,
    private val workerRef: String,
    private val parent: DeliveryWriterGrant,
    private val executed: Ref.BooleanRef,
    private val writer: DeliverySerializedWriters,
    private val before: String,
    private val index: String,
) {
    /**
     * scope is never read, and every field except worker, f and workerRef is only forwarded to the
     * callback.
     */
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterRelease =
        worker.receive(
            f.plan,
            workerRef,
            ReceiveAdmissionCheck(
                worker,
                f,
                parent,
                executed,
                writer,
                before,
                index,
            ),
        )
}
