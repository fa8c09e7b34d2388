/*
 * Reads the same record once per agent in parallel, returning one Ok result for each entry in
 * agents.
 */
package app.host

import app.host.mentalthinking.MentalThinkingService
import app.shared.contracts.http.MentalThinkingRecordDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun MultiAgentSharedMemoryTest.readRecordsConcurrently(
    agents: List<String>,
    id: String,
): List<MentalThinkingService.Result.Ok<MentalThinkingRecordDto>> = coroutineScope {
    // The agent is ignored, so the list only sets how many reads run.
    agents.map { _ ->
        async(Dispatchers.IO) {
            // A non-Ok result throws on the cast and cancels the remaining reads.
            mtService.getRecord(id) as MentalThinkingService.Result.Ok
        }
    }.awaitAll()
}
