/*
 * Drives the delivery orchestrator's daemon, recovery and continuation entry points against a real
 * git repository in a JUnit temporary directory. Each test builds a Harness, whose init commits a
 * one-file main branch and stores the configuration. It then uses either runner(), which has no
 * worker runtime, so an admitted run stops at ARCHITECT, or workingRunner(), whose ports read the
 * harness's gates and counters and append to its actions log. Tests assert on the store read back
 * after each pass and on the ordered actions, so a pass that adds a run, blocker or publication
 * shows up as a changed list.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The home of the orchestrator harness bodies (`runDaemon32`, the harness ports): a [Harness]
 * holds the board cards, the action log and the gates the ports consult, and builds a fresh
 * orchestrator over a real git repository for each daemon run.
 */
class DeliveryOrchestratorTest {
    /**
     * JUnit injects a fresh directory per test; each Harness roots its fixture, git repository and
     * decision database here, so tests share no state.
     */
    @TempDir lateinit var temporary: Path

    /**
     * Inner so that Harness extensions in this class can be called on it. Construction order
     * matters: fixture, then config, then cards built from the same ids, and only then init, which
     * needs the fixture's repo path and the config.
     */
    inner class Harness(root: Path, ids: List<String>) {
        val fixture = DeliveryFixture(root)
        val config: DeliveryConfiguration = fixture.config(ids)
        /**
         * Mutable so a port can replace a card as it moves; the full run test reads the single
         * card's listId back as list-DONE.
         */
        val cards: MutableList<TrelloDeliveryCard> = ids.map { fixture.card(it) }.toMutableList()
        /**
         * Ordered log of port calls such as "publish:COL-TEST-A:IN_PROGRESS"; tests compare whole
         * lists or count prefixes, so any extra call breaks them.
         */
        val actions: MutableList<String> = mutableListOf()
        /** Thrown by the board after it answered, to stand for a provider failing mid-read. */
        var providerGate: Throwable? = null
        /** Runs just before a governed board publication (`DeliveryOrchestratorTestHarnessTrello`). */
        var beforeTrelloPublication: (() -> Unit)? = null
        // The model port's gates and counters (`FakeDeliveryWorkerPort`).
        var recoveryGate: Throwable? = null
        var unimplementedRecoveryGate: Throwable? = null
        var testerInputGate: Throwable? = null
        var modelGate: Throwable? = null
        /**
         * Each entry is role, round and feedback text; the full run test looks up the BUILDER
         * entry for round 1 and expects the failed test output in it.
         */
        val proposalFeedback: MutableList<Triple<WorkerRole, Int, String>> = mutableListOf()
        var refuseBuilderSource = false
        var refuseSourceContext = false
        var pauseDuringModel = false
        var rejectArchitects = 0
        var reviseArchitects = 0
        var reviseBuilders = 0
        var rejectBuilders = 0
        var rejectReviews = 0
        /**
         * Set to 1 in the full run test, where the first test round fails and the second passes.
         * Set to 99 in the retry test, where every round fails until the limit is spent.
         */
        var failTests = 0
        var testStderr = ""
        var testCommandCatalogue = 1
        /**
         * Identity by default, so test results reach the orchestrator as the port produced them.
         */
        var testArtifactTransform: (DeliveryConfinedTestResult) -> DeliveryConfinedTestResult = { it }
        /**
         * Fixed instant; expiredAdmission uses it as the deadline, and the continuation sweep uses
         * its text as a drifted updatedAt.
         */
        var clock: kotlinx.datetime.Instant = kotlinx.datetime.Instant.parse("2026-01-01T00:00:00Z")
        // The code host's gates and answers (`HarnessGitHubPort`): main as observed, the CI conclusion.
        var canonicalMain: String = ""
        var beforeSourceObservation: (() -> Unit)? = null
        var beforePullRequest: (() -> Unit)? = null
        /**
         * CI conclusion reported by the code host port; SUCCESS lets the full run reach release.
         */
        var ci: String = "SUCCESS"
        var ciAuthorityGate: Throwable? = null
        // The repository port's head and gates (`DeliveryOrchestratorTestHarnessRepository`).
        var currentHead: String = ""
        var preparationGate: Throwable? = null
        var crashAt: DeliveryStep? = null
        var beforeCommit: (() -> Unit)? = null
        var commitGate: Throwable? = null
        var releaseGate: Throwable? = null
        var workflowGate: Throwable? = null
        var testedRestorationGate: Throwable? = null
        /** The canonical decision queue the Git and pull request actions are checked against. */
        val decisions: HumanDecisionQueue by lazy {
            val approvals = app.host.session.ApprovalService(
                app.host.persistence.ApprovalRequestRepository(app.host.persistence.Database.open(root.resolve("decisions.db").toString())),
                app.host.conversation.RealtimeBroadcaster(),
            )
            // The operator resolver ignores its argument and always answers the configured
            // operator, so every decision is attributed to that one identity.
            HumanDecisionQueue(fixture.store, approvals, config.authority) { config.authority.operatorId }
        }

        /**
         * Builds main with a single commit of src/Feature.kt. The commit must come before head(),
         * because rev-parse HEAD fails on a repository with no commits and git() then throws.
         */
        init {
            git("init", "-q", "-b", "main")
            Files.createDirectories(fixture.repo.resolve("src"))
            Files.writeString(fixture.repo.resolve("src/Feature.kt"), "fun feature() = 1\n")
            git("add", "src/Feature.kt")
            // The identity is passed with -c for this one command, so the commit does not depend
            // on any user or global git configuration.
            git("-c", "user.name=Controlled Fixture", "-c", "user.email=fixture@example.invalid", "commit", "-q", "-m", "base")
            fixture.store.saveConfiguration(config)
            // Both heads start at the base commit, so a run compiled now records this sha as its
            // sourceBaseSha.
            canonicalMain = head()
            currentHead = canonicalMain
        }

        /**
         * No worker or code host port is given, so the daemon can only prepare the checkout; the
         * first test expects a BLOCKED_EXTERNAL blocker that mentions the worker runtime.
         */
        fun runner(configuration: DeliveryConfiguration = config): DeliveryOrchestrator = DeliveryOrchestrator(
            configuration, fixture.store, DeliveryOrchestratorTestHarnessSimpleTrello(this),
            GitDeliveryRepository(configuration, fixture.boundary), fixture.boundary,
        )

        /**
         * trim drops git's trailing newline so the value compares equal to stored shas.
         */
        fun head(): String = git("rev-parse", "HEAD").trim()

        /** COL-TEST-A admitted as a run whose time budget ran out at [clock], stored as admitted. */
        fun expiredAdmission(): DeliveryRun {
            // Repeats the daemon's admission steps by hand: reconcile the cards, select one item
            // and compile its mission at the current head; checkNotNull throws if no item is
            // selectable.
            val items = ProductTruthService(fixture.verification).reconcile(config, cards, emptyMap(), emptyList(), deliveryNow())
            val selection = checkNotNull(DeliveryWorkSelector().select(items))
            val mission = DeliveryMissionCompiler(fixture.boundary).compile(
                selection, config, head(), config.branchFor(selection.item.itemId, selection.item.cardHash),
            )
            val now = deliveryNow()
            // The run is stored with a fixed id and a deadline equal to clock in epoch
            // milliseconds, and is returned as saved.
            return fixture.store.saveRun(DeliveryRun(id = "run-expired-1", mission = mission, startedAt = now, updatedAt = now, deadlineAt = clock.toEpochMilliseconds()))
        }

        /** The operator's request to continue [run] exactly as it stands now. */
        fun continuationRequest(run: DeliveryRun): DeliveryContinuationRequest =
            DeliveryContinuationRequest.of(run, config.authority.operatorId, "Continue ${run.id} after its controlled failure")

        /**
         * Runs git with -C against the fixture repository, so callers pass only git's own
         * arguments.
         */
        private fun git(vararg arguments: String): String {
            // stderr is merged into stdout, so a failure message carries git's own error text.
            val process = ProcessBuilder(listOf("git", "-C", fixture.repo.toString()) + arguments).redirectErrorStream(true).start()
            // The output is read to the end before waiting, so the whole output is in hand even
            // when the command fails.
            val output = process.inputStream.bufferedReader().readText()
            // Short-circuiting keeps exitValue from being called on a process still running after
            // 30 seconds, which would throw; either failure raises IllegalStateException with
            // git's output.
            check(process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) { output }
            return output
        }
    }

