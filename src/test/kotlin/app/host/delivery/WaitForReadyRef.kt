/*
 * Suspends and polls every 10 ms, with no timeout, until the artifact named by readyRef exists in
 * the fixture's store.
 */
package app.host.delivery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class WaitForReadyRef(
    private val f: DeliverySerializedWritersTest.Fixture,
    private val readyRef: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (!f.f.store.artifactExists(readyRef)) {
            delay(10)
        }
    }
}
