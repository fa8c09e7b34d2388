/*
 * Runs a concurrent stress pass against the shared record service, with one create coroutine and
 * one read coroutine per agent, all started as children of the receiver scope. Creates run under
 * each agent's own principal, and each successful create bumps the shared createdCount, which the
 * caller can check afterwards. Reads all target the existing anchorId, so they overlap with the
 * writes. The function waits for every write, then every read, and asserts that 50 reads came back
 * with the anchor's id.
 */
package app.host

import app.host.mentalthinking.MentalThinkingService
import app.shared.contracts.http.CreateRecordRequest
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.runFiftyAgentStress(
    test: MultiAgentSharedMemoryTest,
    agents: List<String>,
    createdCount: AtomicInteger,
    anchorId: String,
) {
    val writeJobs =
        agents.map { agent ->
            async {
                val create =
                    test.mtService.createRecord(
                        CreateRecordRequest(
                            type = MentalThinkingRecordTypeDto.DECISION,
                            title = "stress record by $agent",
                            summary = "s",
                            body = "stress-body-$agent",
                        ),
                        principal = agent,
                    )
                // Only Ok results are counted; any other result is dropped without failing the
                // run.
                if (create is MentalThinkingService.Result.Ok) {
                    createdCount.incrementAndGet()
                }
            }
        }

    val readJobs =
        agents.map {
            async {
                // A non-Ok result makes this cast throw, and the throw comes out of awaitAll
                // below.
                test.mtService.getRecord(anchorId) as MentalThinkingService.Result.Ok<MentalThinkingRecordDto>
            }
        }

    // The read jobs were started before this wait, so reads still run alongside the writes.
    writeJobs.awaitAll()
    val reads = readJobs.awaitAll()
    // This holds only when agents has exactly 50 entries, since readJobs has one entry per agent.
    assertEquals(50, reads.size)
    assertTrue(reads.all { it.value.id == anchorId })
}
