/*
 * Suspends until the test reports the given run's origin as AUTOMATIC, checking every ten
 * milliseconds with no limit.
 */
package app.host

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.waitForAutomaticOrigin(
    test: QuickChatHistoryTest,
    runId: String,
) {
    while (test.origin(runId) != "AUTOMATIC") {
        delay(10)
    }
}
