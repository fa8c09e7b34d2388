/*
 * Sends one update per agent in parallel, each built on the same baseVersion, and tallies outcomes
 * into counters owned by the caller.
 */
package app.host

import app.host.mentalthinking.MentalThinkingService
import app.shared.contracts.http.UpdateRecordRequest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun MultiAgentSharedMemoryTest.updateRecordConcurrently(
    agents: List<String>,
    id: String,
    baseVersion: Int,
    successCount: AtomicInteger,
    conflictCount: AtomicInteger,
): List<Unit> = coroutineScope {
    agents.map { agent ->
        async(Dispatchers.IO) {
            // Because every request carries the same baseVersion, the agents race against one
            // version of the record.
            val r = mtService.updateRecord(
                id,
                UpdateRecordRequest(
                    detailedThinking = "concurrent edit by $agent",
                    baseVersion = baseVersion,
                ),
            )
            if (r is MentalThinkingService.Result.Ok) {
                // The counters are AtomicInteger because these increments run on separate IO
                // threads.
                successCount.incrementAndGet()
            } else if ((r as MentalThinkingService.Result.Failure).code == "VERSION_CONFLICT") {
                conflictCount.incrementAndGet()
            }
            // Each deferred yields Unit, so the result holds one Unit per agent.
            Unit
        }
    }.awaitAll()
}
