/*
 * Starts the worker's receive loop for the plan and worker reference. Each admitted request and
 * its admission go to receiveAdmittedRequest, along with the expected request, source change,
 * index hash and acknowledgement flag.
 */
package app.host.delivery

import java.nio.file.Path
import kotlin.jvm.internal.Ref

private suspend fun receiveWorkerRequests(
    worker: DeliveryNativeWriterWorker,
    f: DeliverySerializedWritersTest.Fixture,
    workerRef: String,
    writer: DeliverySerializedWriters,
    request: DeliveryNativeWorkerRequest,
    source: DeliverySourceChange,
    indexBefore: String,
    index: Path,
    acknowledged: Ref.BooleanRef,
): DeliveryWriterRelease = worker.receive(f.plan, workerRef) { admittedRequest, admission ->
    receiveAdmittedRequest(
        writer, f, worker, request, source, indexBefore, index,
        acknowledged, admittedRequest, admission,
    )
}
