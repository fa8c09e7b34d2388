/*
 * Reads one record once per reader, all in parallel on the IO dispatcher, straight from the
 * repository.
 */
package app.host

import app.shared.contracts.http.MentalThinkingRecordDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun readAllRecords(
    test: MultiAgentSharedMemoryTest,
    readers: List<String>,
    id: String,
): List<MentalThinkingRecordDto> = coroutineScope {
    // If the record is missing, !! throws, and the scope cancels the other reads and rethrows. The
    // results keep the order of readers.
    readers.map { async(Dispatchers.IO) { test.recordRepository.findById(id)!! } }.awaitAll()
}
