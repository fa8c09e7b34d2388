/*
 * Polls every 10 ms until the stored run's chunk sequence is no longer zero.
 */
package app.host

import app.shared.contracts.http.QuickChatRunDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.awaitFirstChunk(
    f: ExecutiveChatTest.Fixture,
    run: QuickChatRunDto,
) {
    // Re-reads the run on each pass; a missing run throws NullPointerException.
    while (f.runs.byId(run.id)!!.chunkSeq == 0L) {
        delay(10)
    }
}
