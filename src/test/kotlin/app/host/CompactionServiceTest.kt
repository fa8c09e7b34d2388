/*
 * Exercises the compaction request lifecycle against a real database in a temporary directory.
 * Each test first calls requestCompaction for a conversation target. It then drives that request
 * with completeCompaction, cancelCompaction or validateCompaction, and reads the outcome back
 * through getCompactionRequest, activePointer and listCompactionRecords. All repositories wrap the
 * same database handle, so whatever the service writes is what the later reads see. Record
 * fixtures come from the compaction helper, whose defaults describe a finished record with PASSED
 * validation.
 */
package app.host

import app.host.conversation.RealtimeBroadcaster
import app.host.mentalthinking.CompactionService
import app.host.mentalthinking.ContextAssemblyService
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.CompactionRecordRepository
import app.host.persistence.CompactionRequestRepository
import app.host.persistence.ContextManifestRepository
import app.host.persistence.Database
import app.host.persistence.MentalThinkingRecordRepository
import app.shared.contracts.http.CompactionRecordDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.CompactionValidationStatusDto
import app.shared.contracts.http.RequestCompactionRequest
import app.shared.contracts.http.RequestCompactionResponse
import app.shared.contracts.http.ValidateCompactionResponse
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class CompactionServiceTest {
    /**
     * JUnit 5 creates a fresh instance of the test class for each test method by default, so every
     * test gets its own directory and database file, and no request carries over between tests.
     */
    private val tempDir = createTempDir("colter-compaction-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val broadcaster = RealtimeBroadcaster()
    private val requestRepository = CompactionRequestRepository(db)
    private val recordRepository = CompactionRecordRepository(db)
    private val pointerRepository = ActiveContextPointerRepository(db)
    private val manifestRepository = ContextManifestRepository(db)
    private val mtRecordRepository = MentalThinkingRecordRepository(db)
    /**
     * The service stores requests, records and pointers through these three repositories, and all
     * of them share db.
     */
    private val service = CompactionService(requestRepository, recordRepository, pointerRepository, broadcaster)
    private val contextService = ContextAssemblyService(manifestRepository, mtRecordRepository, pointerRepository, broadcaster)

    @AfterEach
    fun tearDown() {
        // Needed after every test because each test instance opens its own database in the field
        // initializers.
        db.close()
        tempDir.delete()
    }

    @Test
    fun request_compaction_creates_request_in_requested_state() {
        // Given only a target type and id, the request is expected to start in REQUESTED; the
        // automatic test below passes false as a third argument and gets COLLECTING instead.
        val r = service.requestCompaction(RequestCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-1"))
        assertTrue(r is CompactionService.Result.Ok)
        // The cast depends on the assertTrue above, which throws first if the result is a Failure.
        val reqId = (r as CompactionService.Result.Ok<RequestCompactionResponse>).value.compactionId

        // The lookup goes by target type and id, not by compaction id, so the id it returns must
        // match the one requestCompaction issued.
        val found = service.getCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-1")
        assertNotNull(found)
        assertEquals(reqId, found.id)
        assertEquals(CompactionStateDto.REQUESTED, found.state)
    }

    @Test
    fun automatic_compaction_request_advances_to_collecting() {
        // Passing false as the third argument moves the request on to COLLECTING instead of
        // leaving it at REQUESTED, as the assertion below expects.
        val r = service.requestCompaction(RequestCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-2", false))
        (r as CompactionService.Result.Ok<RequestCompactionResponse>).value.compactionId
        val found = service.getCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-2")
        assertNotNull(found)
        assertEquals(CompactionStateDto.COLLECTING, found.state)
    }

    @Test
    fun complete_compaction_gates_on_validation_status() {
        val now = Clock.System.now()
        val r = service.requestCompaction(RequestCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-3", false))
        (r as CompactionService.Result.Ok<RequestCompactionResponse>).value.compactionId

        // Only the validation status differs from the helper's passing record, so PENDING alone is
        // what completeCompaction rejects.
        val pending = compaction("comp-pending", now, "conv-3").copy(
            validationStatus = CompactionValidationStatusDto.PENDING,
        )
        val failed = service.completeCompaction(pending)
        // A rejected completion still changes state: the assertion below expects the stored
        // request for conv-3 to end up FAILED.
        assertTrue(failed is CompactionService.Result.Failure)

        val reqAfter = service.getCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-3")
        assertNotNull(reqAfter)
        assertEquals(CompactionStateDto.FAILED, reqAfter.state)
    }

    @Test
    fun complete_compaction_records_record_and_sets_pointer() {
        val now = Clock.System.now()
        // This request keeps the default REQUESTED state, yet completion still succeeds, so
        // completing does not require the request to be COLLECTING first.
        service.requestCompaction(RequestCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-4"))

        // The helper defaults validationStatus to PASSED, which passes the check that rejected
        // PENDING in the test above.
        val passed = compaction("comp-real", now, "conv-4")
        val completed = service.completeCompaction(passed)
        assertTrue(completed is CompactionService.Result.Ok)

        val reqAfter = service.getCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-4")
        assertNotNull(reqAfter)
        assertEquals(CompactionStateDto.COMPLETED, reqAfter.state)

        // activePointer takes the target type as the plain string "CONVERSATION" rather than the
        // enum; after completion the pointer names the record id comp-real.
        val pointer = service.activePointer("CONVERSATION", "conv-4")
        assertNotNull(pointer)
        assertEquals("comp-real", pointer.activeCompactionId)

        // Exactly one record is stored for the target, and it is the one passed to
        // completeCompaction.
        val records = service.listCompactionRecords(CompactionTargetTypeDto.CONVERSATION, "conv-4")
        assertEquals(1, records.size)
        assertEquals("comp-real", records.first().id)
    }

    @Test
    fun cancel_compaction_sets_state_cancelled() {
        val r = service.requestCompaction(RequestCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-5"))
        val reqId = (r as CompactionService.Result.Ok<RequestCompactionResponse>).value.compactionId

        // Cancellation is keyed by the compaction id that requestCompaction returned, while the
        // check below reads the request back by target.
        val cancel = service.cancelCompaction(reqId)
        assertTrue(cancel is CompactionService.Result.Ok)

        val after = service.getCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-5")
        assertNotNull(after)
        assertEquals(CompactionStateDto.CANCELLED, after.state)
    }

    @Test
    fun validate_compaction_returns_stored_status_when_found() {
        val now = Clock.System.now()
        service.requestCompaction(RequestCompactionRequest(CompactionTargetTypeDto.CONVERSATION, "conv-6"))

        // PASSED is already the helper's default, so this copy states it again for the validation
        // check below.
        val passed = compaction("comp-validate", now, "conv-6").copy(
            validationStatus = CompactionValidationStatusDto.PASSED,
        )
        val completed = service.completeCompaction(passed)
        assertTrue(completed is CompactionService.Result.Ok)

        // Looks up the stored record by its own id and returns the validation status it was stored
        // with.
        val validateResp: ValidateCompactionResponse = service.validateCompaction("comp-validate")
        assertEquals(CompactionValidationStatusDto.PASSED, validateResp.validationStatus)
        // No record with id comp-4 exists in this test's database, and an unknown id yields
        // FAILED_OTHER in a normal response rather than a failure result.
        assertEquals(CompactionValidationStatusDto.FAILED_OTHER, service.validateCompaction("comp-4").validationStatus)
    }

    private fun compaction(id: String, now: Instant, targetId: String = "conv-1") = CompactionRecordDto(
        id = id,
        targetType = CompactionTargetTypeDto.CONVERSATION,
        targetId = targetId,
        sourceStartAt = now,
        sourceEndAt = now,
        preservedBlockIds = listOf("msg-1"),
        supersededSummaryIds = listOf("h-1"),
        summary = "Summary of compacted context.",
        preservedDecisions = listOf("Adopt KMP"),
        state = "COMPLETED",
        tokenGoal = 120_000,
        tokenBudget = 5_000,
        validationStatus = CompactionValidationStatusDto.PASSED,
        contentHash = "hash",
        modelId = "gpt-5",
        providerId = "cloud",
        promptVersion = "v1",
        createdAt = now,
        state2 = CompactionStateDto.COMPLETED,
    )
}
