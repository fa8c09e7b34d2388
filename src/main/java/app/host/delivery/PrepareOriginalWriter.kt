package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlin.test.assertEquals

private class PrepareOriginalWriter(private val f: Fixture) {
    suspend operator fun invoke(scope: CoroutineScope): DeliverySerializedWriters {
        val writer = f.writer()
        // Undispatched start runs the operation inline up to its first suspension, so status is
        // readable right after.
        val operation = scope.async(start = CoroutineStart.UNDISPATCHED) {
            OriginalWriterOperation(writer, f)()
        }
        val granted = writer.status(f.plan) ?: error("Required value was null.")
        // Exactly one grant must exist before the run is cancelled.
        assertEquals(1, granted.grants.size)
        // Cancelling leaves the writer with that first grant recorded for later steps.
        operation.cancelAndJoin()
        return writer
    }
}
