/*
 * Polls the writer's status for the fixture plan every 10 ms until it reports three grants.
 */
package app.host.delivery

import kotlinx.coroutines.delay

suspend fun waitForThreeGrantsAt42(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
) {
    while (true) {
        // checkNotNull throws IllegalStateException if the plan has no status, which ends the
        // wait.
        val progress = checkNotNull(writer.status(f.plan))
        // Only an exact count of three returns, so if polls see two and then four, the loop goes
        // on.
        if (progress.grants.size == 3) return
        delay(10)
    }
}
