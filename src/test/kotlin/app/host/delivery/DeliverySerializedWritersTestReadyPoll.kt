/*
 * Suspends until ready.json exists under the directory, rechecking the fixture store every 10 ms.
 */
package app.host.delivery

import kotlinx.coroutines.delay

private suspend fun readyPoll(
    f: DeliverySerializedWritersTest.Fixture,
    directory: String,
) {
    while (!f.f.store.artifactExists("$directory/ready.json")) delay(10)
}
