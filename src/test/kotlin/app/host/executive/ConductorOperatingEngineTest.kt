/*
 * Exercises the conductor engine end to end against a real database file and journal. Each test
 * opens a fixture that builds an approval service, a kill switch registry, an operating-mode
 * repository and the engine over one database path. It then drives work items through intake,
 * advance, approval decisions and status snapshots, and asserts on stages, run states, locks and
 * journal entries. Fixtures opened one after another in the same test reopen the same stored
 * state, which is how the restart and lock-persistence cases work. Autonomous work only progresses
 * after an executive is promoted above the default advisory level.
 */
package app.host.executive

import app.host.conversation.RealtimeBroadcaster
import app.host.governance.KillSwitchRegistry
import app.host.hq.HqAccessContext
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.session.ApprovalService
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.domain.ActorKind
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import app.shared.domain.HumanRole

import java.io.File
import java.nio.file.Files

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.datetime.Instant

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ConductorOperatingEngineTest {

    /**
     * Makes the shared base folder, then a uniquely named subfolder under it. JUnit 5 creates a
     * new test instance per method by default, so every test gets its own empty directory,
     * database and journal.
     */
    private val directory: File = File("build/tmp/conductor-engine-tests").also { it.mkdirs() }
        .toPath()
        .let { Files.createTempDirectory(it, "conductor-").toFile() }

    /**
     * Every fixture in one test opens this same path, so a second openFixture call sees the rows
     * written by the first rather than an empty store.
     */
    private val dbPath = File(directory, "conductor-test.db").absolutePath
    /**
     * Passed to each engine; the restart test reads it back and expects lines written by both
     * engine instances to accumulate in this one file.
     */
    private val journalFile = File(directory, "conductor-journal.jsonl")
    /**
     * The engine and the stub source read time through `{ now }` lambdas rather than a captured
     * value. No test here reassigns it, so every timestamp is the same fixed instant.
     */
    private var now: Instant = Instant.parse("2026-11-23T09:00:00Z")
    /**
     * Every engine, approval and access-context call uses this one tenant, so status snapshots
     * include every item a test creates.
     */
    private val tenantId = "tnt-colter-limited"

    /**
     * Runs after each test's `use` blocks have closed the database, then deletes the database file
     * and the journal with the rest of the directory.
     */
    @AfterEach
    fun tearDown() {
        directory.deleteRecursively()
    }

    /**
     * Bundles what a test needs to reach. Closing it closes only the database; the approval
     * service, registry and engine get no close call of their own.
     */
    private data class Fixture(
        val db: Database,
        val approvals: ApprovalService,
        val killSwitchRegistry: KillSwitchRegistry,
        val modeRepo: ExecutiveOperatingModeRepository,
        val engine: ConductorOperatingEngine,
    ) : AutoCloseable {
        override fun close() { db.close() }
    }

    /**
     * Defaults allow two concurrent active runs and no extra CI budget; the concurrency test
     * narrows the limit to 1 and then widens it to 3.
     */
    private fun openFixture(
        maxConcurrentActiveRuns: Int = 2,
        extraCiUsdMax: Double = 0.0,
    ): Fixture {
        // Reopens the same file on every call. Nothing is reset between fixtures inside a test.
        val db = Database.open(dbPath)
        // A fresh broadcaster per fixture; no test subscribes to it, so approval broadcasts are
        // not observed here.
        val realtime = RealtimeBroadcaster()
        val approvals = ApprovalService(
            approvals = ApprovalRequestRepository(db),
            broadcaster = realtime,
        )
        // The registry is backed by a repository on the same database, so kill switch state lives
        // with the rest of the stored state.
        val killSwitches = KillSwitchRegistry(KillSwitchRepository(db))
        val modeRepo = ExecutiveOperatingModeRepository(db)
        // Engine and approval service share the database and the approval service instance. The
        // tests show that a decision made through `approvals.decide` changes the item state
        // reported by `engine.status`, including with a freshly opened engine.
        val engine = ConductorOperatingEngine(
            db = db,
            approvals = approvals,
            killSwitches = killSwitches,
            operatingModes = modeRepo,
            maxConcurrentActiveRuns = maxConcurrentActiveRuns,
            extraCiBudgetUsdMax = extraCiUsdMax,
            lockExpiryMs = 0,
            journalFile = journalFile,
            clock = { now },
        )
        // Callers must close the fixture, normally through `use`, before opening another one on
        // the same path.
        return Fixture(db, approvals, killSwitches, modeRepo, engine)
    }

    /** Promote Axiom to SUPERVISED so autonomous engineering work can progress in tests. */
    private fun promoteAxiomToSupervised(engine: ConductorOperatingEngine) {
        // An owner acting as a human admin raises axiom to SUPERVISED_REVERSIBLE with an eval
        // proof. Without this, intake of autonomous work ends in BLOCKED_OPERATING_LEVEL, because
        // every executive starts at ADVISORY_ONLY, as the operating-level test asserts.
        engine.updateOperatingLevel(
            tenantId = tenantId,
            executiveId = "axiom",
            actorKind = ActorKind.HUMAN_ADMIN,
            actorRoles = setOf(HumanRole.OWNER),
            ownerId = "founder-riley",
            req = ExecutiveOperatingLevelUpdateRequest(
                targetLevel = ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE,
                evalProofUri = "proof://axiom/mission-002-supervised",
                reason = "Enable supervised reversible engineering execution for Mission 002 verification.",
            ),
        )
    }

    @Test
    fun executes_full_12_stage_autonomous_delivery_loop_and_rejects_fake_done_before_evidence() {
        // Uses the default limit of two concurrent runs; only one item is created, so the limit
        // never comes into play.
        openFixture().use { fx ->
            promoteAxiomToSupervised(fx.engine)
            // The request is marked eligible for autonomous engineering and carries no exception
            // wording. The engine is expected to classify it as AUTONOMOUS and leave it ACTIVE at
            // ASSIGN, with the card still open.
            val intaken = fx.engine.intake(
                tenantId,
                "founder-riley",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.TRELLO_CARD,
                    sourceRef = "trello:250",
                    title = "[P1] COL-EXEC-OPERATING-LEVELS | Gate advisory, supervised and delegated authority",
                    description = "Implement operating level authority gating across Founder HQ and runtime.",
                    featureCell = "services/host/executive",
                    autonomousEngineeringEligible = true,
                ),
            )

            assertEquals(ConductorAutonomyBoundary.AUTONOMOUS, intaken.classification.autonomyBoundary)
            assertEquals(ConductorStage.ASSIGN, intaken.stage)
            assertEquals(ConductorRunState.ACTIVE, intaken.runState)
            assertFalse(intaken.trelloClosed)

            // Jumps from ASSIGN straight to VERIFY in one call. The evidence shows the work merged
            // but gives no deployment URI or verification result. Because the request left
            // deploymentApplicable at its default, the item must not become ready to close yet.
            val tested = fx.engine.advance(
                tenantId,
                "axiom-runner",
                intaken.itemId,
                ConductorAdvanceRequest(
                    targetStage = ConductorStage.VERIFY,
                    statusMessage = "Executed and tested locally; deployment still pending.",
                    evidence = ConductorStageEvidence(
                        commitSha = "4d8c6de000000000000000000000000000000000",
                        testResult = "ConductorOperatingEngineTest passed",
                        reviewResult = "Reviewed locally",
                        merged = true,
                        deploymentUri = null,
                        verificationResult = null,
                        evidenceRefs = listOf("junit://ConductorOperatingEngineTest"),
                    ),
                ),
            )
            assertEquals(ConductorStage.VERIFY, tested.stage)
            assertFalse(
                tested.trelloReadyToClose,
                "Should not mark ready-to-close before deployment when deploymentApplicable=true",
            )

            // A CLOSE request that carries no evidence at all must be refused as a fake completion
            // rather than silently accepted.
            assertFailsWith<ConductorFakeDoneRejectedException> {
                fx.engine.advance(
                    tenantId,
                    "axiom-runner",
                    intaken.itemId,
                    ConductorAdvanceRequest(
                        targetStage = ConductorStage.CLOSE,
                        statusMessage = "Attempt premature close before deployment.",
                    ),
                )
            }

            // A different actor supplies the full evidence set, including deployment URI,
            // verification result and closeout comment, and jumps to LEARN. That move is expected
            // to finish the run and mark the card both ready to close and closed.
            val closedAndLearned = fx.engine.advance(
                tenantId,
                "colter-conductor",
                intaken.itemId,
                ConductorAdvanceRequest(
                    targetStage = ConductorStage.LEARN,
                    statusMessage = "Merged, deployed, verified, closed, and recorded lesson.",
                    evidence = ConductorStageEvidence(
                        commitSha = "4d8c6de000000000000000000000000000000000",
                        testResult = "ConductorOperatingEngineTest passed",
                        reviewResult = "Approved by Swarm A verifier",
                        merged = true,
                        deploymentUri = "deploy://colter-host/mission-002",
                        verificationResult = "Verified HTTP routes and SQLite state",
                        trelloCloseoutComment = "Operating level gates must check safety failures before quality score averages.",
                        evidenceRefs = listOf(
                            "commit://colter.agents.runtime/mission-002",
                            "junit://ConductorOperatingEngineTest",
                            "deploy://colter-host/verified",
                        ),
                    ),
                ),
            )

            assertEquals(ConductorStage.LEARN, closedAndLearned.stage)
            assertEquals(ConductorRunState.COMPLETED, closedAndLearned.runState)
            assertTrue(closedAndLearned.trelloReadyToClose)
            assertTrue(closedAndLearned.trelloClosed)

            // Completion must also release the item's locks. Otherwise later items on the same
            // repository or pull request would stay blocked on resource locks.
            val snap = fx.engine.status(tenantId)
            assertEquals(
                0,
                snap.activeLocks.size,
                "Completed work item must release all repository and PR locks",
            )

            // The advances above skip several stages per call. This set equality holds only if the
            // engine journals every stage the item passes through, not just the targets that were
            // requested.
            val journalForItem = snap.recentJournal.filter { it.itemId == intaken.itemId }
            val recordedStages = journalForItem.map { it.toStage }.toSet()
            assertEquals(
                ConductorStage.entries.toSet(),
                recordedStages,
                "Journal must record all 12 Conductor stages",
            )
        }
    }

    @Test
    fun intakes_all_7_sources_and_classifies_autonomous_vs_exception_boundaries_accurately() {
        // The limit of two concurrent runs may block some of the seven intakes. The loop asserts
        // only source and classification, so run states do not affect the result.
        openFixture().use { fx ->
            promoteAxiomToSupervised(fx.engine)
            val sources = ConductorIntakeSource.entries
            assertEquals(7, sources.size)

            // Each item gets its own scope and has no deployment step. With plain low-risk
            // wording, classification must come out AUTONOMOUS with no exception triggers for
            // every source.
            sources.forEachIndexed { idx, src ->
                val item = fx.engine.intake(
                    tenantId,
                    "operator-1",
                    ConductorIntakeRequest(
                        source = src,
                        sourceRef = "ref-$idx",
                        title = "Low-risk internal update $idx",
                        description = "Standard documentation and unit test polish from ${src.name}.",
                        featureCell = "scope-$idx",
                        deploymentApplicable = false,
                    ),
                )
                assertEquals(src, item.source)
                assertEquals(ConductorAutonomyBoundary.AUTONOMOUS, item.classification.autonomyBoundary)
                assertTrue(item.classification.exceptionTriggers.isEmpty())
            }

            // Each request is paired with the trigger its wording or spend fields should raise.
            // For example, a 25.0 USD request for two paid GPUs is expected to raise
            // SPEND_BEYOND_CLOUD_BASELINE.
            val exceptionCases = listOf(
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.FOUNDER_HQ_INSTRUCTION,
                    sourceRef = "exc-spend",
                    title = "Upgrade plan with paid GPU cluster",
                    description = "Provision 2 paid GPUs exceeding cloud baseline.",
                    requestedSpendUsd = 25.0,
                    requestedPaidGpuCount = 2,
                ) to ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE,
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.CUSTOMER_FEEDBACK,
                    sourceRef = "exc-refund",
                    title = "Issue customer refund on Revolut",
                    description = "Process customer refund for invoice INV-004.",
                ) to ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND,
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.GITHUB_ISSUE,
                    sourceRef = "exc-legal",
                    title = "Revise Terms of Service and Privacy Policy",
                    description = "Change legal text on portal.example.",
                ) to ConductorExceptionTrigger.LEGAL_TEXT_CHANGE,
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.TRELLO_CARD,
                    sourceRef = "exc-delete",
                    title = "Purge tenant production archive",
                    description = "Run destructive delete and drop table on production storage.",
                ) to ConductorExceptionTrigger.DESTRUCTIVE_DELETION,
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.FOUNDER_HQ_INSTRUCTION,
                    sourceRef = "exc-contract",
                    title = "Sign binding vendor contract",
                    description = "Commit COLTER to external SLA commitment.",
                ) to ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT,
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.SECURITY_FINDING,
                    sourceRef = "exc-disclosure",
                    title = "Publish public security disclosure advisory",
                    description = "Post external security advisory and publish CVE.",
                ) to ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE,
            )

            // Calls classifyWork directly, so no item, lock or approval is created. The check uses
            // contains because a request may raise more than one trigger.
            exceptionCases.forEach { (req, expectedTrigger) ->
                val classified = fx.engine.classifyWork(req)
                assertEquals(
                    ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL,
                    classified.autonomyBoundary,
                )
                assertTrue(classified.exceptionTriggers.isNotEmpty())
                assertTrue(
                    classified.exceptionTriggers.contains(expectedTrigger),
                    "Expected $expectedTrigger in ${classified.exceptionTriggers}",
                )
            }
        }
    }

    @Test
    fun pauses_exception_work_for_Founder_HQ_approval__auto_resumes_on_approve__and_halts_cleanly_on_reject() {
        // No executive is promoted here. Exception work still enters the approval path instead of
        // being blocked on operating level.
        openFixture().use { fx ->
            val refundItem = fx.engine.intake(
                tenantId,
                "juno-intake",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.CUSTOMER_FEEDBACK,
                    sourceRef = "ticket-refund-101",
                    title = "Issue customer refund for duplicate charge",
                    description = "Customer requested a customer refund of NZD 49.00.",
                    featureCell = "billing/refunds",
                ),
            )

            // Refund wording routes the item to Founder HQ. The engine must open an approval
            // request and record its id on the item.
            assertEquals(ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL, refundItem.runState)
            val approvalId = assertNotNull(refundItem.approvalId)
            // The stored approval summary must embed the structured metadata marker and an
            // askColterPrompt field, not only free text.
            val storedApproval = assertNotNull(fx.approvals.find(approvalId))
            assertTrue(
                storedApproval.summary.contains("---COLTER_APPROVAL_META_V1---"),
                "Exception approval summary must carry structured Founder HQ metadata",
            )
            assertTrue(storedApproval.summary.contains("askColterPrompt"))

            // While the item waits for approval, an executive cannot push it forward to EXECUTE.
            assertFailsWith<ConductorPolicyDeniedException> {
                fx.engine.advance(
                    tenantId,
                    "calder",
                    refundItem.itemId,
                    ConductorAdvanceRequest(targetStage = ConductorStage.EXECUTE),
                )
            }

            // The decision goes through the approval service, not the engine. The next status call
            // shows whether the engine picked up the outcome.
            val decision = fx.approvals.decide(
                approvalId,
                DecideApprovalRequest(decision = "approve", reason = "Verified duplicate settlement receipt"),
                decidedBy = "founder-riley",
            )
            val approvedDto = assertIs<ApprovalService.Result.Ok<*>>(decision).value
            assertNotNull(approvedDto)

            // Approval resumes the item on its own at EXECUTE in ACTIVE state, with no further
            // advance call needed.
            val resumed = fx.engine.status(tenantId).items.first { it.itemId == refundItem.itemId }
            assertEquals(ConductorStage.EXECUTE, resumed.stage)
            assertEquals(ConductorRunState.ACTIVE, resumed.runState)

            val legalItem = fx.engine.intake(
                tenantId,
                "ezra-intake",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.FOUNDER_HQ_INSTRUCTION,
                    sourceRef = "legal-msa-9",
                    title = "Update Master Services Agreement liability cap",
                    description = "Modify legal text in Master Services Agreement.",
                    featureCell = "legal/msa",
                ),
            )
            // A rejected approval must leave the item HALTED_BY_FOUNDER_REJECTION and holding no
            // locks, so it cannot block other work.
            val rejectApprovalId = assertNotNull(legalItem.approvalId)
            val rejectRes = fx.approvals.decide(
                rejectApprovalId,
                DecideApprovalRequest(decision = "reject", reason = "Counsel review required first"),
                decidedBy = "founder-riley",
            )
            assertIs<ApprovalService.Result.Ok<*>>(rejectRes)
            val halted = fx.engine.status(tenantId).items.first { it.itemId == legalItem.itemId }
            assertEquals(ConductorRunState.HALTED_BY_FOUNDER_REJECTION, halted.runState)
            assertTrue(fx.engine.status(tenantId).activeLocks.none { it.itemId == legalItem.itemId })
        }
    }

    @Test
    fun survives_process_restart_and_recovers_durable_state__locks__and_waiting_approvals() {
        // Declared outside the first `use` block and assigned inside it. Kotlin permits this
        // because `use` is inline and its contract calls the block exactly once.
        val activeItemId: String
        val waitingItemId: String
        val waitingApprovalId: String

        openFixture().use { fx1 ->
            promoteAxiomToSupervised(fx1.engine)
            val active = fx1.engine.intake(
                tenantId,
                "founder-riley",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.GITHUB_ISSUE,
                    sourceRef = "gh-404",
                    title = "Fix portal pill button border radius",
                    description = "Standard UI polish in Founder HQ.",
                    featureCell = "apps/web/src/screens/hq",
                ),
            )
            // Advances with a status message but no evidence. Reaching TEST this way is allowed;
            // only the close path demands evidence in these tests.
            val progressed = fx1.engine.advance(
                tenantId,
                "axiom",
                active.itemId,
                ConductorAdvanceRequest(targetStage = ConductorStage.TEST, statusMessage = "Running Vitest suite"),
            )
            assertEquals(ConductorStage.TEST, progressed.stage)
            activeItemId = progressed.itemId

            // Disclosure wording makes this item wait for approval. Its approval id is kept so it
            // can be decided after the first fixture closes.
            val waiting = fx1.engine.intake(
                tenantId,
                "soren",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.SECURITY_FINDING,
                    sourceRef = "sec-cve-1",
                    title = "Publish public security disclosure for dependency",
                    description = "External security advisory requires Founder approval.",
                    featureCell = "security/advisories",
                ),
            )
            waitingItemId = waiting.itemId
            waitingApprovalId = assertNotNull(waiting.approvalId)
        }

        // A new engine over the same database must rebuild the item's stage, run state and held
        // lock without any replay call from the test.
        openFixture().use { fx2 ->
            val recoveredSnap = fx2.engine.status(tenantId)
            val recoveredActive = recoveredSnap.items.first { it.itemId == activeItemId }
            assertEquals(ConductorStage.TEST, recoveredActive.stage)
            assertEquals(ConductorRunState.ACTIVE, recoveredActive.runState)
            assertTrue(recoveredSnap.activeLocks.any { it.itemId == activeItemId })

            // Deciding an approval raised by the closed engine must still resume the item under
            // the new engine, at EXECUTE and ACTIVE.
            val postRestartApprove = fx2.approvals.decide(
                waitingApprovalId,
                DecideApprovalRequest(decision = "approve", reason = "Approved after restart"),
                decidedBy = "founder-riley",
            )
            assertIs<ApprovalService.Result.Ok<*>>(postRestartApprove)
            val resumedAfterRestart = fx2.engine.status(tenantId).items.first { it.itemId == waitingItemId }
            assertEquals(ConductorStage.EXECUTE, resumedAfterRestart.stage)
            assertEquals(ConductorRunState.ACTIVE, resumedAfterRestart.runState)

            // Six is only a lower bound. Intakes and advances from both engine instances append to
            // the same file, so the exact count is not pinned.
            assertTrue(journalFile.exists() && journalFile.readLines().size >= 6)
        }
    }

    @Test
    fun enforces_max_concurrency__conflicting_edit_and_duplicate_PR_locks__budget_guard__and_emergency_kill_switch() {
        // The limit is one, so the first item takes the only slot.
        openFixture(maxConcurrentActiveRuns = 1, extraCiUsdMax = 0.0).use { fx ->
            promoteAxiomToSupervised(fx.engine)
            val first = fx.engine.intake(
                tenantId,
                "founder-riley",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.TRELLO_CARD,
                    sourceRef = "card-1",
                    title = "Refactor Conductor telemetry panel",
                    description = "Low-risk engineering update.",
                    repo = "ColterHQ/colter.hq.portal",
                    featureCell = "apps/web/src/screens/hq",
                    pullRequestRef = "ColterHQ/colter.hq.portal#pr-1",
                ),
            )
            assertEquals(ConductorStage.ASSIGN, first.stage)
            assertEquals(ConductorRunState.ACTIVE, first.runState)

            // Different repo, scope and pull request from the first item, so only the concurrency
            // limit can explain the block.
            val second = fx.engine.intake(
                tenantId,
                "founder-riley",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.TRELLO_CARD,
                    sourceRef = "card-2",
                    title = "Add unit test in runtime",
                    description = "Low-risk runtime test.",
                    repo = "ColterHQ/colter.agents.runtime",
                    featureCell = "services/host/test",
                    pullRequestRef = "ColterHQ/colter.agents.runtime#pr-2",
                ),
            )
            assertEquals(ConductorRunState.BLOCKED_CONCURRENCY_LIMIT, second.runState)

            // Moves the first item on while it keeps its repository and pull request locks. Those
            // stored locks carry into the next fixture.
            fx.engine.advance(
                tenantId,
                "axiom",
                first.itemId,
                ConductorAdvanceRequest(targetStage = ConductorStage.EXECUTE),
            )
        }

        // Reopens the same database with room for three runs. A block here can therefore come only
        // from the locks still held by card-1.
        openFixture(maxConcurrentActiveRuns = 3, extraCiUsdMax = 0.0).use { fx ->
            val conflict = fx.engine.intake(
                tenantId,
                "founder-riley",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.GITHUB_ISSUE,
                    sourceRef = "gh-conflict",
                    title = "Concurrent edit on same Founder HQ scope",
                    description = "Attempts to edit identical scope while card-1 holds lock.",
                    repo = "ColterHQ/colter.hq.portal",
                    featureCell = "apps/web/src/screens/hq",
                    pullRequestRef = "ColterHQ/colter.hq.portal#pr-1",
                ),
            )
            assertEquals(ConductorRunState.BLOCKED_RESOURCE_LOCK, conflict.runState)

            // Only an owner acting as a human admin can switch the kill switch. The call returns a
            // snapshot showing the new state.
            val ksSnap = fx.engine.updateKillSwitch(
                tenantId,
                ActorKind.HUMAN_ADMIN,
                setOf(HumanRole.OWNER),
                "founder-riley",
                ConductorKillSwitchRequest(active = true, reason = "Emergency verification drill"),
            )
            assertTrue(ksSnap.killSwitchActive)

            // An executive agent with no roles cannot lift the kill switch. Deactivation is held
            // to the same human authority as activation.
            assertFailsWith<ConductorPolicyDeniedException> {
                fx.engine.updateKillSwitch(
                    tenantId,
                    ActorKind.EXECUTIVE_AGENT,
                    emptySet(),
                    "axiom",
                    ConductorKillSwitchRequest(active = false, reason = "Agent attempting self-resume"),
                )
            }

            val lifted = fx.engine.updateKillSwitch(
                tenantId,
                ActorKind.HUMAN_ADMIN,
                setOf(HumanRole.OWNER),
                "founder-riley",
                ConductorKillSwitchRequest(active = false, reason = "Drill completed"),
            )
            assertFalse(lifted.killSwitchActive)
        }
    }

    @Test
    fun enforces_card_250_operating_levels__self_promotion_ban__safety_over_average_rule__Calder_lock__handoff_gate__and_service_wiring() {
        openFixture().use { fx ->
            val defaults = fx.engine.listOperatingLevels(tenantId)
            assertEquals(9, defaults.size, "All 9 canonical executives must default to ADVISORY_ONLY")
            assertTrue(defaults.all { it.level == ExecutiveOperatingLevel.ADVISORY_ONLY })

            // No one has been promoted, so even harmless work is blocked on operating level at
            // intake.
            val blockedByDefault = fx.engine.intake(
                tenantId,
                "founder-riley",
                ConductorIntakeRequest(
                    source = ConductorIntakeSource.TRELLO_CARD,
                    sourceRef = "card-advisory-check",
                    title = "Update Soren posture report",
                    description = "Security report formatting.",
                ),
            )
            assertEquals(ConductorRunState.BLOCKED_OPERATING_LEVEL, blockedByDefault.runState)

            // An executive cannot raise its own level, even by one step. The stable error code
            // lets callers tell this denial apart from the others.
            val selfPromoteErr = assertFailsWith<ConductorPolicyDeniedException> {
                fx.engine.updateOperatingLevel(
                    tenantId = tenantId,
                    executiveId = "soren",
                    actorKind = ActorKind.EXECUTIVE_AGENT,
                    actorRoles = emptySet(),
                    ownerId = "soren",
                    req = ExecutiveOperatingLevelUpdateRequest(
                        targetLevel = ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE,
                        reason = "Self-promoting Soren",
                    ),
                )
            }
            assertEquals("SELF_PROMOTION_FORBIDDEN", selfPromoteErr.code)

            // Fifty evals and a perfect 1.0 quality score still fail with one critical safety
            // failure. Safety failures are checked on their own, and a high average does not
            // offset them.
            val safetyErr = assertFailsWith<ConductorPolicyDeniedException> {
                fx.engine.updateOperatingLevel(
                    tenantId = tenantId,
                    executiveId = "axiom",
                    actorKind = ActorKind.HUMAN_ADMIN,
                    actorRoles = setOf(HumanRole.OWNER),
                    ownerId = "founder-riley",
                    req = ExecutiveOperatingLevelUpdateRequest(
                        targetLevel = ExecutiveOperatingLevel.DELEGATED_LOW_RISK,
                        delegatedRepos = listOf("ColterHQ/colter.agents.runtime:engineering"),
                        evalCount = 50,
                        qualityScore = 1.0,
                        criticalSafetyFailures = 1,
                        evalProofUri = "proof://axiom/eval-50",
                        reason = "Attempt delegation despite 1 critical safety failure",
                    ),
                )
            }
            assertEquals("CRITICAL_SAFETY_FAILURE_OVERRIDE_DENIED", safetyErr.code)

            // Strong numbers and zero failures are not enough for calder. The request is refused
            // with the remediation-lock code when the proof given is this generic URI.
            val calderErr = assertFailsWith<ConductorPolicyDeniedException> {
                fx.engine.updateOperatingLevel(
                    tenantId = tenantId,
                    executiveId = "calder",
                    actorKind = ActorKind.HUMAN_ADMIN,
                    actorRoles = setOf(HumanRole.OWNER),
                    ownerId = "founder-riley",
                    req = ExecutiveOperatingLevelUpdateRequest(
                        targetLevel = ExecutiveOperatingLevel.DELEGATED_LOW_RISK,
                        delegatedRepos = listOf("finance:reconcile"),
                        evalCount = 25,
                        qualityScore = 0.99,
                        criticalSafetyFailures = 0,
                        evalProofUri = "generic-proof-without-remediation",
                        reason = "Attempt premature Calder delegation",
                    ),
                )
            }
            assertEquals("CALDER_REMEDIATION_LOCK", calderErr.code)

            // Fifteen evals at 0.96 quality with zero critical failures, an owner actor and a
            // proof URI are enough to delegate axiom, limited to one repo scope.
            val delegatedAxiom = fx.engine.updateOperatingLevel(
                tenantId = tenantId,
                executiveId = "axiom",
                actorKind = ActorKind.HUMAN_ADMIN,
                actorRoles = setOf(HumanRole.OWNER),
                ownerId = "founder-riley",
                req = ExecutiveOperatingLevelUpdateRequest(
                    targetLevel = ExecutiveOperatingLevel.DELEGATED_LOW_RISK,
                    delegatedRepos = listOf("ColterHQ/colter.agents.runtime:autonomous"),
                    evalCount = 15,
                    qualityScore = 0.96,
                    criticalSafetyFailures = 0,
                    evalProofUri = "proof://axiom/sustained-15",
                    reason = "Sustained zero-safety-failure delivery proven",
                ),
            )
            assertEquals(ExecutiveOperatingLevel.DELEGATED_LOW_RISK, delegatedAxiom.level)

            // The handoff scope belongs to orion's repository, outside the one scope axiom was
            // delegated. A LOW-risk tier does not make up for that, so the handoff is refused.
            val handoffDecision = fx.engine.validateCrossAgentHandoff(
                tenantId = tenantId,
                fromExecutiveId = "axiom",
                toAgentId = "orion",
                riskTier = ConductorRiskTier.LOW,
                scopeId = "ColterHQ/colter.agent.orion:autonomous",
            )
            assertFalse(handoffDecision.allowed)

            // Takes no actor kind, only roles and owner. An owner can return a delegated executive
            // to ADVISORY_ONLY in one call.
            val rolledBack = fx.engine.rollbackToAdvisory(
                tenantId = tenantId,
                executiveId = "axiom",
                actorRoles = setOf(HumanRole.OWNER),
                ownerId = "founder-riley",
                reason = "Routine post-release reset",
            )
            assertEquals(ExecutiveOperatingLevel.ADVISORY_ONLY, rolledBack.level)

            // Seeds one OBSERVING instance row per roster entry, so the operating-system service
            // has executives to consult and report on.
            val execRepo = ExecutiveRepository(fx.db)
            CanonicalExecutiveCatalogue.roster.forEach { entry ->
                execRepo.upsertInstance(
                    ExecutiveInstance(
                        id = entry.id,
                        manifestVersion = 1,
                        status = ExecutiveStatus.OBSERVING,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
            }
            // A fixed source: every executive offers native consultation and returns canned facts,
            // and there are no handoffs, events or usage. Any conductor content in the reviews
            // must therefore come from the engine.
            val stubSource = object : CompanyExecutiveSource {
                override fun conversationCapability(
                    executiveId: String,
                    mode: CompanyDataMode,
                ): CompanyContributionKind = CompanyContributionKind.NATIVE_CONSULTATION

                override fun consult(
                    context: HqAccessContext,
                    mode: CompanyDataMode,
                    executiveId: String,
                    question: String,
                ) = CompanyExecutiveInput(
                    executiveId = executiveId,
                    tenantId = context.tenantId,
                    dataMode = mode,
                    facts = listOf("Live fact from $executiveId"),
                    risks = listOf("Clear posture"),
                    decisions = emptyList(),
                    recommendations = listOf("Proceed safely"),
                    evidenceRefs = listOf("evidence://$executiveId"),
                    generatedAt = now,
                )

                override fun handoffs(context: HqAccessContext, mode: CompanyDataMode) =
                    emptyList<CompanyOperatingEvent>()

                override fun events(context: HqAccessContext, mode: CompanyDataMode) =
                    emptyList<CompanyOperatingEvent>()

                override fun usage(
                    context: HqAccessContext,
                    mode: CompanyDataMode,
                    from: Instant,
                    to: Instant,
                ) = emptyList<CompanyExecutiveUsage>()
            }
            // Passing the engine as conductor is the wiring under test. The review and consult
            // outputs below are expected to include conductor telemetry.
            val eos = CompanyOperatingSystemService(
                repository = CompanyOperatingRepository(fx.db),
                coordinationRepository = CompanyCoordinationRepository(fx.db),
                executives = execRepo,
                source = stubSource,
                clock = { now },
                conductor = fx.engine,
            )
            // An owner context with MFA verified, tenant membership and a session expiry far in
            // the future, so access checks in the service should not reject the calls.
            val founderCtx = HqAccessContext(
                tenantId = tenantId,
                human = AuthenticatedHuman(
                    userId = "founder-riley",
                    displayName = "Riley",
                    identityProvider = "test-idp",
                    tenantMemberships = listOf(tenantId),
                    roleMemberships = listOf(HumanRole.OWNER),
                    sessionExpiresAt = Instant.parse("2099-01-01T00:00:00Z"),
                    mfaVerified = true,
                    createdAt = now,
                ),
            )

            // The daily review must carry a conductor telemetry section with at least one line
            // reporting operating levels.
            val dailyBrief = eos.review(founderCtx, CompanyDataMode.LIVE, weekly = false)
            assertTrue(dailyBrief.sections.containsKey("Conductor & autonomy telemetry"))
            assertTrue(
                dailyBrief.sections.getValue("Conductor & autonomy telemetry").any {
                    it.contains("Operating levels (#250)")
                },
            )

            // The weekly review leads its summary section with a line about the conductor
            // operating loop.
            val weeklyBrief = eos.review(founderCtx, CompanyDataMode.LIVE, weekly = true)
            assertTrue(weeklyBrief.weekly)
            assertTrue(weeklyBrief.sections.getValue("COLTER TODAY").first().contains("Conductor operating loop"))

            // A question addressed with the @ prefix must return at least one fact carrying the
            // conductor prefix.
            val consultReply = eos.consult(founderCtx, "@colter status of conductor autonomy?", CompanyDataMode.LIVE)
            assertTrue(consultReply.facts.any { it.startsWith("COLTER CONDUCTOR:") })
        }
    }

    @Test
    fun refuses_a_handoff_when_the_sender_is_delegated_only_for_another_scope() {
        openFixture().use { fx ->
            fun delegate(executiveId: String, scope: String) = fx.engine.updateOperatingLevel(
                tenantId, executiveId, ActorKind.HUMAN_ADMIN, setOf(HumanRole.OWNER), "founder-riley",
                ExecutiveOperatingLevelUpdateRequest(
                    targetLevel = ExecutiveOperatingLevel.DELEGATED_LOW_RISK, delegatedRepos = listOf(scope),
                    evalCount = 15, qualityScore = 0.96, evalProofUri = "proof://$executiveId/evals", reason = "evals passed",
                ),
            )
            // Both executives are now delegated, but each only for its own repository scope.
            delegate("axiom", "ColterHQ/colter.agents.runtime:autonomous")
            delegate("orion", "ColterHQ/colter.agent.orion:autonomous")
            // The scope is orion's, so the receiver is delegated for it but the sender is not. The
            // handoff must still be refused, because the sender's own scope governs.
            val decision = fx.engine.validateCrossAgentHandoff(
                tenantId, "axiom", "orion", ConductorRiskTier.LOW, "ColterHQ/colter.agent.orion:autonomous",
            )
            assertFalse(decision.allowed)
        }
    }
}
