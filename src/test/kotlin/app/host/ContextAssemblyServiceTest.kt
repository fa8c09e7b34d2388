/*
 * Checks how ContextAssemblyService builds a context manifest from the mental-thinking records
 * stored for a workspace, and what contextUsage reports for a run. Each test opens its own
 * database in a temporary directory and inserts records through MentalThinkingRecordRepository
 * where needed. It then calls assembleContext with an agent run id and a workspace id and inspects
 * the selected and excluded items in the returned manifest. The service gets no tenant verifier
 * argument here, so workspace ids are passed without tenant keys.
 */
package app.host

import app.host.conversation.RealtimeBroadcaster
import app.host.mentalthinking.ContextAssemblyService
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.ContextManifestRepository
import app.host.persistence.Database
import app.host.persistence.MentalThinkingRecordRepository
import app.shared.contracts.http.AssembleContextRequest
import app.shared.contracts.http.AssembleContextResponse
import app.shared.contracts.http.ContextManifestDto
import app.shared.contracts.http.ContextUsageResponse
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import app.shared.contracts.http.PrivacyClassificationDto
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContextAssemblyServiceTest {
    private val tempDir = createTempDir("colter-context-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val broadcaster = RealtimeBroadcaster()
    private val manifestRepository = ContextManifestRepository(db)
    private val recordRepository = MentalThinkingRecordRepository(db)
    private val pointerRepository = ActiveContextPointerRepository(db)
    private val service = ContextAssemblyService(manifestRepository, recordRepository, pointerRepository, broadcaster)

    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.delete()
    }

    @Test
    fun assemble_context_with_no_records_returns_empty_manifest() {
        // ws-1 has no records, so both lists come back empty, yet the manifest still carries a
        // non-blank content hash.
        val r = service.assembleContext(AssembleContextRequest(agentRunId = "run-1"), workspaceId = "ws-1")
        assertTrue(r is ContextAssemblyService.Result.Ok)
        val manifest: ContextManifestDto = (r as ContextAssemblyService.Result.Ok<AssembleContextResponse>).value.manifest
        assertEquals(0, manifest.selectedItems.size)
        assertEquals(0, manifest.excludedItems.size)
        assertTrue(manifest.contentHash.isNotBlank())
    }

    @Test
    fun assemble_context_includes_records_up_to_capacity() {
        val now = Clock.System.now()
        // Insert large records to exceed the small context budget
        val bigBody = "x".repeat(100_000)
        // The ids mt-ctx-0 and mt-ctx-1 share the workspace ws-ctx that is later passed to
        // assembleContext, so both records are candidates.
        for (i in 0 until 2) {
            recordRepository.insert(
                MentalThinkingRecordDto(
                    id = "mt-ctx-$i",
                    type = MentalThinkingRecordTypeDto.DECISION,
                    title = "Decision $i",
                    summary = "Summary",
                    body = bigBody,
                    state = MentalThinkingRecordStateDto.ACTIVE,
                    agentId = "agent-1",
                    workspaceId = "ws-ctx",
                    freshnessState = FreshnessStateDto.CURRENT,
                    createdAt = now,
                    updatedAt = now,
                    contentHash = "hash-$i",
                    vaultPath = "records/mt-ctx-$i.md",
                )
            )
        }
        // The run id is the same one the empty-manifest test uses; the tests stay apart because
        // each has its own database, not because of the run id.
        val r = service.assembleContext(AssembleContextRequest(agentRunId = "run-1"), workspaceId = "ws-ctx")
        assertTrue(r is ContextAssemblyService.Result.Ok)
        val manifest: ContextManifestDto = (r as ContextAssemblyService.Result.Ok<AssembleContextResponse>).value.manifest

        // Only the first record fits the budget; the second is excluded
        assertEquals(1, manifest.selectedItems.size)
        // Selected plus excluded adds up to the two inserted records, so every candidate appears
        // in the manifest either as selected or as excluded.
        assertEquals(1, manifest.excludedItems.size)
        // The insert sets no privacy classification, yet the selected item is expected to report
        // LOCAL_ONLY.
        assertEquals(PrivacyClassificationDto.LOCAL_ONLY, manifest.selectedItems.first().privacyClassification)
    }

    @Test
    fun context_usage_with_no_manifest_returns_defaults() {
        // No manifest was ever assembled for run-never, so the response echoes the run id and
        // falls back to capacity 32_000 and reserved output 4_096, with zero estimated use, zero
        // selected items and no active compaction; the model and conversation ids are not checked.
        val u: ContextUsageResponse = service.contextUsage("run-never", "mdl-x", "conv-y")
        assertEquals("run-never", u.agentRunId)
        assertEquals(32_000, u.contextCapacity)
        assertEquals(0, u.estimatedUse)
        assertEquals(4_096, u.reservedOutput)
        assertEquals(0, u.selectedItemCount)
        assertNull(u.activeCompactionId)
    }
}
