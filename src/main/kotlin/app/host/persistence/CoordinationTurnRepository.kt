package app.host.persistence

import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.CoordinationParticipantDto
import app.shared.contracts.http.CoordinationParticipantStatusDto as P
import app.shared.contracts.http.CoordinationTurnDto
import app.shared.contracts.http.CoordinationTurnStateDto
import kotlinx.datetime.Clock

/**
 * The participants a fanned-out message was addressed to, in answering order. Only the roster is
 * stored; each participant's status is derived from its runs, so it can never disagree with them.
 */
class CoordinationTurnRepository(private val database: Database) {

    /**
     * INSERT OR IGNORE keeps the first roster when the same trigger is recorded again. Agent ids
     * are joined with newlines and split on them when read, so an id must never contain a newline.
     */
    fun record(triggerMessageId: String, conversationId: String, participants: List<String>) = database.withConnection { c ->
        c.update(
            "INSERT OR IGNORE INTO coordination_turn(trigger_message_id, conversation_id, participants, created_at) VALUES (?,?,?,?)",
            triggerMessageId, conversationId, participants.joinToString("\n"), Clock.System.now().toString(),
        )
        Unit
    }

    /**
     * The turn of [triggerMessageId] judged from [runs]: a participant after a failed one that never
     * ran was skipped; the turn is a partial failure when some completed and some failed.
     */
    fun deriveTurn(triggerMessageId: String, runs: List<AgentRunDto>): CoordinationTurnDto? {
        val roster = database.withConnection { c ->
            c.query("SELECT participants FROM coordination_turn WHERE trigger_message_id = ?", triggerMessageId) {
                it.getString(1).split("\n")
            }.singleOrNull()
        } ?: return null
        var failedBefore = false
        val participants = roster.map { agentId ->
            val run = runs.lastOrNull { it.agentId == agentId }
            val status = when (run?.status) {
                // A participant with no run is skipped only if an earlier one failed or was
                // cancelled; otherwise it is still pending.
                null -> if (failedBefore) P.SKIPPED else P.PENDING
                AgentRunStatusDto.COMPLETED -> P.COMPLETED
                AgentRunStatusDto.FAILED, AgentRunStatusDto.INTERRUPTED -> P.FAILED
                AgentRunStatusDto.CANCELLED, AgentRunStatusDto.STOPPED -> P.CANCELLED
                else -> P.RUNNING
            }
            // Cancellation counts like failure here, so every later participant without a run is
            // skipped.
            if (status == P.FAILED || status == P.CANCELLED) failedBefore = true
            CoordinationParticipantDto(agentId, status, run?.id)
        }
        val statuses = participants.map { it.status }
        val state = when {
            // Any pending or running participant keeps the turn running, even if another already
            // failed. With nothing pending, [completed, failed] gives PARTIAL_FAILURE and [failed,
            // skipped] gives FAILED.
            statuses.any { it == P.PENDING || it == P.RUNNING } -> CoordinationTurnStateDto.RUNNING
            statuses.all { it == P.COMPLETED } -> CoordinationTurnStateDto.COMPLETED
            statuses.any { it == P.COMPLETED } -> CoordinationTurnStateDto.PARTIAL_FAILURE
            else -> CoordinationTurnStateDto.FAILED
        }
        return CoordinationTurnDto(triggerMessageId, state, participants)
    }
}
