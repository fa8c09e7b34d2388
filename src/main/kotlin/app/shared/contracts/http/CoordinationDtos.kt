package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Where a multi-agent turn stands, derived from its participants' runs. */
@Serializable
enum class CoordinationTurnStateDto { RUNNING, COMPLETED, PARTIAL_FAILURE, FAILED }

/**
 * Each participant's status feeds the turn's CoordinationTurnStateDto.
 */
@Serializable
enum class CoordinationParticipantStatusDto { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED, SKIPPED }

/**
 * [runId] is nullable, so a participant can be listed before, or without, any run.
 */
@Serializable
data class CoordinationParticipantDto(val agentId: String, val status: CoordinationParticipantStatusDto, val runId: String?)

/** One user message answered by several agents in turn. */
@Serializable
data class CoordinationTurnDto(
    val triggerMessageId: String,
    val state: CoordinationTurnStateDto,
    val participants: List<CoordinationParticipantDto>,
)
