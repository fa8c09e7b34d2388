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
    /** The SHA-256 of the canonical answer this mirror copies, and when it was taken from it. */
    val decisionCanonicalSha256: String? = null,
    val decisionSignature: String? = null,
    val decisionSignedAt: String? = null,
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
    private val operatorResolver: (DeliveryDecision) -> String,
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
        val operator = operatorResolver(decision)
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

    /**
     * Freezes [publication] on the stored run, so exactly this board write is what a human is
     * asked to approve, and asks for that approval.
     */
    fun freezeTrelloPublication(run: DeliveryRun, publication: DeliveryTrelloPublication): DeliveryRun {
        // A publication replaced before it was used is moot: its open approval expires.
        run.pendingTrelloPublication?.takeIf { it != publication }?.let { previous ->
            val stale = trelloDecision(run, previous).id
            store.read().decisions.firstOrNull { it.id == stale && it.consumedBy == null }?.approvalId?.let { approvals.expire(it) }
        }
        val frozen = run.copy(pendingTrelloPublication = publication)
        store.saveRun(frozen)
        request(trelloDecision(frozen, publication))
        return frozen
    }

    /**
     * Passes only when a human approved the exact frozen publication of [run] in the host's
     * approvals (the canonical record; the mirrors here are restored from it when missing). The
     * approval is then used by this run, once, and recorded as applied; any other run or a changed
     * publication needs its own approval.
     */
    fun requireTrelloAction(run: DeliveryRun): DeliveryDecision {
        val publication = requireNotNull(run.pendingTrelloPublication) { "Run ${run.id} has no frozen board publication" }
        val decision = request(trelloDecision(run, publication))
        return apply(run, decision, APPROVE_TRELLO, "The exact board publication of ${run.id}")
    }

    /**
     * Passes only when a human approved opening exactly this pull request for [run] (its provider
     * input and, when given, the workflow catalogue it runs); the approval is used by this run once.
     */
    fun requirePullRequestAction(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot? = null): DeliveryDecision {
        require(run.sourceFinalSha != null && run.testReceipts.isNotEmpty() && run.testReceipts.all { it.exitCode == 0 }) {
            "A pull request needs a committed source with passing test receipts"
        }
        workflows?.let { require(it.sourceSha == run.sourceFinalSha && it.baseSha == run.mission.sourceBaseSha) { "The workflow snapshot is not of this run" } }
        val input = deliveryPullRequestInput(run)
        val identity = deliveryHash(input.entries.sortedBy { it.key }.joinToString("\u0000") { "${it.key}=${it.value}" } + "\u0000" +
            workflows?.workflowHashes?.entries?.sortedBy { it.key }?.joinToString(",").orEmpty() + "\u0000" + run.id)
        val decision = request(DeliveryDecision(
            "decision-pr-" + identity.take(24), run.mission.itemId, "Open this exact pull request for ${run.mission.branch}?",
            "Head ${run.sourceFinalSha} onto base ${run.mission.sourceBaseSha}", listOf("DEFER", APPROVE_PR), "DEFER",
            "The branch stays unpublished as a pull request", emptyList(), "LOW", listOf(run.mission.itemId), "Only this branch",
            authority.actorId, missionId = run.mission.id, runId = run.id,
        ))
        return apply(run, decision, APPROVE_PR, "The exact pull request of ${run.id}")
    }

    /** Uses the canonically approved [decision] for [run], restoring missing mirrors from the approval. */
    private fun apply(run: DeliveryRun, decision: DeliveryDecision, option: String, what: String): DeliveryDecision {
        val approval = approvals.find(checkNotNull(decision.approvalId))
        val state = approval?.state
        if (state == null || state == app.shared.contracts.http.ApprovalStateDto.REQUESTED) {
            throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "$what awaits a human approval")
        }
        // The approval record is the answer: a human may approve through the host's approvals
        // (no option named) or through [decide] (the option named); any other option was a refusal.
        if (state != app.shared.contracts.http.ApprovalStateDto.APPROVED || (approval.reason != null && approval.reason != option)) {
            throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "$what was not approved")
        }
        require(decision.consumedBy == null || decision.consumedBy == run.id) { "Decision ${decision.id} was used by another run" }
        val applied = decision.copy(
            operator = decision.operator ?: approval.decidedBy, selectedOption = decision.selectedOption ?: option,
            consumedBy = run.id, decisionCanonicalSha256 = decision.decisionCanonicalSha256 ?: canonicalHash(approval),
            decisionSignedAt = decision.decisionSignedAt ?: approval.decidedAt?.toString(),
        )
        store.update { current ->
            current.copy(
                decisions = current.decisions.map { if (it.id == decision.id) applied else it },
                runs = current.runs.map { if (it.id == run.id) it.copy(appliedDecisionIds = it.appliedDecisionIds + decision.id) else it },
            )
        }
        return applied
    }

    /** Whether [run]'s frozen board publication was approved and used by it. */
    fun trelloPublicationApplied(run: DeliveryRun): Boolean {
        val publication = run.pendingTrelloPublication ?: return false
        val id = trelloDecision(run, publication).id
        return store.read().decisions.any { it.id == id && it.consumedBy == run.id } && id in run.appliedDecisionIds
    }

    /** The one decision an exact frozen publication asks for: its id is bound to the publication. */
    private fun trelloDecision(run: DeliveryRun, publication: DeliveryTrelloPublication): DeliveryDecision {
        val identity = deliveryHash(deliveryJson.encodeToString(DeliveryTrelloPublication.serializer(), publication) + "\u0000" + run.id)
        return DeliveryDecision(
            "decision-trello-" + identity.take(24), run.mission.itemId, "Publish this exact state to card ${publication.cardId}?",
            "Run ${run.id} reports ${publication.runStateCode} and moves the card to ${publication.destinationListId}",
            listOf("DEFER", APPROVE_TRELLO), "DEFER", "The card keeps its current text and list", emptyList(), "LOW",
            listOf(run.mission.itemId), "Only this card", authority.actorId, missionId = run.mission.id, runId = run.id,
        )
    }

    private fun canonicalHash(approval: app.shared.contracts.http.ApprovalRequestDto): String =
        deliveryHash(listOf(approval.id, approval.kind, approval.targetId, approval.state.name, approval.decidedBy.orEmpty(), approval.reason.orEmpty()).joinToString("\u0000"))

    private fun find(decisionId: String): DeliveryDecision =
        requireNotNull(store.read().decisions.firstOrNull { it.id == decisionId }) { "No decision $decisionId" }

    companion object {
        const val KIND = "DELIVERY_DECISION"
        const val APPROVE_TRELLO = "APPROVE_EXACT_TRELLO_PUBLICATION"
        const val APPROVE_PR = "APPROVE_EXACT_PR_ACTION"
    }
}