    @Test
    fun `daemon compiles ready cards into missions and blocks the card the compiler refuses`() = runBlocking {
        val harness = Harness(temporary, listOf("COL-TEST-A", "COL-TEST-B"))
        // B's only test command is a shell command, which the mission compiler refuses until a
        // human ratifies it.
        val refused = harness.config.copy(contracts = harness.config.contracts.map {
            // Only B's commands are replaced; A keeps its contract, so exactly one card stays
            // admissible.
            if (it.itemId == "COL-TEST-B") it.copy(testCommands = listOf(listOf("bash", "-c", "true"))) else it
        })
        harness.fixture.store.saveConfiguration(refused)
        // The runner gets the refused configuration explicitly, so its view matches the
        // configuration just saved to the store.
        val daemon = harness.runner(refused)
        daemon.daemon()

        // single() fails if B also produced a run; B must appear only as an item blocker.
        val run = harness.fixture.store.read().runs.single()
        assertEquals("COL-TEST-A", run.mission.itemId)
        assertEquals(harness.head(), run.mission.sourceBaseSha)
        assertEquals(refused.branchFor("COL-TEST-A", run.mission.cardHash), run.mission.branch)
        // The checkout step is the orchestrator's own; the next one needs a worker runtime.
        assertEquals(DeliveryStep.ARCHITECT, run.currentStep)
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, run.state)
        assertTrue(checkNotNull(run.blocker).reason.contains("worker runtime"))
        assertTrue(Files.isRegularFile(Path.of(run.mission.worktree).resolve("src/Feature.kt")))
        // Each change of the run is published: started, checkout prepared, stopped.
        assertEquals(listOf("publish:COL-TEST-A:IN_PROGRESS", "publish:COL-TEST-A:IN_PROGRESS", "publish:COL-TEST-A:BLOCKED_EXTERNAL"), harness.actions)

