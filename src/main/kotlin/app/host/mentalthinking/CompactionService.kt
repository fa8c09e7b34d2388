/*
 * Moves compaction requests through their states and keeps each target's active pointer on the
 * newest validated summary. requestCompaction opens a request. completeCompaction either stores a
 * PASSED record and repoints the target, or marks the request FAILED. cancelCompaction closes a
 * request that is still open. Completion and cancellation act only on requests in the open set, so
 * a COMPLETED, FAILED or CANCELLED request cannot be moved again. Each state change is followed by
 * a COMPACTION_CHANGED broadcast carrying the request id, the target id and the new state's name.
 */
package app.host.mentalthinking

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.CompactionRecordRepository
import app.host.persistence.CompactionRequestRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ActiveContextPointerDto
import app.shared.contracts.http.CompactionRecordDto
import app.shared.contracts.http.CompactionRequestDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.CompactionValidationStatusDto
import app.shared.contracts.http.RequestCompactionRequest
import app.shared.contracts.http.RequestCompactionResponse
import app.shared.contracts.http.ValidateCompactionResponse
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Runs the life of a compaction: a request is collected, and its summary replaces the older
 * context (through the target's active pointer) only when the summary passed validation. A
 * summary that did not pass fails the request instead, so unvalidated text never stands in for
 * the real history.
 */
class CompactionService(
    private val requests: CompactionRequestRepository,
    private val records: CompactionRecordRepository,
    private val pointers: ActiveContextPointerRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    /**
     * Outcome of each operation: Ok carries the value, while Failure carries a code string, which
     * the routes turn into an HTTP status, and a message.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure<T>(val code: String, val message: String) : Result<T>
    }

    /**
     * States a request can still be completed or cancelled from; any other state is treated as
     * final.
     */
    private val open = setOf(CompactionStateDto.REQUESTED, CompactionStateDto.COLLECTING)

    fun requestCompaction(request: RequestCompactionRequest): Result<RequestCompactionResponse> {
        val now = Clock.System.now()
        // A user-initiated request starts at REQUESTED and any other at COLLECTING; both are open,
        // so either can later be completed or cancelled.
        val state = if (request.userInitiated) CompactionStateDto.REQUESTED else CompactionStateDto.COLLECTING
        // The id is "cmp-" followed by a random UUID, and the same instant fills both timestamps
        // of a new request.
        val created = CompactionRequestDto("cmp-" + UUID.randomUUID(), request.targetType, request.targetId, state, now, now)
        requests.insert(created)
        // Broadcast only after the insert, so a listener that reacts can already read the request
        // back.
        announce(created.id, created.targetId, state)
        return Result.Ok(RequestCompactionResponse(created.id, state))
    }

    fun getCompactionRequest(targetType: CompactionTargetTypeDto, targetId: String): CompactionRequestDto? =
        requests.latestFor(targetType, targetId)

    /** Stores a PASSED summary and points the target at it; anything else fails the open request. */
    fun completeCompaction(record: CompactionRecordDto): Result<CompactionRecordDto> {
        // Only the newest request for the target is looked at: if it is already final, an older
        // open one is not searched for, and completion fails with COMPACTION_NOT_REQUESTED.
        val request = requests.latestFor(record.targetType, record.targetId)?.takeIf { it.state in open }
            ?: return Result.Failure("COMPACTION_NOT_REQUESTED", "No open compaction request for ${record.targetId}")
        // Any status other than PASSED stores nothing and leaves the pointer on its previous
        // compaction; only the request is marked FAILED.
        if (record.validationStatus != CompactionValidationStatusDto.PASSED) {
            requests.setState(request.id, CompactionStateDto.FAILED)
            announce(request.id, record.targetId, CompactionStateDto.FAILED)
            return Result.Failure("COMPACTION_NOT_VALIDATED", "Compaction ${record.id} is ${record.validationStatus}, not PASSED")
        }
        // The record is inserted before the pointer names it. The pointer is keyed by the target
        // type's enum name, the same string form activePointer expects.
        records.insert(record)
        pointers.set(record.targetType.name, record.targetId, record.id)
        requests.setState(request.id, CompactionStateDto.COMPLETED)
        announce(request.id, record.targetId, CompactionStateDto.COMPLETED)
        return Result.Ok(record)
    }

    fun cancelCompaction(compactionId: String): Result<CompactionRequestDto> {
        // Cancellation looks up a request by its own id, not by target, so an older request can be
        // named directly.
        val request = requests.byId(compactionId) ?: return Result.Failure("NOT_FOUND", "No compaction request $compactionId")
        // A finished request gives INVALID_STATE, which the routes answer with 409.
        if (request.state !in open) return Result.Failure("INVALID_STATE", "Compaction $compactionId is already ${request.state}")
        requests.setState(compactionId, CompactionStateDto.CANCELLED)
        announce(compactionId, request.targetId, CompactionStateDto.CANCELLED)
        // The returned request is a local copy with the new state, not a fresh read from the
        // repository.
        return Result.Ok(request.copy(state = CompactionStateDto.CANCELLED))
    }

    /**
     * targetType is a plain string here, so callers must pass the enum name, for example
     * "CONVERSATION", to match what completeCompaction stored.
     */
    fun activePointer(targetType: String, targetId: String): ActiveContextPointerDto? = pointers.find(targetType, targetId)

    fun listCompactionRecords(targetType: CompactionTargetTypeDto, targetId: String): List<CompactionRecordDto> =
        records.list(targetType, targetId)

    /** The stored validation of a compaction record; an unknown record counts as failed. */
    fun validateCompaction(compactionId: String): ValidateCompactionResponse =
        ValidateCompactionResponse(compactionId, records.byId(compactionId)?.validationStatus ?: CompactionValidationStatusDto.FAILED_OTHER)

    /**
     * State is sent by name, so listeners receive strings such as "CANCELLED".
     */
    private fun announce(compactionId: String, targetId: String, state: CompactionStateDto) = broadcaster.broadcast(
        EventEnvelope(EventType.COMPACTION_CHANGED, Clock.System.now(), EventPayload.Compaction(compactionId, targetId, state.name)),
    )
}
