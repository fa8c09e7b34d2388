/*
 * Creates one DECISION record per agent in parallel on the IO dispatcher and returns the
 * successful results in the same order as the agent list.
 */
package app.host

import app.host.mentalthinking.MentalThinkingService
import app.shared.contracts.http.CreateRecordRequest
import app.shared.contracts.http.CreateRecordResponse
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun MultiAgentSharedMemoryTest.createIndependentRecords(
    agents: List<String>
): List<MentalThinkingService.Result.Ok<CreateRecordResponse>> = coroutineScope {
    // An empty agent list yields an empty list without calling the service.
    agents.map { agent ->
        async(Dispatchers.IO) {
            // The cast makes any non-Ok result throw, which fails the coroutineScope and cancels
            // the other pending creates.
            mtService.createRecord(
                CreateRecordRequest(
                    recordType = MentalThinkingRecordTypeDto.DECISION,
                    title = "independent record by $agent",
                    summary = "independent",
                    body = "independent body from $agent",
                ),
                agent,
            ) as MentalThinkingService.Result.Ok
        }
    }.awaitAll()
}
