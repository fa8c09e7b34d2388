/*
 * Acts as the admission callback for worker.receive: it checks the admission against the plan and
 * parent grant, sets executed, and asserts that writer state and the index file's hash are
 * unchanged. It then commits, runs two checks and returns the writer's release.
 */
package app.host.delivery

import app.host.session.GitService
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals

internal class ReceiveAdmissionCheck(
    private val worker: DeliveryNativeWriterWorker,
    private val f: DeliverySerializedWritersTest.Fixture,
    private val parent: DeliveryWriterGrant,
    private val executed: Ref.BooleanRef,
    private val writer: DeliverySerializedWriters,
    private val before: String,
    private val index: String,
) : suspend (
    DeliveryNativeWorkerRequest,
    DeliveryNativeWorkerAdmission,
) -> DeliveryWriterRelease {
    override suspend fun invoke(
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
    ): DeliveryWriterRelease {
        worker.requireCaller(f.plan, parent, admission)
        executed.element = true
        // The parent must be the only grant, and a null status fails at checkNotNull first.
        assertEquals(parent, checkNotNull(writer.status(f.plan)).grants.single())
        assertEquals(
            before,
            GitService.fileSha256(Path.of(index).toFile()),
        )
        // The commit and both checks complete before the release that gives the return value.
        f.commit(0)
        writer.check(f.plan, 0)
        writer.check(f.plan, 1)
        return writer.release(f.plan)
    }
}
