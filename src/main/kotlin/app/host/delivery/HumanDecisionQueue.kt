package app.host.delivery

import app.host.session.ApprovalService
import app.shared.contracts.http.DecideApprovalRequest
import kotlinx.serialization.Serializable

/**
 * A question only a human may answer for one item (and, when bound, one mission run). The
 * canonical answer is the host approval [approvalId]; [operator], [selectedOption] and
 * [consumedBy] mirror it in the delivery store so a run can see what was decided.
 */
@Serializable
data class DeliveryDecision(
    val id: String,
    val itemId: String,
    val question: String,
    val context: String,
    val options: List<String>,
    val recommendedOption: String,
    val consequenceOfDelay: String,
    val evidence: List<String>,
    val risk: String,
    val affectedItems: List<String>,
    val blastRadius: String,
    val requestedBy: String,
    val missionId: String? = null,
    val runId: String? = null,
    val approvalId: String? = null,
    val operator: String? = null,
    val selectedOption: String? = null,
    val decidedAt: String? = null,
    val consumedBy: String? = null,
) {
    /** The human who answered, once answered. */
    val decidedBy: String? get() = operator
}

/**
 * The human-decision intake of delivery. A request opens one host approval (listed with the
 * host's other open approvals); only the operator [operatorResolver] names may answer, never the
 * delivery actor itself; an answer approves only for an APPROVE option and is consumed once, by
 * the run it was asked for.
 */
class HumanDecisionQueue(
    private val store: DeliveryStore,
    private val approvals: ApprovalService,
    private val authority: DeliveryAuthority,
    private val operatorResolver: () -> String,
) {
    /** Records [decision] and opens its approval; asking the same id again returns the first request. */
    fun request(decision: DeliveryDecision): DeliveryDecision {
        store.read().decisions.firstOrNull { it.id == decision.id }?.let { return it }
        require(decision.requestedBy == authority.actorId) { "Only the delivery actor may ask for a decision" }
        require(decision.recommendedOption in decision.options) { "The recommended option must be one of the options" }
        val approval = when (val result = approvals.requestOrReuse(KIND, decision.id, decision.requestedBy, decision.question)) {
            is ApprovalService.Result.Ok -> result.value
            is ApprovalService.Result.Failure -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, result.message)
        }
        val stored = decision.copy(approvalId = approval.id, operator = null, selectedOption = null, decidedAt = null, consumedBy = null)
        store.update { state ->
            if (state.decisions.any { it.id == decision.id }) state else state.copy(decisions = state.decisions + stored)
        }
        return store.read().decisions.first { it.id == decision.id }
    }

    /** The operator's answer: one of the decision's options, recorded in the host approval first. */
    fun decide(decisionId: String, option: String): DeliveryDecision {
        val decision = find(decisionId)
        require(option in decision.options) { "$option is not an option of $decisionId" }
        require(decision.selectedOption == null) { "Decision $decisionId is already answered" }
        val operator = operatorResolver()
        require(operator != authority.actorId && operator != decision.requestedBy) { "The delivery actor cannot answer its own request" }
        val verdict = if (option.startsWith("APPROVE")) "approve" else "reject"
        val result = approvals.decide(checkNotNull(decision.approvalId), DecideApprovalRequest(verdict, reason = option, decisionKey = "$decisionId:$option"), operator)
        if (result is ApprovalService.Result.Failure) throw IllegalArgumentException("Decision $decisionId: ${result.message}")
        val decided = decision.copy(operator = operator, selectedOption = option, decidedAt = deliveryNow())
        store.update { state -> state.copy(decisions = state.decisions.map { if (it.id == decisionId) decided else it }) }
        return decided
    }

    /** Uses an answered decision for [runId], once; a decision asked for another run cannot be taken. */
    fun consume(decisionId: String, runId: String): DeliveryDecision {
        val decision = find(decisionId)
        require(decision.selectedOption != null) { "Decision $decisionId is not answered yet" }
        require(decision.consumedBy == null) { "Decision $decisionId was already used" }
        require(decision.runId == null || decision.runId == runId) { "Decision $decisionId was asked for another run" }
        val consumed = decision.copy(consumedBy = runId)
        store.update { state -> state.copy(decisions = state.decisions.map { if (it.id == decisionId) consumed else it }) }
        return consumed
    }

    private fun find(decisionId: String): DeliveryDecision =
        requireNotNull(store.read().decisions.firstOrNull { it.id == decisionId }) { "No decision $decisionId" }

    companion object {
        const val KIND = "DELIVERY_DECISION"
    }
}
