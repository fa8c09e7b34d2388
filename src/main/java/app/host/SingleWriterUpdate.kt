/*
 * Sends one body update for a record, using the version taken from a snapshot read earlier.
 */
package app.host

import app.host.mentalthinking.MentalThinkingService
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.UpdateRecordRequest

internal suspend fun writerJob(
    test: MultiAgentSharedMemoryTest,
    id: String,
    initial: MentalThinkingRecordDto,
): MentalThinkingService.Result<MentalThinkingRecordDto> {
    // The service result comes back unchanged, so the caller can tell an Ok from any other
    // outcome.
    return test.mtService.updateRecord(
        id,
        UpdateRecordRequest(
            body = "updated body by writer",
            version = initial.version,
        ),
    )
}
