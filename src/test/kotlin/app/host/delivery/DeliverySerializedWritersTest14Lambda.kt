/*
 * Checks recovery when the first writer fails right after its release commit. The failure leaves
 * active claims empty and moves the registered head to the release's source commit, but the
 * grant's releasedAt stays null. A fresh writer on the same fixture then closes that grant at the
 * release commit and opens a second, DESKTOP-lane grant that expects the released head.
 */
package app.host.delivery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

internal suspend fun CoroutineScope.deliverySerializedWritersTest14Lambda(
    test: DeliverySerializedWritersTest,
) = test.run {
    val f = Fixture()
    f.use { f ->
        val first = f.writer { checkpoint ->
            if (checkpoint == DeliveryWriterCheckpoint.RELEASE_COMMITTED) {
                // Throwing here stops the writer after the release is committed but before its
                // grant is marked released.
                throw IllegalStateException("Controlled release interruption")
            }
        }
        // UNDISPATCHED runs the writer at once up to its first suspension, so it is already
        // waiting when commit(0) and the checks below drive it.
        val operation1 = async(start = CoroutineStart.UNDISPATCHED) {
            first.run(f.plan)
        }
        f.commit(0)
        first.check(f.plan, 0)
        first.check(f.plan, 1)
        val release = first.release(f.plan)

        assertFailsWith<IllegalStateException> {
            withTimeout(10_000) {
                operation1.await()
            }
        }
        assertTrue(f.claims.activeForRepository(f.repositoryId).isEmpty())
        assertEquals(
            release.sourceCommit,
            f.registrations.find(f.worktreeId)?.currentHead,
        )
        // This is the half-finished state the restored writer has to repair.
        assertNull(checkNotNull(first.status(f.plan)).grants.single().releasedAt)
        val restored = f.writer()
        // The status is read without waiting, so the repair and the second grant must happen
        // before run first suspends.
        val next1 = async(start = CoroutineStart.UNDISPATCHED) {
            restored.run(f.plan)
        }
        try {
            val next = checkNotNull(restored.status(f.plan))
            assertEquals(2, next.grants.size)
            assertEquals(release.sourceCommit, next.grants.first().endingCommit)
            assertTrue(next.grants.first().releasedAt != null)
            assertEquals("DESKTOP", next.grants.last().turn.lane)
            assertEquals(release.sourceCommit, next.grants.last().expectedHead)
            assertEquals(1, f.claims.activeForRepository(f.repositoryId).size)
        } finally {
            // Cancelling in finally stops the restored run even when an assertion above fails.
            next1.cancelAndJoin()
        }
    }
}
