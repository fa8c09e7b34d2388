package app.host

import app.host.mentalthinking.MentalThinkingService
import app.shared.contracts.http.MentalThinkingRecordDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Reads the same record once per agent, all at the same time on the IO dispatcher, and returns the
 * results in the order of agents.
 */
suspend fun MultiAgentSharedMemoryTest.readAllRecords(
    agents: List<String>,
    id: String,
): List<MentalThinkingService.Result.Ok<MentalThinkingRecordDto>> = coroutineScope {
    agents.map { _ ->
        async(Dispatchers.IO) {
            // The unchecked cast throws if any read does not return Ok, which fails the whole
            // group.
            mtService.getRecord(id) as MentalThinkingService.Result.Ok<MentalThinkingRecordDto>
        }
    }.awaitAll()
}
