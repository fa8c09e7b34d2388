/*
 * Builds a writer for the fixture, starts its run, and confirms that exactly one grant has been
 * recorded. It then cancels the run and returns the writer. The handoff tests begin from this
 * writer state.
 */
package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope

private class PrepareOriginalWriter(private val f: Fixture) {
    suspend operator fun invoke(scope: CoroutineScope): DeliverySerializedWriters {
        val writer = f.writer()
        // With UNDISPATCHED, the run executes right away, up to its first suspension, so any grant
        // it records before suspending is visible to the status read below.
        val operation = scope.async(start = CoroutineStart.UNDISPATCHED) {
            OriginalWriterOperation(writer, f)()
        }
        val granted = writer.status(f.plan) ?: error("Required value was null.")
        assertEquals(1, granted.grants.size)
        // Waits for the cancelled run to finish, so the writer returned to the caller has no run
        // still in progress.
        operation.cancelAndJoin()
        return writer
    }
}

private class OriginalWriterOperation(private val writers: DeliverySerializedWriters, private val f: Fixture) {
    suspend operator fun invoke(): DeliveryWriterProgress {
        return writers.run(f.plan)
    }
}

/** The plan's first turn granted by a writer whose run was then cancelled: the writer the handoff tests start from. */
internal suspend fun DeliverySerializedWritersTest.prepareOriginalWriter(f: Fixture): DeliverySerializedWriters =
    coroutineScope { PrepareOriginalWriter(f)(this) }
