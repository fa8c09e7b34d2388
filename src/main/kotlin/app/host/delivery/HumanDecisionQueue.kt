package app.host.delivery

import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.DecideApprovalRequest
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A question only a human may answer for one item (and, when bound, one mission run). The
 * canonical answer is the host approval [approvalId]; [operator], [selectedOption] and
 * [consumedBy] mirror it in the delivery store so a run can see what was decided.
 */
@Serializable
data class DeliveryDecision(
    val id: String,
    val itemId: String,
    /** What the human is asked to decide. */
    val decisionRequired: String,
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
    /** The exact Git action this decision approves, when it approves one. */
    val gitAction: DeliveryGitActionApproval? = null,
    /** The hash of the exact pull request input (and workflow catalogue) this decision approves. */
    val pullRequestAction: String? = null,
    /** The hash of the exact frozen board publication this decision approves. */
    val trelloAction: String? = null,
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
/** One Git action ([action]) on exactly the inputs whose hash is [inputHash]. */
@Serializable
data class DeliveryGitActionApproval(val action: String, val inputHash: String)

/** A decision as the canonical approval shows it now, and whether it still waits for a human. */
data class DeliveryDecisionStatus(val decision: DeliveryDecision, val decisionRequired: Boolean)

/**
 * The human-decision intake of delivery. A request opens one host approval (listed with the
 * host's other open approvals) whose target is derived from the mandate and the exact decision, so
 * an edited decision no longer matches its approval. Only the operator [operatorResolver] names
 * may answer, never the delivery actor itself. The approval is the canonical answer and records
 * which run used it; the decision's [DeliveryDecision.operator], [DeliveryDecision.selectedOption]
 * and [DeliveryDecision.consumedBy] only mirror it and are restored from it when missing.
 */
class HumanDecisionQueue(
    private val store: DeliveryStore,
    private val approvals: ApprovalService,
    private val authority: DeliveryAuthority,
    private val operatorResolver: (DeliveryDecision) -> String,
) {
    /** Records [decision] and opens its approval; asking the same id again returns the first request. */
    fun request(decision: DeliveryDecision): DeliveryDecision {
        // Idempotent by id: a repeated request returns the stored decision even when the new one
        // differs, and no approval is opened for it.
        store.read().decisions.firstOrNull { it.id == decision.id }?.let { return it }
        // Checked after the id lookup, so a repeat returns the stored decision whoever asks.
        require(decision.requestedBy == authority.actorId) { "Only the delivery actor may ask for a decision" }
        require(decision.recommendedOption in decision.options) { "The recommended option must be one of the options" }
        // Answer fields are cleared, so a request carrying an answer is stored unanswered.
        val asked = unanswered(decision)
        val approval = when (val result = approvals.requestOrReuse(KIND, target(asked), asked.requestedBy, asked.decisionRequired)) {
            is ApprovalService.Result.Ok -> result.value
            is ApprovalService.Result.Failure -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, result.message)
        }
        val stored = asked.copy(approvalId = approval.id)
        // Another request for the same id may have been stored since the read above; that one is
        // kept, and the read below returns whichever was stored.
        store.update { state ->
            if (state.decisions.any { it.id == decision.id }) state else state.copy(decisions = state.decisions + stored)
        }
        return store.read().decisions.first { it.id == decision.id }
    }

    /** The operator's answer: one of the decision's options, recorded in the host approval first. */
    fun decide(decisionId: String, option: String): DeliveryDecision {
        val decision = find(decisionId)
        require(option in decision.options) { "$option is not an option of $decisionId" }
        val operator = operatorResolver(decision)
        // The operator must be neither the delivery actor nor whoever asked, so delivery never
        // answers its own question.
        require(operator != authority.actorId && operator != decision.requestedBy) { "The delivery actor cannot answer its own request" }
        // Called for its checks: it throws when the approval is missing or no longer matches the
        // decision's content.
        canonical(decision)
        // Only an option starting with "APPROVE" approves; DEFER and any other option are sent as
        // a refusal.
        val verdict = if (option.startsWith("APPROVE")) "approve" else "reject"
        val result = approvals.decide(checkNotNull(decision.approvalId), DecideApprovalRequest(verdict, reason = option, decisionKey = "$decisionId:$option"), operator)
        if (result is ApprovalService.Result.Failure) throw IllegalArgumentException("Decision $decisionId: ${result.message}")
        // The mirror is written only after the host approval accepted the answer, so a failed
        // decide leaves the store unchanged.
        val decided = decision.copy(operator = operator, selectedOption = option, decidedAt = deliveryNow())
        replace(decided)
        return decided
    }

    /**
     * Uses an approved decision for [runId], once; a decision asked for another run, a refusal, an
     * expired approval or one already used (even when only the approval still says so) cannot be
     * taken.
     */
    fun consume(decisionId: String, runId: String): DeliveryDecision {
        val decision = find(decisionId)
        // Throws when [runId] is not a stored run.
        store.read().runs.first { it.id == runId }
        require(decision.runId == null || decision.runId == runId) { "Decision $decisionId was asked for another run" }
        val approval = canonical(decision)
        // Both the mirror and the approval are checked, so a use recorded in only one of them
        // still blocks a second one.
        require(decision.consumedBy == null) { "Decision $decisionId was already used" }
        approvals.consumedBy(approval.id)?.let { throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Decision $decisionId was already used by $it") }
        // Stricter than apply: the approval must name an APPROVE option, so a null reason fails
        // here.
        require(approval.state == ApprovalStateDto.APPROVED && !expired(approval) && approval.reason.orEmpty().startsWith("APPROVE")) {
            "Decision $decisionId is not an unexpired approval"
        }
        val used = approvals.consumeApproved(approval.id, approval.kind, approval.targetId, approval.requestedBy,
            checkNotNull(approval.decidedBy), checkNotNull(approval.reason), runId)
        if (used is ApprovalService.Result.Failure) throw IllegalArgumentException("Decision $decisionId: ${used.message}")
        val consumed = mirror(decision, approval).copy(consumedBy = runId)
        replace(consumed)
        return consumed
    }

    /** Every decision as its canonical approval shows it, without changing the stored mirrors. */
    fun current(): List<DeliveryDecisionStatus> = store.read().decisions.map { status(it) }

    /** Restores every decision's mirrors from its canonical approval and returns them. */
    fun refreshMirrors(): List<DeliveryDecisionStatus> {
        val statuses = current()
        // Unchanged mirrors are not written again (the daemon refreshes them on every pass).
        if (statuses.map { it.decision } == store.read().decisions) return statuses
        // Decisions are merged by id, so one added since current() was read is kept as stored.
        store.update { state -> state.copy(decisions = state.decisions.map { d -> statuses.firstOrNull { it.decision.id == d.id }?.decision ?: d }) }
        return statuses
    }

    /**
     * Freezes [publication] on the stored run, so exactly this board write is what a human is
     * asked to approve, and asks for that approval.
     */
    fun freezeTrelloPublication(run: DeliveryRun, publication: DeliveryTrelloPublication): DeliveryRun {
        // A publication replaced before it was used is moot: its open approval expires.
        run.pendingTrelloPublication?.takeIf { it != publication }?.let { previous ->
            val stale = trelloDecision(run, previous).id
            // A stale decision already used keeps its approval; only an unused one is expired.
            store.read().decisions.firstOrNull { it.id == stale && it.consumedBy == null }?.approvalId?.let { approvals.expire(it) }
        }
        val frozen = run.copy(pendingTrelloPublication = publication)
        // The run is stored with the publication before the approval is asked for, so a failed
        // request still leaves it frozen.
        store.saveRun(frozen)
        request(trelloDecision(frozen, publication))
        return frozen
    }

    /**
     * Passes only when a human approved the exact frozen publication of [run] in the host's
     * approvals (the canonical record; the mirrors here are restored from it when missing). The
     * stored run must still report what the publication was frozen for, blocked by nothing but
     * this gate or the blocker the publication reports. The approval is then used by this run,
     * once, and recorded as applied; any other run or a changed publication needs its own approval.
     */
    fun requireTrelloAction(run: DeliveryRun): DeliveryDecision {
        val publication = requireNotNull(run.pendingTrelloPublication) { "Run ${run.id} has no frozen board publication" }
        val stored = requireTrelloInputs(run, publication)
        val expected = trelloDecision(stored, publication)
        // The latest matching decision wins, so a renewal supersedes the refused or expired one;
        // with none, the deterministic id makes request return any stored first request.
        return apply(stored, latest(stored) { it.trelloAction == expected.trelloAction } ?: request(expected), APPROVE_TRELLO, trelloWhat(stored))
    }

    /** Asks again for a publication whose approval was refused or expired unused, as a new decision. */
    fun renewTrelloAction(decisionId: String): DeliveryDecision {
        val original = find(decisionId)
        requireNotNull(original.trelloAction) { "Decision $decisionId is not a board publication" }
        return renew(original, trelloWhat(runOf(original))) { run ->
            val publication = requireNotNull(run.pendingTrelloPublication) { "Run ${run.id} has no frozen board publication" }
            requireTrelloInputs(run, publication)
            require(trelloDecision(run, publication).trelloAction == original.trelloAction) { "The frozen publication changed since $decisionId" }
        }
    }

    /**
     * Passes only when a human approved opening exactly this pull request for [run] (its provider
     * input and the workflow catalogue it runs, as stored for its source); the approval is used by
     * this run once.
     */
    fun requirePullRequestAction(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot? = null): DeliveryDecision {
        val stored = storedRun(run)
        val action = pullRequestAction(run, workflows)
        // The caller's run and the stored run must give the same action, so an unsaved change
        // cannot be approved.
        require(action == pullRequestAction(stored, workflows)) { "Run ${run.id} changed since this pull request was asked for" }
        // The id is "decision-pr-" and the first 24 characters of the hash of action and run id,
        // so the same inputs always ask the same decision.
        val decision = latest(stored) { it.pullRequestAction == action } ?: request(DeliveryDecision(
            "decision-pr-" + deliveryHash(action + "\u0000" + run.id).take(24), run.mission.itemId, "Open this exact pull request for ${run.mission.branch}?",
            "Head ${run.sourceFinalSha} onto base ${run.mission.sourceBaseSha}", listOf("DEFER", APPROVE_PR), "DEFER",
            "The branch stays unpublished as a pull request", emptyList(), "LOW", listOf(run.mission.itemId), "Only this branch",
            authority.actorId, missionId = run.mission.id, runId = run.id, pullRequestAction = action,
        ))
        return apply(stored, decision, APPROVE_PR, prWhat(run))
    }

    /** Asks again for a pull request whose approval was refused or expired unused, as a new decision. */
    fun renewPullRequestAction(decisionId: String): DeliveryDecision {
        val original = find(decisionId)
        requireNotNull(original.pullRequestAction) { "Decision $decisionId is not a pull request action" }
        return renew(original, prWhat(runOf(original))) { run ->
            require(pullRequestAction(run, null) == original.pullRequestAction) { "The pull request changed since $decisionId" }
        }
    }

    /**
     * Passes only when a human approved exactly this Git [action] (COMMIT or PUSH_FEATURE_BRANCH)
     * on [run]'s tested inputs under this mandate; the approval is used by this run once.
     */
    fun requireGitAction(run: DeliveryRun, action: String): DeliveryDecision {
        val stored = storedRun(run)
        val input = gitInput(run, action)
        require(input == gitInput(stored, action)) { "Run ${run.id} changed since its $action was asked for" }
        val binding = DeliveryGitActionApproval(action, input)
        // As for pull requests, the id is bound to action, input hash and run, so identical inputs
        // reuse one decision.
        val decision = latest(stored) { it.gitAction == binding } ?: request(DeliveryDecision(
            "decision-git-" + deliveryHash(action + "\u0000" + input + "\u0000" + run.id).take(24), run.mission.itemId,
            "Allow exactly this $action of ${run.mission.branch}?", "Tested snapshot ${run.sourceSnapshotSha256} of ${run.changedFiles.joinToString(", ")}",
            listOf("DEFER", APPROVE_GIT), "DEFER", "The change stays local and uncommitted", emptyList(), "LOW", listOf(run.mission.itemId),
            "Only this branch", authority.actorId, missionId = run.mission.id, runId = run.id, gitAction = binding,
        ))
        return apply(stored, decision, APPROVE_GIT, gitWhat(run, action))
    }

    /** Asks again for a Git action whose approval was refused or expired unused, as a new decision. */
    fun renewGitAction(decisionId: String): DeliveryDecision {
        val original = find(decisionId)
        val binding = requireNotNull(original.gitAction) { "Decision $decisionId is not a Git action" }
        return renew(original, gitWhat(runOf(original), binding.action)) { run ->
            require(gitInput(run, binding.action) == binding.inputHash) { "The ${binding.action} inputs changed since $decisionId" }
        }
    }

    /** Whether [run]'s frozen board publication was approved and used by it. */
    fun trelloPublicationApplied(run: DeliveryRun): Boolean {
        val publication = run.pendingTrelloPublication ?: return false
        val action = trelloDecision(run, publication).trelloAction
        // Applied means all four hold: same publication, asked for and used by this run, and
        // listed among the run's applied decisions.
        return store.read().decisions.any { it.trelloAction == action && it.runId == run.id && it.consumedBy == run.id && it.id in run.appliedDecisionIds }
    }

    /** Uses the canonically approved [decision] for [run], restoring missing mirrors from the approval. */
    private fun apply(run: DeliveryRun, decision: DeliveryDecision, option: String, what: String): DeliveryDecision {
        require(decision.runId == run.id) { "Decision ${decision.id} was asked for another run" }
        val approval = canonical(decision)
        val usedBy = approvals.consumedBy(approval.id)
        if (usedBy == null) {
            // Pending and expired-but-unused both mean a human still has to act, so both block as
            // BLOCKED_HUMAN rather than failing.
            if (approval.state == ApprovalStateDto.REQUESTED || expired(approval)) {
                throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "$what awaits a human approval")
            }
            // The approval record is the answer: a human may approve through the host's approvals
            // (no option named) or through [decide] (the option named); any other option was a refusal.
            if (approval.state != ApprovalStateDto.APPROVED || (approval.reason != null && approval.reason != option)) {
                throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "$what was not approved")
            }
            val used = approvals.consumeApproved(approval.id, approval.kind, approval.targetId, approval.requestedBy,
                checkNotNull(approval.decidedBy), approval.reason.orEmpty(), run.id)
            if (used is ApprovalService.Result.Failure) throw IllegalArgumentException("Decision ${decision.id}: ${used.message}")
        } else {
            // Already used by this same run: no second consumption, but the mirrors and the run's
            // applied list are still updated below.
            require(usedBy == run.id) { "Decision ${decision.id} was used by another run" }
        }
        // Mirror values already stored win over those derived from the approval; the canonical
        // hash and signing time are filled in only when missing.
        val applied = mirror(decision, approval).copy(
            selectedOption = decision.selectedOption ?: approval.reason ?: option,
            consumedBy = run.id, decisionCanonicalSha256 = decision.decisionCanonicalSha256 ?: canonicalHash(approval),
            decisionSignedAt = decision.decisionSignedAt ?: approval.decidedAt?.toString(),
        )
        // The decision mirror and the run's applied list change in one update, so neither is
        // recorded without the other.
        store.update { current ->
            current.copy(
                decisions = current.decisions.map { if (it.id == decision.id) applied else it },
                runs = current.runs.map { if (it.id == run.id) it.copy(appliedDecisionIds = it.appliedDecisionIds + decision.id) else it },
            )
        }
        return applied
    }

    /**
     * A renewal of [original]: allowed only once a human refused it or its approval expired unused,
     * by an operator other than the delivery actor, while its run is blocked by nothing but this
     * gate, is inside its frozen deadline and still has the inputs [unchanged] checks. Asking
     * again returns the same pending renewal.
     */
    private fun renew(original: DeliveryDecision, what: String, unchanged: (DeliveryRun) -> Unit): DeliveryDecision {
        val approval = canonical(original)
        // Only an unused decision can be renewed, whether the mirror or the approval records the
        // use.
        require(original.consumedBy == null && approvals.consumedBy(approval.id) == null) { "Decision ${original.id} was already used" }
        require(approval.state != ApprovalStateDto.REQUESTED) { "Decision ${original.id} still waits for a human" }
        // Together with the line above: renewable when refused, or approved but expired.
        require(approval.state != ApprovalStateDto.APPROVED || expired(approval)) { "Decision ${original.id} is approved and unexpired" }
        val operator = operatorResolver(original)
        require(operator != authority.actorId && operator != original.requestedBy) { "The delivery actor cannot renew its own authority" }
        val run = runOf(original)
        val now = Clock.System.now()
        // nextAttemptAt is an ISO instant string and a malformed one throws; deadlineAt is epoch
        // milliseconds. A missing value sets no limit.
        val deadline = run.nextAttemptAt?.let(Instant::parse)
        require((deadline == null || deadline >= now) && (run.deadlineAt == null || run.deadlineAt >= now.toEpochMilliseconds())) {
            "Run ${run.id} is past its frozen mission deadline"
        }
        requireOwnGate(run, what)
        unchanged(run)
        // Any earlier "-renewal-" suffix is dropped, so renewing a renewal gives
        // "<base>-renewal-<12 hash chars>" rather than a growing chain. The suffix comes from the
        // renewed decision's approval id, so renewing the same decision twice gives the same id
        // and request returns the pending renewal.
        val renewalId = original.id.substringBefore("-renewal-") + "-renewal-" + deliveryHash(checkNotNull(original.approvalId)).take(12)
        // The approval id is cleared so that request opens a new approval; the changed id already
        // gives it a different target.
        return request(unanswered(original).copy(id = renewalId, approvalId = null))
    }

    /** The stored run must be blocked by nothing, or only by the gate of [what]. */
    private fun requireOwnGate(run: DeliveryRun, what: String) {
        val blocker = run.blocker ?: return
        // The match on "$what " relies on every gate message in apply starting with [what] and a
        // space, as the BLOCKED_HUMAN messages there do; rewording them would make a run blocked
        // by its own gate look blocked by another.
        require(blocker.state == DeliveryState.BLOCKED_HUMAN && blocker.reason.startsWith("$what ")) {
            "Run ${run.id} is blocked by another gate: ${blocker.reason}"
        }
    }

    /** The stored run, which must still report what [publication] was frozen for. */
    private fun requireTrelloInputs(run: DeliveryRun, publication: DeliveryTrelloPublication): DeliveryRun {
        val stored = storedRun(run)
        // A blocked run's publication reports that blocker; any other blocker must be this gate's own,
        // and this gate's own block is not a change of what the run reports.
        val gated = stored.blocker != null && stored.blocker != publication.blockerCode
        if (gated) requireOwnGate(stored, trelloWhat(stored))
        val reported = if (gated) stored.copy(state = publication.runStateCode, blocker = publication.blockerCode) else stored
        require(deliveryTrelloRunHash(reported) == publication.expectedCardHash) { "Run ${run.id} changed since its publication was frozen" }
        return stored
    }

    /** The approval of [decision], which must be the one its exact content asked for. */
    private fun canonical(decision: DeliveryDecision): ApprovalRequestDto {
        val approval = requireNotNull(decision.approvalId?.let(approvals::find)) { "Decision ${decision.id} has no approval" }
        // The target is a hash of the mandate and the exact decision content, so an edited
        // decision fails here.
        require(approval.kind == KIND && approval.targetId == target(decision)) { "Decision ${decision.id} does not match its approval" }
        return approval
    }

    private fun status(decision: DeliveryDecision): DeliveryDecisionStatus {
        val approval = decision.approvalId?.let(approvals::find)
        // With no approval, or one that no longer matches the content, the decision is shown
        // unanswered and waiting, keeping the approval id it points at.
        if (approval == null || approval.kind != KIND || approval.targetId != target(decision)) {
            return DeliveryDecisionStatus(unanswered(decision).copy(approvalId = decision.approvalId), true)
        }
        val mirrored = mirror(decision, approval)
        // A refusal does not wait; only a pending or an expired approval that is still unused
        // does.
        val waiting = mirrored.consumedBy == null && (approval.state == ApprovalStateDto.REQUESTED || (approval.state == ApprovalStateDto.APPROVED && expired(approval)))
        return DeliveryDecisionStatus(mirrored, waiting)
    }

    /** [decision] with its mirrors copied from [approval]. */
    private fun mirror(decision: DeliveryDecision, approval: ApprovalRequestDto): DeliveryDecision =
        if (approval.state == ApprovalStateDto.REQUESTED) unanswered(decision).copy(approvalId = decision.approvalId)
        else decision.copy(
            operator = approval.decidedBy, selectedOption = approval.reason ?: decision.selectedOption,
            decidedAt = decision.decidedAt ?: approval.decidedAt?.toString(), consumedBy = approvals.consumedBy(approval.id),
        )

    /**
     * The approval target of [decision]: the tenant, then the hash of the mandate reference and the
     * decision as asked (no approval, no answer yet).
     */
    private fun target(decision: DeliveryDecision): String {
        // Answer fields and approvalId are cleared before hashing, so the target is the same
        // before and after an answer; every asked field, the id included, is hashed, so any edit
        // or a new id gives a different target.
        val asked = unanswered(decision).copy(approvalId = null)
        val payload = deliveryJson.encodeToJsonElement(DeliveryDecision.serializer(), asked) as JsonObject
        // The target starts with the tenant; the mandate reference is joined to the JSON with no
        // separator before hashing.
        return "delivery-decision:${authority.tenantId}:" + deliveryHash(authority.mandateRef + deliveryJson.encodeToString(JsonObject.serializer(), payload))
    }

    private fun unanswered(decision: DeliveryDecision): DeliveryDecision = decision.copy(
        operator = null, selectedOption = null, decidedAt = null, consumedBy = null,
        decisionCanonicalSha256 = null, decisionSignature = null, decisionSignedAt = null,
    )

    /**
     * No expiry time means it never expires; an approval expiring exactly now counts as expired.
     */
    private fun expired(approval: ApprovalRequestDto): Boolean = approval.expiresAt?.let { it <= Clock.System.now() } ?: false

    /** The most recent decision of [run] that [matches]: a renewal supersedes what it renews. */
    private fun latest(run: DeliveryRun, matches: (DeliveryDecision) -> Boolean): DeliveryDecision? =
        store.read().decisions.lastOrNull { it.runId == run.id && matches(it) }

    private fun storedRun(run: DeliveryRun): DeliveryRun =
        requireNotNull(store.read().runs.firstOrNull { it.id == run.id }) { "Run ${run.id} is not stored" }

    private fun runOf(decision: DeliveryDecision): DeliveryRun =
        requireNotNull(store.read().runs.firstOrNull { it.id == decision.runId }) { "Decision ${decision.id} has no stored run" }

    /** The one decision an exact frozen publication asks for: its id is bound to the publication. */
    private fun trelloDecision(run: DeliveryRun, publication: DeliveryTrelloPublication): DeliveryDecision {
        // The full hash is the trelloAction binding; the decision id keeps only its first 24
        // characters.
        val identity = deliveryHash(deliveryJson.encodeToString(DeliveryTrelloPublication.serializer(), publication) + "\u0000" + run.id)
        return DeliveryDecision(
            "decision-trello-" + identity.take(24), run.mission.itemId, "Publish this exact state to card ${publication.cardId}?",
            "Run ${run.id} reports ${publication.runStateCode} and moves the card to ${publication.destinationListId}",
            listOf("DEFER", APPROVE_TRELLO), "DEFER", "The card keeps its current text and list", emptyList(), "LOW",
            listOf(run.mission.itemId), "Only this card", authority.actorId, missionId = run.mission.id, runId = run.id,
            trelloAction = identity,
        )
    }

    /**
     * The identity of a pull request: its provider input, the tested receipts (each must have
     * passed and, where it says what ran, have run the contract's tests) and the workflow
     * catalogue stored for its source, which a given catalogue must equal.
     */
    private fun pullRequestAction(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot?): String {
        require(run.sourceFinalSha != null && run.testReceipts.isNotEmpty() && run.testReceipts.all { it.exitCode == 0 }) {
            "A pull request needs a committed source with passing test receipts"
        }
        // A receipt without a summary passes; only a summary that explicitly fails to prove the
        // contract is refused.
        require(run.testReceipts.all { it.executedTestSummary?.proves(run.mission.contract) != false }) { "A pull request needs positively executed tests" }
        // A stored catalogue that cannot be read counts as absent, but one that is read and fails
        // to decode throws.
        val recorded = "Artifacts/${run.id}/workflow-source-${run.sourceFinalSha}.json".let { ref ->
            runCatching { store.readArtifact(ref) }.getOrNull()?.let { deliveryJson.decodeFromString(DeliveryWorkflowSnapshot.serializer(), it) }
        }
        // When both exist they must be equal, and the stored one is used; with neither, the
        // catalogue part of the hash is empty.
        if (workflows != null && recorded != null) require(workflows == recorded) { "The workflow catalogue differs from the one stored for ${run.sourceFinalSha}" }
        val catalogue = recorded ?: workflows
        catalogue?.let { require(it.sourceSha == run.sourceFinalSha && it.baseSha == run.mission.sourceBaseSha) { "The workflow snapshot is not of this run" } }
        val input = deliveryPullRequestInput(run)
        // Keys are sorted so that map order never changes the hash.
        return deliveryHash(input.entries.sortedBy { it.key }.joinToString("\u0000") { "${it.key}=${it.value}" } + "\u0000" +
            catalogue?.workflowHashes?.entries?.sortedBy { it.key }?.joinToString(",").orEmpty() + "\u0000" + run.id)
    }

    /** The exact inputs of a Git [action]: the mandate, checkout, tested snapshot, receipts and (for a push) the commit. */
    private fun gitInput(run: DeliveryRun, action: String): String {
        require(action in GIT_ACTIONS) { "$action is not a Git action" }
        require(action in authority.actions) { "The mandate does not grant $action" }
        require(run.mission.authority == authority) { "Run ${run.id} carries another frozen authority" }
        val snapshot = requireNotNull(run.sourceSnapshotSha256) { "A Git action needs a tested snapshot" }
        require(run.fullSensorsPassed && run.changedFiles.isNotEmpty() && run.testReceipts.isNotEmpty() &&
            run.testReceipts.all { it.exitCode == 0 && it.sourceSnapshotSha == snapshot }) { "A Git action needs passing tests of its exact snapshot" }
        if (action == "PUSH_FEATURE_BRANCH") requireNotNull(run.sourceFinalSha) { "A push needs a commit" }
        // The commit is hashed only for a push, so a COMMIT approval stays valid regardless of the
        // commit it later produces.
        return deliveryHash(listOf(action, run.id, run.mission.id, authority.mandateRef, run.mission.branch, run.mission.sourceBaseSha,
            run.repository.orEmpty(), run.worktree.orEmpty(), run.changedFiles.joinToString(","), snapshot,
            run.testReceipts.joinToString(",") { "${it.outputHash}:${it.sourceSnapshotSha}" },
            if (action == "PUSH_FEATURE_BRANCH") run.sourceFinalSha.orEmpty() else "").joinToString("\u0000"))
    }

    private fun trelloWhat(run: DeliveryRun) = "The exact board publication of ${run.id}"
    private fun prWhat(run: DeliveryRun) = "The exact pull request of ${run.id}"
    private fun gitWhat(run: DeliveryRun, action: String) = "The exact $action of ${run.id}"

    private fun replace(decision: DeliveryDecision) =
        store.update { state -> state.copy(decisions = state.decisions.map { if (it.id == decision.id) decision else it }) }

    /**
     * Fields are NUL-separated, so adjacent values cannot run together into the same hash input.
     */
    private fun canonicalHash(approval: ApprovalRequestDto): String =
        deliveryHash(listOf(approval.id, approval.kind, approval.targetId, approval.state.name, approval.decidedBy.orEmpty(), approval.reason.orEmpty()).joinToString("\u0000"))

    private fun find(decisionId: String): DeliveryDecision =
        requireNotNull(store.read().decisions.firstOrNull { it.id == decisionId }) { "No decision $decisionId" }

    companion object {
        const val KIND = "DELIVERY_DECISION"
        const val APPROVE_TRELLO = "APPROVE_EXACT_TRELLO_PUBLICATION"
        const val APPROVE_PR = "APPROVE_EXACT_PR_ACTION"
        const val APPROVE_GIT = "APPROVE_EXACT_GIT_ACTION"
        private val GIT_ACTIONS = setOf("COMMIT", "PUSH_FEATURE_BRANCH")
    }
}

/**
 * Who the operator at this machine is, from the operating system rather than the JVM's
 * overridable `user.name`: a decision answered "as the operator" must come from that account.
 */
object DeliveryOperatorIdentity {
    /** [name] when it is the native account running this host; anything else is refused. */
    fun requireOperator(name: String): String {
        // The account name comes from the operating system, not from the overridable user.name
        // property.
        val native = com.sun.security.auth.module.UnixSystem().username
        require(name.isNotBlank() && name == native) { "$name is not the native operator account" }
        return native
    }

    /** [requireOperator], and only from an interactive terminal session, never a background process. */
    fun requireInteractiveOperator(name: String): String {
        val operator = requireOperator(name)
        // Needs an attached console and a TERM; SSH_ORIGINAL_COMMAND, which sshd sets for forced
        // commands, must be absent.
        require(System.console() != null && System.getenv("TERM") != null && System.getenv("SSH_ORIGINAL_COMMAND") == null) {
            "$operator is not answering from an interactive session"
        }
        return operator
    }
}
