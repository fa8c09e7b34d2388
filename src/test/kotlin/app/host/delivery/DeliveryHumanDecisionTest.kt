/*
 * Exercises HumanDecisionQueue, which keeps JSON decision records in the fixture store and binds
 * each one to a canonical approval row held by ApprovalService in a per-test database. A typical
 * test raises a gate, creates a decision, records a human choice with decide, and then spends it
 * through consume, requireGitAction, requirePullRequestAction or requireTrelloAction. Each test
 * then checks that the spend works once, only for the exact bound inputs, and not for
 * self-approval, expiry, edited JSON or changed run data. Several tests wipe the JSON mirror
 * fields to show that the canonical row alone restores them. Expiry is forced by writing
 * approval_request.expires_at directly.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalRequestDto
import com.sun.security.auth.module.UnixSystem
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DeliveryHumanDecisionTest {
    /**
     * JUnit injects a fresh directory per test, and every lazy below resolves paths against it, so
     * none of them may be touched before injection.
     */
    @TempDir lateinit var temporary: Path
    /**
     * Saving the initial run here means the store holds exactly one run, which request() and many
     * assertions rely on through runs.single().
     */
    private val fixture by lazy { DeliveryFixture(temporary).also { it.store.saveRun(it.run()) } }
    /**
     * Kept as a plain Lazy rather than a delegate so closeDatabase can ask isInitialized and avoid
     * opening a database just to close it.
     */
    private val database = lazy { Database.open(temporary.resolve("canonical-decisions.db").toString()) }
    /**
     * Shares the same database as the raw SQL updates in the expiry tests, so those updates change
     * what the approval service reads.
     */
    private val approvals by lazy { ApprovalService(ApprovalRequestRepository(database.value), RealtimeBroadcaster()) }
    /**
     * The resolver returns operatorId, not actorId, so decisions made through this queue come from
     * someone other than the requester. Queues whose resolver returns actorId are expected to be
     * refused.
     */
    private val queue by lazy { HumanDecisionQueue(fixture.store, approvals, fixture.authority, operatorResolver = { fixture.authority.operatorId }) }
    /**
     * Only closes the connection when a test actually used the database.
     */
    @AfterEach fun closeDatabase() { if (database.isInitialized()) database.value.close() }

    /**
     * Builds a two-option decision (DEFER, APPROVE, default DEFER) for the single stored run. The
     * decision returned by queue.request carries the approvalId that later tests use to reach the
     * canonical row.
     */
    private fun request(): DeliveryDecision {
        val run = fixture.store.read().runs.single()
        return queue.request(DeliveryDecision("decision-controlled", run.mission.itemId, "Provide missing authority", "This exact frozen item waits", listOf("DEFER", "APPROVE"), "DEFER", "Continue other work", emptyList(), "LOW", listOf(run.mission.itemId), "Only this item waits", fixture.authority.actorId, missionId = run.mission.id, runId = run.id))
    }

    /**
     * Widens the frozen authority to COMMIT and PUSH_FEATURE_BRANCH and places the run at the
     * COMMIT or PUSH step. It returns a queue built from that widened authority together with the
     * saved run.
     */
    private fun gitApprovalFixture(action: String = "COMMIT"): Pair<HumanDecisionQueue, DeliveryRun> {
        val authority = fixture.authority.copy(actions = setOf("COMMIT", "PUSH_FEATURE_BRANCH"))
        // The same snapshot hash is written to sourceSnapshotSha256 and to the receipt's
        // sourceSnapshotSha. The Git renewal test changes both together to present different
        // tested inputs.
        val snapshot = deliveryHash("CONTROLLED_TESTED_SNAPSHOT")
        val artifact = fixture.store.saveArtifact("Artifacts/controlled-git-test.json", "CONTROLLED_TEST_GATE_INPUT")
        // The receipt's output hash is the hash of the artifact text saved just above, and its
        // exit code is 0, giving the run a passing test gate for the Git action to bind to.
        val run = fixture.run().copy(mission = fixture.mission().copy(authority = authority), currentStep = if (action == "COMMIT") DeliveryStep.COMMIT else DeliveryStep.PUSH, repository = "controlled-repository", worktree = "controlled-worktree", changedFiles = listOf("src/Feature.kt"), sourceSnapshotSha256 = snapshot, fullSensorsPassed = true, testReceipts = listOf(DeliveryTestReceipt(listOf("CONTROLLED_TEST_GATE_INPUT"), 0, artifact.toString(), deliveryHash("CONTROLLED_TEST_GATE_INPUT"), snapshot, deliveryNow())))
        fixture.store.saveRun(run)
        return HumanDecisionQueue(fixture.store, approvals, authority, operatorResolver = { authority.operatorId }) to run
    }

    /**
     * Freezes a Trello publication for a run at the CI step with a pending CI status. It returns
     * the run that freezeTrelloPublication hands back, which later tests read
     * pendingTrelloPublication from.
     */
    private fun trelloApprovalFixture(): Pair<HumanDecisionQueue, DeliveryRun> {
        val authority = fixture.authority.copy(actions = setOf("UPDATE_TRELLO", "COMMIT", "CREATE_PR"))
        val run = fixture.run(fixture.mission().copy(authority = authority)).copy(
            currentStep = DeliveryStep.CI,
            ciStatus = "PENDING",
        )
        fixture.store.saveRun(run)
        // The publication pins the board, card, card hash, source hash, expected and destination
        // lists, an observation token, the run state, blocker, next-attempt fields and
        // verification evaluations. The tests change single fields of this set to show that an
        // approval does not carry over.
        val publication = DeliveryTrelloPublication(
            boardId = fixture.config().boardId,
            cardId = run.mission.cardId,
            expectedCardHash = deliveryTrelloRunHash(run),
            requestedSourceHash = deliveryHash(fixture.card(run.mission.itemId).description),
            expectedListId = "list-READY",
            expectedListObservationToken = "CONTROLLED_SAME_CARD_OBSERVATION",
            destinationListId = "list-REVIEW",
            runStateCode = run.state,
            blockerCode = run.blocker,
            nextAttemptAt = run.nextAttemptAt,
            nextAttemptToken = run.updatedAt,
            evaluations = fixture.verification.evaluate(run.mission, run),
        )
        // Built on the widened authority so the queue checks UPDATE_TRELLO against the same frozen
        // authority the run carries.
        val trelloQueue = HumanDecisionQueue(fixture.store, approvals, authority, operatorResolver = { authority.operatorId })
        return trelloQueue to trelloQueue.freezeTrelloPublication(run, publication)
    }

    /**
     * Prepares a run at the PR step with one passing receipt per mission test command. Each
     * receipt carries a non-zero executed-test summary naming one test, which a later test
     * replaces with all zeros.
     */
    private fun pullRequestApprovalFixture(): Pair<HumanDecisionQueue, DeliveryRun> {
        val authority = fixture.authority.copy(actions = setOf("COMMIT", "PUSH_FEATURE_BRANCH", "CREATE_PR"))
        val snapshot = deliveryHash("CONTROLLED_PR_TESTED_SNAPSHOT")
        val artifact = fixture.store.saveArtifact("Artifacts/controlled-pr-test.json", "CONTROLLED_TEST_GATE_INPUT")
        val mission = fixture.mission().copy(authority = authority)
        val run = fixture.run(mission)
        // Mapping over contract.testCommands keeps the receipt commands aligned with what the
        // mission contract lists.
        val receipts = mission.contract.testCommands.map { command ->
            DeliveryTestReceipt(
                command = command,
                exitCode = 0,
                outputRef = artifact.toString(),
                outputHash = deliveryHash("CONTROLLED_TEST_GATE_INPUT"),
                sourceSnapshotSha = snapshot,
                completedAt = deliveryNow(),
                executedTestSummary = DeliveryExecutedTestSummary(
                    1, 1, 1, 0, 0, 0, 0,
                    listOf("app.host.fixture.FeatureTest#acceptance"),
                    emptyList(),
                ),
            )
        }
        // The run is saved before the workflow artifact is written, because the artifact path uses
        // its id and sourceFinalSha.
        val ready = run.copy(
            currentStep = DeliveryStep.PR,
            repository = "controlled-repository",
            worktree = "controlled-worktree",
            changedFiles = listOf("src/Feature.kt"),
            sourceSnapshotSha256 = snapshot,
            fullSensorsPassed = true,
            testReceipts = receipts,
        )
        fixture.store.saveRun(ready)
        // The workflow catalogue saved here maps this path to a hash of forty 'b' characters. The
        // changed-catalogue test passes forty 'd' characters for the same path.
        val workflowPath = ".github/workflows/repository-ci.yml"
        // The artifact path embeds run id and sourceFinalSha, so the snapshot is tied to this
        // exact run source. checkNotNull fails fast if the run has no final SHA.
        fixture.store.saveArtifact(
            "Artifacts/${ready.id}/workflow-source-${ready.sourceFinalSha}.json",
            deliveryJson.encodeToString(DeliveryWorkflowSnapshot(
                sourceSha = checkNotNull(ready.sourceFinalSha),
                baseSha = ready.mission.sourceBaseSha,
                workflowHashes = mapOf(workflowPath to "b".repeat(40)),
            )),
        )
        return HumanDecisionQueue(
            fixture.store,
            approvals,
            authority,
            operatorResolver = { authority.operatorId },
        ) to ready
    }

    /**
     * Follows a Trello publication from gate to approval to single use. It checks that the
     * canonical row rebuilds wiped mirrors, that the authority alone cannot write, and that a
     * changed publication raises a new gate.
     */
    @Test
    fun exact_publication_consumes_once_recovers_missing_mirrors_and_cannot_grant_another_write() {
        val (trelloQueue, run) = trelloApprovalFixture()
        // The first call finds no approval, throws DeliveryGate and records exactly one pending
        // decision as a side effect.
        assertFailsWith<DeliveryGate> { trelloQueue.requireTrelloAction(run) }
        val decision = fixture.store.read().decisions.single()

        trelloQueue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
        trelloQueue.requireTrelloAction(run)
        // A successful spend records the decision id on the run.
        assertEquals(setOf(decision.id), fixture.store.read().runs.single().appliedDecisionIds)
        // Drop the JSON mirrors so only the canonical approval remains
        fixture.store.update { state ->
            state.copy(
                decisions = state.decisions.map { it.copy(operator = null, selectedOption = null, consumedBy = null) },
                runs = state.runs.map { it.copy(appliedDecisionIds = emptySet<String>()) },
            )
        }
        // With every mirror field cleared, this call still succeeds and rewrites consumedBy and
        // appliedDecisionIds from the canonical approval. The next two assertions check both
        // restored values.
        trelloQueue.requireTrelloAction(run)
        assertEquals(run.id, fixture.store.read().decisions.single().consumedBy)
        assertEquals(setOf(decision.id), fixture.store.read().runs.single().appliedDecisionIds)

        // Calling the frozen authority directly for UPDATE_TRELLO is refused with a message
        // pointing to independent human approval, so only the queue path can grant the write.
        val directWrite = assertFailsWith<IllegalArgumentException> {
            run.mission.authority.requireAction("UPDATE_TRELLO", run.mission.authority.tenantId, run.mission.authority.actorId)
        }
        assertTrue(directWrite.message.orEmpty().contains("Independent human approval"))

        // Changing only the observation token makes a different publication. The next call gates
        // again instead of reusing the approval, and the consumed count stays at one.
        val changed = run.copy(pendingTrelloPublication = checkNotNull(run.pendingTrelloPublication).copy(expectedListObservationToken = "A_DIFFERENT_WRITE"))
        fixture.store.saveRun(changed)
        assertFailsWith<DeliveryGate> { trelloQueue.requireTrelloAction(changed) }
        assertEquals(1, fixture.store.read().decisions.count { it.consumedBy != null })
        // Building input for the comments.create operation from this run is refused.
        assertFailsWith<IllegalArgumentException> {
            deliveryTrelloInput(run, "trello.comments.create")
        }
    }

    /**
     * Renewal must come from an independent operator, must follow a DEFER rather than a pending
     * state, must see the same blocker and deadline, and returns the same pending decision on
     * repeat calls.
     */
    @Test
    fun publication_renewal_is_independent_pending_idempotent_and_deadline_bound() {
        val (trelloQueue, run) = trelloApprovalFixture()
        val gate = assertFailsWith<DeliveryGate> { trelloQueue.requireTrelloAction(run) }
        val original = fixture.store.read().decisions.single()
        // The run is put into the exact state and blocker the gate reported, which renewal later
        // compares against.
        val blocked = run.copy(
            state = gate.state,
            blocker = DeliveryBlocker(gate.state, gate.message.orEmpty()),
        )
        fixture.store.saveRun(blocked)

        // Renewing a decision that is still pending is refused.
        assertFailsWith<IllegalArgumentException> { trelloQueue.renewTrelloAction(original.id) }
        trelloQueue.decide(original.id, "DEFER")
        val self = HumanDecisionQueue(
            fixture.store,
            approvals,
            run.mission.authority,
            operatorResolver = { run.mission.authority.actorId },
        )
        // A queue whose operator is the requesting actor cannot renew.
        assertFailsWith<IllegalArgumentException> { self.renewTrelloAction(original.id) }

        // Swapping in a different human blocker makes renewal fail, so a renewal cannot clear a
        // gate it was not raised for.
        fixture.store.saveRun(blocked.copy(blocker = DeliveryBlocker(
            DeliveryState.BLOCKED_HUMAN,
            "ANOTHER_HUMAN_GATE",
        )))
        assertFailsWith<IllegalArgumentException> { trelloQueue.renewTrelloAction(original.id) }
        // A next-attempt time in the past is rejected with a message about the frozen mission
        // deadline.
        fixture.store.saveRun(blocked.copy(nextAttemptAt = "2000-01-01T00:00:00Z"))
        val deadline = assertFailsWith<IllegalArgumentException> { trelloQueue.renewTrelloAction(original.id) }
        assertTrue(deadline.message.orEmpty().contains("frozen mission deadline"))
        fixture.store.saveRun(blocked)

        // Calling renewal twice returns an equal decision, so repeats do not pile up new pending
        // entries. The renewed decision keeps the same trelloAction binding with no selected
        // option.
        val pending = trelloQueue.renewTrelloAction(original.id)
        assertEquals(pending, trelloQueue.renewTrelloAction(original.id))
        assertEquals(original.trelloAction, pending.trelloAction)
        assertEquals(null, pending.selectedOption)
        // The renewed decision is still undecided, so the run stays gated until it is approved.
        assertFailsWith<DeliveryGate> { trelloQueue.requireTrelloAction(fixture.store.read().runs.single()) }
        trelloQueue.decide(pending.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
        trelloQueue.requireTrelloAction(fixture.store.read().runs.single())
        assertEquals(setOf(pending.id), fixture.store.read().runs.single().appliedDecisionIds)
        // Once the renewed decision has been approved and spent, it cannot be renewed again.
        assertFailsWith<IllegalArgumentException> { trelloQueue.renewTrelloAction(pending.id) }
    }

    /**
     * An approved publication must not be spent after the run picks up another human blocker or
     * its CI status changes. Both cases are refused, and consumedBy stays null.
     */
    @Test
    fun approved_publication_cannot_clear_another_human_blocker_or_changed_run_inputs() {
        val (trelloQueue, run) = trelloApprovalFixture()
        assertFailsWith<DeliveryGate> { trelloQueue.requireTrelloAction(run) }
        val decision = fixture.store.read().decisions.single()
        trelloQueue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")

        fixture.store.saveRun(run.copy(
            state = DeliveryState.BLOCKED_HUMAN,
            blocker = DeliveryBlocker(DeliveryState.BLOCKED_HUMAN, "ANOTHER_HUMAN_GATE"),
        ))
        assertFailsWith<IllegalArgumentException> { trelloQueue.requireTrelloAction(run) }
        fixture.store.saveRun(run.copy(ciStatus = "SUCCESS"))
        // Reading the stored run ensures the changed CI status, not the stale local copy, is what
        // gets checked.
        assertFailsWith<IllegalArgumentException> { trelloQueue.requireTrelloAction(fixture.store.read().runs.single()) }
        assertEquals(null, fixture.store.read().decisions.single().consumedBy)
    }

    /**
     * A publication frozen while the run is already blocked records that blocker, so approving it
     * is then accepted even though the run is blocked.
     */
    @Test
    fun approved_publication_of_a_blocked_run_reports_the_blocker_it_was_frozen_with() {
        val (trelloQueue, open) = trelloApprovalFixture()
        val blocker = DeliveryBlocker(DeliveryState.BLOCKED_HUMAN, "ANOTHER_HUMAN_GATE")
        // Clearing pendingTrelloPublication lets a fresh freeze bind to the blocked run's hash,
        // state and blocker.
        val blocked = open.copy(state = DeliveryState.BLOCKED_HUMAN, blocker = blocker, pendingTrelloPublication = null)
        fixture.store.saveRun(blocked)
        val run = trelloQueue.freezeTrelloPublication(blocked, checkNotNull(open.pendingTrelloPublication).copy(
            expectedCardHash = deliveryTrelloRunHash(blocked), runStateCode = blocked.state, blockerCode = blocker,
        ))
        assertFailsWith<DeliveryGate> { trelloQueue.requireTrelloAction(run) }
        // last() picks the newest decision, the one raised by the gate just above.
        val decision = fixture.store.read().decisions.last()
        trelloQueue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
        trelloQueue.requireTrelloAction(run)
        assertEquals(setOf(decision.id), fixture.store.read().runs.single().appliedDecisionIds)
    }

    /**
     * Rebuilds the approval target id by hand to pin its format. The format is
     * "delivery-decision:", the tenant, ":", then the hash of mandateRef joined to the decision
     * JSON with approvalId nulled and the gitAction and trelloAction keys removed.
     */
    @Test
    fun pre_Trello_PR_target_identity_is_unchanged() {
        val (prQueue, run) = pullRequestApprovalFixture()
        assertFailsWith<DeliveryGate> { prQueue.requirePullRequestAction(run) }
        val bound = fixture.store.read().decisions.single()
        // approvalId is nulled because the target is computed before the canonical id exists.
        val withoutApproval = bound.copy(approvalId = null)
        val payload = JsonObject(deliveryJson.encodeToJsonElement(
            DeliveryDecision.serializer(),
            withoutApproval,
        ).jsonObject - "gitAction" - "trelloAction")
        val target = "delivery-decision:${run.mission.authority.tenantId}:${deliveryHash(run.mission.authority.mandateRef + deliveryJson.encodeToString(
            JsonObject.serializer(),
            payload,
        ))}"
        val canonical = approvals.find(checkNotNull(bound.approvalId))
        assertEquals(target, canonical?.targetId)
    }

    /**
     * A PR approval is spent once and rebuilds its wiped mirrors from the canonical row. It also
     * grants nothing for a later Git push.
     */
    @Test
    fun PR_authority_consumes_once_recovers_its_mirror_and_does_not_grant_a_Git_action() {
        val (prQueue, run) = pullRequestApprovalFixture()
        val gate = assertFailsWith<DeliveryGate> { prQueue.requirePullRequestAction(run) }
        assertEquals(DeliveryState.BLOCKED_HUMAN, gate.state)
        val decision = fixture.store.read().decisions.single()
        // A PR gate produces a decision carrying pullRequestAction and no gitAction.
        assertEquals(null, decision.gitAction)
        assertTrue(decision.pullRequestAction != null)

        prQueue.decide(decision.id, "APPROVE_EXACT_PR_ACTION")
        prQueue.requirePullRequestAction(run)
        assertEquals(setOf(decision.id), fixture.store.read().runs.single().appliedDecisionIds)
        // Drop the JSON mirrors so only the canonical approval remains
        fixture.store.update { state -> state.copy(
            decisions = state.decisions.map { it.copy(operator = null, selectedOption = null, consumedBy = null) },
            runs = state.runs.map { it.copy(appliedDecisionIds = emptySet<String>()) },
        ) }
        // After the wipe, the same run still passes, and consumedBy and appliedDecisionIds are
        // restored from the canonical approval.
        prQueue.requirePullRequestAction(run)
        assertEquals(run.id, fixture.store.read().decisions.single().consumedBy)
        assertEquals(setOf(decision.id), fixture.store.read().runs.single().appliedDecisionIds)

        // Moving to the PUSH step and asking for PUSH_FEATURE_BRANCH raises a new gate and a
        // separate, unconsumed Git decision, so the PR approval did not cover the push.
        val push = run.copy(currentStep = DeliveryStep.PUSH)
        fixture.store.saveRun(push)
        assertFailsWith<DeliveryGate> { prQueue.requireGitAction(push, "PUSH_FEATURE_BRANCH") }
        val actionDecision = fixture.store.read().decisions.single { it.gitAction != null }
        assertEquals(null, actionDecision.consumedBy)
    }

    /**
     * An approved PR action is refused when the workflow catalogue differs, when every receipt
     * reports zero executed tests, or when the run evidence changes. The last case gates again
     * instead of consuming.
     */
    @Test
    fun changed_PR_request_workflow_catalogue_and_nonpositive_tests_cannot_reuse_approval() {
        val (prQueue, run) = pullRequestApprovalFixture()
        assertFailsWith<DeliveryGate> { prQueue.requirePullRequestAction(run) }
        val decision = fixture.store.read().decisions.single()
        prQueue.decide(decision.id, "APPROVE_EXACT_PR_ACTION")

        // Same workflow path with a hash of forty 'd' characters instead of the forty 'b'
        // characters saved by the fixture.
        val workflows = DeliveryWorkflowSnapshot(
            checkNotNull(run.sourceFinalSha),
            run.mission.sourceBaseSha,
            mapOf(".github/workflows/repository-ci.yml" to "d".repeat(40)),
        )
        assertFailsWith<IllegalArgumentException> { prQueue.requirePullRequestAction(run, workflows) }

        // The summary is all zeros, so no tests ran. The approval is refused even though exit
        // codes stay 0.
        val withoutTests = run.copy(testReceipts = run.testReceipts.map { receipt -> receipt.copy(
            executedTestSummary = DeliveryExecutedTestSummary(0, 0, 0, 0, 0, 0, 0, emptyList(), emptyList()),
        ) })
        fixture.store.saveRun(withoutTests)
        assertFailsWith<IllegalArgumentException> { prQueue.requirePullRequestAction(withoutTests) }

        // Adding this single evidence note is enough to make the run differ from what was
        // approved.
        val note = DeliveryEvidence(
            "CONTROLLED_CHANGED_PR_BODY",
            run.mission.itemId,
            run.mission.id,
            run.id,
            emptyList(),
            run.mission.sourceBaseSha,
            checkNotNull(run.sourceFinalSha),
            run.mission.branch,
            run.mission.cardHash,
            ProofLevel.SOURCE_COMPLETE,
            "SOURCE",
            true,
            deliveryNow(),
            Provenance("CONTROLLED_TEST_FIXTURE", "fixture", "1", deliveryNow()),
        )
        val changed = run.copy(evidence = listOf(note))
        fixture.store.saveRun(changed)
        assertFailsWith<DeliveryGate> { prQueue.requirePullRequestAction(changed) }
        // The approved decision is left unconsumed, so it can still be used if the run returns to
        // the approved inputs.
        assertEquals(null, fixture.store.read().decisions.single { it.id == decision.id }.consumedBy)
        // Passing the original run object after the stored run has changed is refused as well.
        assertFailsWith<IllegalArgumentException> { prQueue.requirePullRequestAction(run) }
    }

    /**
     * PR renewal is allowed only after the approved canonical row has expired. It needs an
     * independent operator, the same blocker and a deadline that has not passed, and it returns
     * the same pending decision on repeat calls.
     */
    @Test
    fun PR_renewal_is_independent_idempotent_pending_and_cannot_clear_another_blocker_or_deadline() {
        val (prQueue, run) = pullRequestApprovalFixture()
        val gate = assertFailsWith<DeliveryGate> { prQueue.requirePullRequestAction(run) }
        val original = fixture.store.read().decisions.single()
        val blocked = run.copy(
            state = DeliveryState.BLOCKED_HUMAN,
            blocker = DeliveryBlocker(gate.state, gate.message.orEmpty()),
        )
        fixture.store.saveRun(blocked)

        // A pending original cannot be renewed.
        assertFailsWith<IllegalArgumentException> { prQueue.renewPullRequestAction(original.id) }
        prQueue.decide(original.id, "APPROVE_EXACT_PR_ACTION")
        // An approved original that has not expired cannot be renewed either.
        assertFailsWith<IllegalArgumentException> { prQueue.renewPullRequestAction(original.id) }
        // Expire the canonical approval directly in storage
        database.value.withConnection { connection ->
            connection.prepareStatement("UPDATE approval_request SET expires_at=? WHERE id=?").use { statement ->
                statement.setString(1, "2000-01-01T00:00:00Z")
                // Binds the row to the decision's canonical approval. Exactly one row must change,
                // or the expiry setup did not take.
                statement.setString(2, original.approvalId)
                assertEquals(1, statement.executeUpdate())
            }
        }
        val self = HumanDecisionQueue(
            fixture.store,
            approvals,
            run.mission.authority,
            operatorResolver = { run.mission.authority.actorId },
        )
        // Even with an expired approval, a self-operated queue cannot renew.
        assertFailsWith<IllegalArgumentException> { self.renewPullRequestAction(original.id) }
        fixture.store.saveRun(blocked.copy(
            blocker = DeliveryBlocker(DeliveryState.BLOCKED_HUMAN, "ANOTHER_HUMAN_GATE"),
        ))
        assertFailsWith<IllegalArgumentException> { prQueue.renewPullRequestAction(original.id) }
        fixture.store.saveRun(blocked.copy(nextAttemptAt = "2000-01-01T00:00:00Z"))
        assertFailsWith<IllegalArgumentException> { prQueue.renewPullRequestAction(original.id) }
        fixture.store.saveRun(blocked)

        // Renewal succeeds only after the stored run is restored to the exact blocked state.
        val renewed = prQueue.renewPullRequestAction(original.id)
        assertEquals(renewed, prQueue.renewPullRequestAction(original.id))
        assertEquals(original.pullRequestAction, renewed.pullRequestAction)
        assertEquals(null, renewed.selectedOption)
        assertEquals(null, renewed.consumedBy)
        // The renewed decision blocks until approved, and spending it records only the renewed id
        // on the run.
        assertFailsWith<DeliveryGate> { prQueue.requirePullRequestAction(fixture.store.read().runs.single()) }
        prQueue.decide(renewed.id, "APPROVE_EXACT_PR_ACTION")
        prQueue.requirePullRequestAction(fixture.store.read().runs.single())
        assertEquals(setOf(renewed.id), fixture.store.read().runs.single().appliedDecisionIds)
    }

    /**
     * A COMMIT approval is consumed by this run, and after the decision mirrors are wiped, a
     * repeat call rebuilds consumedBy from the canonical row.
     */
    @Test
    fun Git_action_approval_consumes_canonical_authority_and_recovers_its_missing_mirror() {
        val (gitQueue, run) = gitApprovalFixture()
        val gate = assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(run, "COMMIT") }
        assertEquals(DeliveryState.BLOCKED_HUMAN, gate.state)
        val decision = fixture.store.read().decisions.single()
        gitQueue.decide(decision.id, "APPROVE_EXACT_GIT_ACTION")

        gitQueue.requireGitAction(run, "COMMIT")
        assertEquals(run.id, fixture.store.read().decisions.single().consumedBy)
        // Drop the decision mirrors so only the canonical approval remains
        fixture.store.update { state -> state.copy(
            decisions = state.decisions.map { it.copy(operator = null, selectedOption = null, consumedBy = null) },
        ) }

        // Run mirrors are left in place here. Only decision fields were cleared, and the check
        // restores consumedBy.
        gitQueue.requireGitAction(run, "COMMIT")
        assertEquals(run.id, fixture.store.read().decisions.single().consumedBy)
    }

    /**
     * A COMMIT approval does not cover PUSH_FEATURE_BRANCH. A push approval does not carry over
     * once sourceFinalSha changes.
     */
    @Test
    fun Git_approval_cannot_grant_another_action_or_a_changed_exact_commit() {
        val (gitQueue, run) = gitApprovalFixture()
        assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(run, "COMMIT") }
        gitQueue.decide(fixture.store.read().decisions.single().id, "APPROVE_EXACT_GIT_ACTION")

        gitQueue.requireGitAction(run, "COMMIT")
        val push = run.copy(currentStep = DeliveryStep.PUSH)
        fixture.store.saveRun(push)
        // The push raises its own gate and its own decision, found by its gitAction action name.
        assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(push, "PUSH_FEATURE_BRANCH") }
        val pushDecision = fixture.store.read().decisions.single { it.gitAction?.action == "PUSH_FEATURE_BRANCH" }
        gitQueue.decide(pushDecision.id, "APPROVE_EXACT_GIT_ACTION")
        // Forty 'd' characters replace the final SHA the push approval was bound to.
        val changed = push.copy(sourceFinalSha = "d".repeat(40))
        fixture.store.saveRun(changed)
        assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(changed, "PUSH_FEATURE_BRANCH") }
        // The changed run gated again, leaving the push approval unconsumed. The old push run is
        // then refused.
        assertEquals(null, fixture.store.read().decisions.single { it.id == pushDecision.id }.consumedBy)
        assertFailsWith<IllegalArgumentException> { gitQueue.requireGitAction(push, "PUSH_FEATURE_BRANCH") }
    }

    /**
     * Editing the stored gitAction while keeping its input hash, or presenting a run whose frozen
     * authority names a different worker, are both refused.
     */
    @Test
    fun edited_Git_approval_bindings_and_foreign_frozen_authority_are_denied() {
        val (gitQueue, run) = gitApprovalFixture()
        assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(run, "COMMIT") }
        val decision = fixture.store.read().decisions.single()
        gitQueue.decide(decision.id, "APPROVE_EXACT_GIT_ACTION")

        // Only the action name is rewritten to PUSH_FEATURE_BRANCH. The input hash is kept, so the
        // edited mirror no longer agrees with what was approved.
        fixture.store.update { state -> state.copy(decisions = state.decisions.map {
            it.copy(
                gitAction = DeliveryGitActionApproval("PUSH_FEATURE_BRANCH", checkNotNull(it.gitAction).inputHash),
            )
        }) }
        assertFailsWith<IllegalArgumentException> { gitQueue.requireGitAction(run, "COMMIT") }

        // The unedited decision is restored before the foreign-worker check, so that check alone
        // causes the refusal.
        fixture.store.update { state -> state.copy(decisions = listOf(decision)) }
        assertFailsWith<IllegalArgumentException> {
            gitQueue.requireGitAction(run.copy(mission = run.mission.copy(authority =
                run.mission.authority.copy(workerId = "foreign"))), "COMMIT")
        }
    }

    /**
     * Git renewal needs an expired approval, an independent operator, the same tested snapshot and
     * receipts, and a deadline that has not passed. The renewed decision keeps the same gitAction
     * and is consumed only by this run.
     */
    @Test
    fun Git_renewal_requires_independent_operator_expired_authority_unchanged_inputs_and_original_deadline() {
        val (gitQueue, run) = gitApprovalFixture()
        assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(run, "COMMIT") }
        val decision = fixture.store.read().decisions.single()
        // Renewal compares against a run in BLOCKED_HUMAN, so the stored run is switched to that
        // state first.
        fixture.store.saveRun(run.copy(state = DeliveryState.BLOCKED_HUMAN))

        assertFailsWith<IllegalArgumentException> { gitQueue.renewGitAction(decision.id) }
        gitQueue.decide(decision.id, "APPROVE_EXACT_GIT_ACTION")
        assertFailsWith<IllegalArgumentException> { gitQueue.renewGitAction(decision.id) }
        // Expire the canonical approval directly in storage
        database.value.withConnection { connection ->
            connection.prepareStatement("UPDATE approval_request SET expires_at=? WHERE id=?").use { statement ->
                statement.setString(1, "2000-01-01T00:00:00Z")
                // Targets the canonical row of the decision under test. The update must touch
                // exactly one row.
                statement.setString(2, decision.approvalId)
                assertEquals(1, statement.executeUpdate())
            }
        }
        val self = HumanDecisionQueue(
            fixture.store,
            approvals,
            run.mission.authority,
            operatorResolver = { run.mission.authority.actorId },
        )
        assertFailsWith<IllegalArgumentException> { self.renewGitAction(decision.id) }

        // Changing the snapshot and every receipt together models a re-tested tree, which no
        // longer matches the input hash the approval was bound to.
        fixture.store.saveRun(run.copy(
            state = DeliveryState.BLOCKED_HUMAN,
            sourceSnapshotSha256 = deliveryHash("CHANGED_TESTED_SNAPSHOT"),
            testReceipts = run.testReceipts.map { it.copy(sourceSnapshotSha = deliveryHash("CHANGED_TESTED_SNAPSHOT")) },
        ))
        assertFailsWith<IllegalArgumentException> { gitQueue.renewGitAction(decision.id) }
        fixture.store.saveRun(run.copy(state = DeliveryState.BLOCKED_HUMAN, nextAttemptAt = "2000-01-01T00:00:00Z"))
        assertFailsWith<IllegalArgumentException> { gitQueue.renewGitAction(decision.id) }
        fixture.store.saveRun(run.copy(state = DeliveryState.BLOCKED_HUMAN))

        // Renewal starts clean, with no selected option and no consumer, and carries the original
        // gitAction binding.
        val renewed = gitQueue.renewGitAction(decision.id)
        assertEquals(null, renewed.selectedOption)
        assertEquals(null, renewed.consumedBy)
        assertEquals(decision.gitAction, renewed.gitAction)
        assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(fixture.store.read().runs.single(), "COMMIT") }
        gitQueue.decide(renewed.id, "APPROVE_EXACT_GIT_ACTION")
        gitQueue.requireGitAction(fixture.store.read().runs.single(), "COMMIT")
        assertEquals(run.id, fixture.store.read().decisions.single { it.id == renewed.id }.consumedBy)
        assertEquals(setOf(renewed.id), fixture.store.read().runs.single().appliedDecisionIds)
    }

    /**
     * An operator and APPROVE written straight into the JSON are ignored: current() still shows
     * the decision as required with no selection, and consume is refused.
     */
    @Test
    fun edited_decision_JSON_cannot_supply_human_authority() {
        val decision = request()
        fixture.store.update { state -> state.copy(decisions = listOf(decision.copy(
            operator = fixture.authority.operatorId,
            selectedOption = "APPROVE",
        ))) }
        assertTrue(queue.current().single().decisionRequired)
        assertEquals(null, queue.current().single().decision.selectedOption)
        assertFailsWith<IllegalArgumentException> {
            queue.consume(decision.id, checkNotNull(decision.runId))
        }
    }

    /**
     * An approval created with the older target format, without gitAction, pullRequestAction or
     * trelloAction keys, is picked up by queue.request. It can then be decided and consumed
     * normally.
     */
    @Test
    fun pre_action_binding_decision_targets_remain_compatible() {
        val run = fixture.store.read().runs.single()
        val decision = DeliveryDecision(
            "decision-legacy-target",
            run.mission.itemId,
            "Controlled legacy authority",
            "Exact legacy run",
            listOf("DEFER", "APPROVE"),
            "DEFER",
            "Continue other work",
            emptyList(),
            "LOW",
            listOf(run.mission.itemId),
            "Only this item waits",
            fixture.authority.actorId,
            missionId = run.mission.id,
            runId = run.id,
        )
        // Stripping all three action keys gives the target shape a plain decision had before
        // action bindings were added.
        val legacyPayload = JsonObject(deliveryJson.encodeToJsonElement(
            DeliveryDecision.serializer(),
            decision,
        ).jsonObject - "gitAction" - "pullRequestAction" - "trelloAction")
        val legacyTarget = "delivery-decision:${fixture.authority.tenantId}:${deliveryHash(fixture.authority.mandateRef + deliveryJson.encodeToString(
            JsonObject.serializer(),
            legacyPayload,
        ))}"
        // Pre-creating the canonical row with that target lets the next assertion check that the
        // queue reuses it instead of making a second row.
        val legacyCanonical = approvals.request(
            "DELIVERY_DECISION",
            legacyTarget,
            fixture.authority.actorId,
            decision.decisionRequired,
        )
        val bound = queue.request(decision)
        assertEquals((legacyCanonical as ApprovalService.Result.Ok<ApprovalRequestDto>).value.id, bound.approvalId)
        queue.decide(bound.id, "APPROVE")
        assertEquals(run.id, queue.consume(bound.id, run.id).consumedBy)
    }

    /**
     * Git decisions hash their target with gitAction kept and only pullRequestAction and
     * trelloAction stripped. This shows their targets match the format used before those keys
     * existed.
     */
    @Test
    fun pre_PR_binding_Git_decision_targets_remain_compatible() {
        val (gitQueue, run) = gitApprovalFixture()
        assertFailsWith<DeliveryGate> { gitQueue.requireGitAction(run, "COMMIT") }
        val bound = fixture.store.read().decisions.single()
        val legacyGit = bound.copy(approvalId = null)
        val legacyGitPayload = JsonObject(deliveryJson.encodeToJsonElement(
            DeliveryDecision.serializer(),
            legacyGit,
        ).jsonObject - "pullRequestAction" - "trelloAction")
        val gitTarget = "delivery-decision:${run.mission.authority.tenantId}:${deliveryHash(run.mission.authority.mandateRef + deliveryJson.encodeToString(
            JsonObject.serializer(),
            legacyGitPayload,
        ))}"
        val canonical = approvals.find(checkNotNull(bound.approvalId))
        assertEquals(gitTarget, canonical?.targetId)
        gitQueue.decide(bound.id, "APPROVE_EXACT_GIT_ACTION")
        gitQueue.requireGitAction(run, "COMMIT")
    }

    /**
     * Simulates a crash after the canonical row was consumed but before the JSON mirror was
     * written. refreshMirrors fills in consumedBy, clears decisionRequired, and a later consume is
     * refused, so the spend is not replayed.
     */
    @Test
    fun canonical_only_consumption_crash_recovers_its_mirror_without_replaying_execution() {
        val decision = request()
        queue.decide(decision.id, "APPROVE")
        val canonical = checkNotNull(approvals.find(checkNotNull(decision.approvalId)))
        // Consuming through the service directly, with the same actor, operator, option and run
        // the queue would use, updates only the canonical row.
        val consumed = approvals.consumeApproved(
            canonical.id,
            canonical.kind,
            canonical.targetId,
            fixture.authority.actorId,
            fixture.authority.operatorId,
            "APPROVE",
            checkNotNull(decision.runId),
        )
        assertTrue(consumed is ApprovalService.Result.Ok<*>)

        assertEquals(null, fixture.store.read().decisions.single().consumedBy)
        val repaired = queue.refreshMirrors().single()
        assertEquals(decision.runId, repaired.decision.consumedBy)
        assertFalse(repaired.decisionRequired)
        assertEquals(decision.runId, fixture.store.read().decisions.single().consumedBy)
        assertFailsWith<IllegalArgumentException> { queue.consume(decision.id, checkNotNull(decision.runId)) }
    }

    /**
     * refreshMirrors restores a wiped selectedOption from the canonical approval. Once that
     * approval expires, current() reports the decision as required again.
     */
    @Test
    fun canonical_snapshot_repairs_missing_decision_mirrors_and_exposes_expired_authority_as_pending() {
        val decision = request()
        queue.decide(decision.id, "APPROVE")
        // Putting back the decision as first requested removes the selection recorded by decide.
        fixture.store.update { it.copy(decisions = listOf(decision)) }
        val repaired = queue.refreshMirrors().single()
        assertEquals("APPROVE", repaired.decision.selectedOption)
        assertFalse(repaired.decisionRequired)
        database.value.withConnection { connection ->
            connection.prepareStatement("UPDATE approval_request SET expires_at=? WHERE id=?").use { statement ->
                statement.setString(1, "2000-01-01T00:00:00Z")
                statement.setString(2, decision.approvalId)
                assertEquals(1, statement.executeUpdate())
            }
        }
        assertTrue(queue.current().single().decisionRequired)
    }

    /**
     * After a real consume, clearing consumedBy in JSON does not allow a second spend. The
     * canonical row still shows it as used, and the call gates instead.
     */
    @Test
    fun canonical_consumption_survives_JSON_marker_reset_and_rejects_replay() {
        val decision = request()
        queue.decide(decision.id, "APPROVE")
        assertEquals(decision.runId, queue.consume(decision.id, checkNotNull(decision.runId)).consumedBy)
        fixture.store.update { state -> state.copy(
            decisions = state.decisions.map { it.copy(consumedBy = null) },
        ) }
        assertFailsWith<DeliveryGate> { queue.consume(decision.id, checkNotNull(decision.runId)) }
    }

    /**
     * An option added to the JSON cannot be chosen. Pointing the decision at an approval created
     * for another target makes consume fail.
     */
    @Test
    fun changed_options_and_foreign_approval_targets_cannot_be_decided_or_consumed() {
        val decision = request()
        fixture.store.update { state -> state.copy(decisions = listOf(decision.copy(
            options = decision.options + "EXPAND_AUTHORITY",
        ))) }
        assertFailsWith<IllegalArgumentException> {
            queue.decide(decision.id, "EXPAND_AUTHORITY")
        }
        fixture.store.update { state -> state.copy(decisions = listOf(decision)) }

        // This approval uses an unrelated target string, so its id belongs to a row whose target
        // differs from the one the queue computes for this decision.
        val foreign = approvals.request(
            "DELIVERY_DECISION",
            "foreign-tenant-target",
            fixture.authority.actorId,
            "Controlled foreign binding",
        ) as ApprovalService.Result.Ok<ApprovalRequestDto>
        val foreignId = foreign.value.id
        fixture.store.update { state -> state.copy(decisions = listOf(decision.copy(approvalId = foreignId))) }
        assertFailsWith<IllegalArgumentException> { queue.consume(decision.id, checkNotNull(decision.runId)) }
    }

    /**
     * A self-operated queue cannot decide, an unknown run id is not found, and a DEFER choice
     * cannot be consumed.
     */
    @Test
    fun self_approval_defer_expiry_and_foreign_execution_are_explicit_denials() {
        val decision = request()
        val selfQueue = HumanDecisionQueue(fixture.store, approvals, fixture.authority, operatorResolver = { fixture.authority.actorId })
        assertFailsWith<IllegalArgumentException> { selfQueue.decide(decision.id, "APPROVE") }
        // No run has this id, so the lookup fails with NoSuchElementException before any approval
        // check.
        assertFailsWith<NoSuchElementException> { queue.consume(decision.id, "foreign-run") }

        queue.decide(decision.id, "DEFER")
        assertFailsWith<IllegalArgumentException> { queue.consume(decision.id, checkNotNull(decision.runId)) }
    }

    /**
     * An approved canonical row whose expiry has passed cannot be consumed.
     */
    @Test
    fun canonical_approved_but_expired_decision_cannot_grant_execution() {
        val decision = request()
        queue.decide(decision.id, "APPROVE")
        database.value.withConnection { connection ->
            connection.prepareStatement("UPDATE approval_request SET expires_at=? WHERE id=?").use { statement ->
                statement.setString(1, "2000-01-01T00:00:00Z")
                statement.setString(2, decision.approvalId)
                assertEquals(1, statement.executeUpdate())
            }
        }
        assertFailsWith<IllegalArgumentException> { queue.consume(decision.id, checkNotNull(decision.runId)) }
    }

    /**
     * Overriding the user.name system property does not forge an operator. Only the native Unix
     * username is accepted by requireOperator, and requireInteractiveOperator refuses it when run
     * here.
     */
    @Test
    fun overridden_Java_username_is_not_native_operator_authentication() {
        val nativeIdentity = UnixSystem()
        // Skipped for uid 0.
        Assumptions.assumeTrue(nativeIdentity.uid != 0L)
        // user.name is JVM-wide, so the previous value is saved and restored in finally to keep
        // the override from leaking into other tests.
        val previous = System.getProperty("user.name")
        try {
            System.setProperty("user.name", "controlled-forged-operator")
            assertFailsWith<IllegalArgumentException> { DeliveryOperatorIdentity.requireOperator("controlled-forged-operator") }
            assertEquals(nativeIdentity.username, DeliveryOperatorIdentity.requireOperator(nativeIdentity.username))
            assertFailsWith<IllegalArgumentException> { DeliveryOperatorIdentity.requireInteractiveOperator(nativeIdentity.username) }
        } finally {
            // getProperty returned null if the property was unset, so it is cleared rather than
            // set to null, which setProperty would reject.
            if (previous == null) System.clearProperty("user.name") else System.setProperty("user.name", previous)
        }
    }
}