        val blocker = harness.fixture.store.read().itemBlockers.getValue("COL-TEST-B")
        assertEquals(DeliveryState.BLOCKED_HUMAN, blocker.state)
        assertTrue(blocker.reason.startsWith("Test command needs ratification"))

        // A second start finds nothing new: no run, blocker or publication is added.
        val before = harness.fixture.store.read()
        // Same configuration and store, so a second daemon pass must be a no-op; the action count
        // stays at the three publications from the first pass.
        harness.runDaemon32Over(refused)
        assertEquals(before.runs, harness.fixture.store.read().runs)
        assertEquals(before.itemBlockers, harness.fixture.store.read().itemBlockers)
        assertEquals(3, harness.actions.size)
    }

    @Test
    fun `daemon takes nothing while paused and a failing board read changes no run`() = runBlocking {
        val harness = Harness(temporary, listOf("COL-TEST-A"))
        // While the store is paused, the daemon raises a DeliveryGate instead of admitting
        // anything.
        harness.fixture.store.update { it.copy(paused = true) }
        kotlin.test.assertFailsWith<DeliveryGate> { harness.runDaemon32() }
        assertTrue(harness.fixture.store.read().runs.isEmpty())

        harness.fixture.store.update { it.copy(paused = false) }
        // The board answers and then this gate is thrown; the run and blocker checks below show
        // the failure leaves nothing half-written.
        harness.providerGate = DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "CONTROLLED_BOARD_UNAVAILABLE")
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, kotlin.test.assertFailsWith<DeliveryGate> { harness.runDaemon32() }.state)
        assertTrue(harness.fixture.store.read().runs.isEmpty())
        assertNull(harness.fixture.store.read().itemBlockers["COL-TEST-A"])

        harness.providerGate = null
        // With the gate cleared, the same card is admitted and stops at the worker runtime
        // blocker, as in the first test.
        harness.runDaemon32()
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, harness.fixture.store.read().runs.single().state)
    }

    @Test
    fun `a run left active by a stopped program is recovered once and continued from its step`() = runBlocking {
        val harness = Harness(temporary, listOf("COL-TEST-A"))
        // Builds the same mission the daemon would compile, so the stored run looks like one
        // written by a real pass.
        val items = ProductTruthService(harness.fixture.verification)
            .reconcile(harness.config, harness.cards, emptyMap(), emptyList(), deliveryNow())
        val selection = checkNotNull(DeliveryWorkSelector().select(items))
        val mission = DeliveryMissionCompiler(harness.fixture.boundary).compile(
            selection, harness.config, harness.head(), harness.config.branchFor("COL-TEST-A", selection.item.cardHash),
        )
        // The program stopped after the run was stored at DISCOVER and before its step finished.
        val left = DeliveryRun(id = "run-interrupted-1", mission = mission, startedAt = deliveryNow(), updatedAt = deliveryNow())
        // Saved without stepping it, so the run is still at its starting step and active, as if
        // the process had died.
        harness.fixture.store.saveRun(left)

        // Returns the ids of the runs it recovered; exactly this one is expected.
        assertEquals(listOf(left.id), harness.runner().recoverInterrupted())
        // The recovery artifact name uses the first 12 characters of the hash of updatedAt
        // followed by the step name, so the run is recovered once per stored state.
        assertTrue(harness.fixture.store.artifactExists(
            "Runs/${left.id}/recovery-${deliveryHash(left.updatedAt + left.currentStep).take(12)}.json"))
        // After recovery the daemon continues the same run id rather than admitting a new one.
        harness.runDaemon32()
        val continued = harness.fixture.store.read().runs.single()
        assertEquals(left.id, continued.id)
        assertEquals(DeliveryStep.ARCHITECT, continued.currentStep)
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, continued.state)
        // The run reached a stop, so a second start has nothing left to recover.
        assertTrue(harness.runner().recoverInterrupted().isEmpty())
    }

    @Test
    fun `a continuation request conflicts with any change to the run it names and writes nothing`() = runBlocking { continuationFailureSweep() }

    /**
     * Stores an expired admission, then builds a run blocked at IMPLEMENT after ARCHITECT, with
     * one accepted artifact and one invoked builder reservation. The continuation request is made
     * against that run.
     */
    private suspend fun continuationFailureSweep() {
        val harness = this.Harness(temporary, listOf("COL-TEST-A"))
        // Saved as admitted; the blocked copy built from it is only used to form the request, and
        // the loop stores each drifted copy in its place.
        val pristine = harness.expiredAdmission()
        val original = pristine.copy(
            state = DeliveryState.BLOCKED_INTERNAL,
            currentStep = DeliveryStep.IMPLEMENT,
            steps = setOf(DeliveryStep.DISCOVER, DeliveryStep.ARCHITECT),
            retryLimit = pristine.mission.contract.budget.retryLimit,
            acceptedRefs = listOf("controlled-accepted-architect"),
            blocker = DeliveryBlocker(
                state = DeliveryState.FAILED_RETRYABLE,
                reason = "Canonical delivery proposal execution failed: CONTROLLED_TIMEOUT",
            ),
            workerArtifacts = mapOf("ARCHITECT" to "CONTROLLED_ACCEPTED_ARCHITECTURE"),
            workerReservations = mapOf(
                "controlled-failed-builder" to DeliveryInvocationReservation(
                    model = "fixture-model",
                    tokenLimit = 1_000,
                    costLimitCents = 500,
                    state = DeliveryInvocationUsageState.INVOKED,
                )
            ),
        )
        // The request binds the run exactly as original stands; each drifted copy below differs in
        // one field, which must be enough to conflict.
        val request = harness.continuationRequest(original)
        // Any drift from the stored run must make the continuation request conflict and leave the store as saved.
        listOf(
            original.copy(updatedAt = harness.clock.toString()),
            original.copy(changedFiles = listOf("src/Feature.kt")),
            original.copy(workerArtifacts = original.workerArtifacts + ("BUILDER" to "CONTROLLED_PROPOSAL")),
            original.copy(testReceipts = listOf(DeliveryTestReceipt(listOf("controlled"), 0, "unverified", "a".repeat(64), "b".repeat(64), harness.clock.toString()))),
        ).forEach { changed ->
            harness.fixture.store.saveRun(changed)
            // Each drifted copy is saved over the previous one, so the store always holds a single
            // run for the conflict check.
            assertEquals(
                DeliveryState.STATE_CONFLICT,
                assertFailsWith<DeliveryGate> { harness.runner().continueAdmission(changed.id, request) }.state,
            )
            // The store still holds exactly the drifted run, proving the refused continuation
            // wrote nothing.
            assertEquals(listOf(changed), harness.fixture.store.read().runs)
        }
        // No worker was invoked for any drifted request.
        assertTrue(harness.actions.none { it.startsWith("model:") })
    }

    /** A runner over the harness's model port, repository, code host and decision queue. */
    private fun Harness.workingRunner(): DeliveryOrchestrator = DeliveryOrchestrator(
        config, fixture.store, DeliveryOrchestratorTestHarnessSimpleTrello(this), DeliveryOrchestratorTestHarnessRepository(this),
        fixture.boundary, decisions, workers = FakeDeliveryWorkerPort(this, listOf("COL-TEST-A")), github = HarnessGitHubPort(this),
    )

    @Test
    fun `a run goes from ARCHITECT through repair, review and approved Git and pull request actions to a done card`() = runBlocking {
        val harness = Harness(temporary, listOf("COL-TEST-A"))
        // One failing test round forces one REPAIR, so the run ends with repairCount 1.
        harness.failTests = 1
        val runner = harness.workingRunner()
        // Each pass stops at the next exact approval (COMMIT, PUSH, pull request) until a human gives it.
        repeat(4) {
            runner.daemon()
            harness.fixture.store.read().decisions.filter { it.selectedOption == null }.forEach { decision ->
                harness.decisions.decide(decision.id, decision.options.last())
            }
        }
        val run = harness.fixture.store.read().runs.single()
        // The blocker reason is the failure message, so a run that stalls shows why.
        assertEquals(DeliveryState.DONE, run.state, run.blocker?.reason)
        assertEquals(1, run.repairCount)
        assertEquals(harness.currentHead, run.sourceFinalSha)
        assertEquals("https://github.com/example-org/example-app/pull/A", run.pullRequestUrl)
        assertEquals("list-DONE", harness.cards.single().listId)
        // The failed round's output was the builder's feedback in REPAIR.
        assertTrue(harness.proposalFeedback.single { it.first == WorkerRole.BUILDER && it.second == 1 }.third.contains("CONTROLLED_COMPILER_TYPE_ERROR"))
        // Publications are dropped and ":COL-TEST-A" suffixes cut off. The expected order shows
        // the failed test followed by rollback and a second builder proposal, then the evidence
        // review before any Git write.
        assertEquals(listOf("prepare", "model:ARCHITECT", "model:BUILDER", "apply", "test", "rollback", "model:BUILDER", "apply", "test",
            "model:EVIDENCE_REVIEWER", "commit", "push", "pr", "ci", "release"),
            harness.actions.filterNot { it.startsWith("publish") }.map { it.substringBefore(":COL-TEST-A") })
        assertEquals("publish:COL-TEST-A:DONE", harness.actions.last())
    }

    @Test
    fun `tests that keep failing stop the run after its retry limit with the failure as its blocker`() = runBlocking {
        val harness = Harness(temporary, listOf("COL-TEST-A"))
        // Far more failures than the retry limit allows, so a single daemon pass runs until the
        // limit stops it.
        harness.failTests = 99
        harness.workingRunner().daemon()
        val run = harness.fixture.store.read().runs.single()
        assertEquals(DeliveryState.BLOCKED_HUMAN, run.state)
        assertEquals(run.retryLimit, run.repairCount)
        // With a limit of 2, the run makes the first test plus two repair rounds, so three test
        // actions are expected and no commit is ever made.
        assertTrue(checkNotNull(run.blocker).reason.startsWith("The retry limit of 2 repair rounds is used up: Test ./gradlew"), run.blocker?.reason)
        assertEquals(3, harness.actions.count { it.startsWith("test:") })
        assertTrue(harness.actions.none { it.startsWith("commit:") })
    }

    /** The daemon of a harness whose stored configuration differs from its default one. */
    private suspend fun Harness.runDaemon32Over(configuration: DeliveryConfiguration) = runner(configuration).daemon()
}
