/*
 * Polls the writer's status for the fixture plan every 10 ms until it reports two grants.
 */
package app.host.delivery

import kotlinx.coroutines.delay

suspend fun waitForTwoGrantsAt42(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
) {
    while (true) {
        // checkNotNull throws IllegalStateException if the plan has no status, which ends the
        // wait.
        val progress = checkNotNull(writer.status(f.plan))
        // Only an exact count of two returns, so if polls see one and then three, the loop goes
        // on.
        if (progress.grants.size == 2) return
        delay(10)
    }
}
