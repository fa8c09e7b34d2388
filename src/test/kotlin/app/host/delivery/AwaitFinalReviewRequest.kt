/*
 * Polls every 10 ms, with no timeout, until the final-review-request artifact appears in the
 * store.
 */
package app.host.delivery

private suspend fun awaitFinalReviewRequest(f: DeliverySerializedWritersTest.Fixture, directory: String) {
    while (!f.f.store.artifactExists("$directory/final-review-request.json")) {
        kotlinx.coroutines.delay(10)
    }
}
