/*
 * Checks an admitted worker request from inside the receive callback. The caller must match the
 * plan's grant, the request must equal the expected one, the source file must already hold the new
 * content, and the index hash must be unchanged.
 */
package app.host.delivery

import app.host.session.GitService
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlinx.coroutines.awaitCancellation

internal suspend fun receiveAdmittedRequest(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
    worker: DeliveryNativeWriterWorker,
    request: DeliveryNativeWorkerRequest,
    source: DeliverySourceChange,
    indexBefore: String,
    index: Path,
    acknowledged: Ref.BooleanRef,
    admittedRequest: DeliveryNativeWorkerRequest,
    admission: DeliveryNativeWorkerAdmission,
): DeliveryWriterRelease {
    // checkNotNull throws on a missing status, and single() throws unless exactly one grant
    // exists.
    val parent = checkNotNull(writer.status(f.plan)).grants.single()
    worker.requireCaller(f.plan, parent, admission)
    assertEquals(request, admittedRequest)
    assertEquals(source.content, Files.readString(f.selected.resolve(source.path)))
    assertEquals(indexBefore, GitService.fileSha256(index.toFile()))
    // Set only after every assertion passes, so a waiter sees true only on success.
    acknowledged.element = true
    // Suspends until cancelled, so no release is returned normally.
    awaitCancellation()
}
