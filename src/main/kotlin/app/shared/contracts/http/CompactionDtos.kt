package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What a compaction summarises. */
@Serializable
enum class CompactionTargetTypeDto { CONVERSATION }

/** A compaction request moves REQUESTED -> COLLECTING -> COMPLETED, or ends FAILED / CANCELLED. */
@Serializable
enum class CompactionStateDto { REQUESTED, COLLECTING, COMPLETED, FAILED, CANCELLED }

/** Only a PASSED summary may replace the context it summarises. */
@Serializable
enum class CompactionValidationStatusDto { PENDING, PASSED, FAILED_OTHER }

/**
 * Asks for a compaction of [targetId]. A user request ([userInitiated]) waits in REQUESTED; an
 * automatic one starts collecting at once.
 */
@Serializable
data class RequestCompactionRequest(
    val targetType: CompactionTargetTypeDto,
    val targetId: String,
    val userInitiated: Boolean = true,
)

/**
 * The state the new request starts in: REQUESTED when the user asked for it, COLLECTING when it
 * was automatic.
 */
@Serializable
data class RequestCompactionResponse(val compactionId: String, val state: CompactionStateDto)

/**
 * One request's lifecycle. [state] moves only along the transitions listed on CompactionStateDto.
 */
@Serializable
data class CompactionRequestDto(
    val id: String,
    val targetType: CompactionTargetTypeDto,
    val targetId: String,
    val state: CompactionStateDto,
    val createdAt: Instant,
    val updatedAt: Instant,
)

/**
 * A produced summary of the messages between [sourceStartAt] and [sourceEndAt]: the blocks kept
 * verbatim, the earlier summaries it supersedes, the decisions it must preserve, and who made it.
 */
@Serializable
data class CompactionRecordDto(
    val id: String,
    val targetType: CompactionTargetTypeDto,
    val targetId: String,
    val sourceStartAt: Instant,
    val sourceEndAt: Instant,
    val preservedBlockIds: List<String>,
    val supersededSummaryIds: List<String>,
    val summary: String,
    val preservedDecisions: List<String>,
    val state: String,
    val tokenGoal: Int,
    val tokenBudget: Int,
    val validationStatus: CompactionValidationStatusDto,
    val contentHash: String,
    val modelId: String,
    val providerId: String,
    val promptVersion: String,
    val createdAt: Instant,
    val state2: CompactionStateDto,
)

/**
 * The verdict of validating one compaction. Only PASSED lets its summary replace the context it
 * covers.
 */
@Serializable
data class ValidateCompactionResponse(val compactionId: String, val validationStatus: CompactionValidationStatusDto)

/** Which compaction currently stands in for the older context of a target. */
@Serializable
data class ActiveContextPointerDto(val targetType: String, val targetId: String, val activeCompactionId: String, val updatedAt: Instant)
