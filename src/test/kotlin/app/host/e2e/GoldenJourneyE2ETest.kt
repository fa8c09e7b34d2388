/*
 * Runs one end-to-end acceptance journey against a real database file in a temporary directory,
 * with a deterministic in-process model adapter and an entitlement gate the test can switch.
 * Fixture wires every repository and service over that one database and vault, then registers all
 * executives and must pass the startup gates before the test can use it. The test moves one
 * objective through submission, persisted work, a stored fact, blocked then permitted execution,
 * evidence, approval and a kill switch. It closes the database, opens the same file again with
 * fresh repositories, and checks that the saved records are still there.
 */
package app.host.e2e

import app.host.conversation.RealtimeBroadcaster
import app.host.executive.CanonicalAuthorityGate
import app.host.executive.ColterOperatingService
import app.host.executive.CompanyCoordinationService
import app.host.executive.CompanyRealityGate
import app.host.executive.EvidenceLinkingService
import app.host.executive.ExecutionStateService
import app.host.executive.ExecutiveService
import app.host.executive.KnowledgeGovernanceService
import app.host.executive.LocalObsidianGateway
import app.host.executive.PromptAuthorityGate
import app.host.executive.WorkItemExecutorService
import app.host.governance.KillSwitchRegistry
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.PromptRepository
import app.host.session.ApprovalService
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.RuntimeEntitlementGate
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Golden-journey acceptance test.
 * Drives the full journey against a real on-disk database that is closed and
 * reopened to prove durability:
 *
 *   objective → routing → decomposition → persisted work → company reality
 *   → blocked without entitlement → AI execution once entitled
 *   → evidence linking → approval → kill-switch safety → durable across restart.
 */
class GoldenJourneyE2ETest {
    /**
     * Builds a fresh object graph per instance, so each test starts from an empty database and
     * empty vault; construction throws if the startup gates do not pass.
     */
    private class Fixture {
        val dir: Path =
            Files.createTempDirectory("colter-e2e-${java.util.UUID.randomUUID()}")
        /**
         * Kept as a plain string so the test can reopen the same file after this fixture's
         * connection is closed.
         */
        val dbPath = "${dir}/app.db"

        /**
         * Every repository below shares this one connection, so close() ends persistence for the
         * whole fixture at once.
         */
        val db: Database = Database.open(dbPath)
        val coordinationRepo = CompanyCoordinationRepository(db)
        val executiveRepo = ExecutiveRepository(db)
        val factRepo = CompanyFactRepository(db)
        /**
         * mkdirs runs before the gateway is built, so the vault directory exists when any service
         * reads or writes through it.
         */
        val vaultRoot = File("${dir}/vault").apply { mkdirs() }
        val obsidian = LocalObsidianGateway(vaultRoot)
        val promptRepo = PromptRepository(db)
        val executiveService = ExecutiveService(obsidian, executiveRepo)
        val knowledge = KnowledgeGovernanceService(obsidian, executiveRepo)
        /**
         * The reality gate combines canonical-authority and prompt-authority checks over the same
         * vault and prompt store that the coordination service uses.
         */
        val gate =
            CompanyRealityGate(
                CanonicalAuthorityGate(obsidian),
                PromptAuthorityGate(promptRepo, obsidian),
                obsidian,
            )
        /**
         * The coordination service gets both repositories and the gate, so routed objectives are
         * checked and persisted through this fixture's database.
         */
        val coordination =
            CompanyCoordinationService(executiveService, knowledge, gate, obsidian, coordinationRepo, executiveRepo)
        val operating = ColterOperatingService(coordination, executiveRepo, coordinationRepo)
        val approvals = ApprovalService(ApprovalRequestRepository(db), RealtimeBroadcaster())
        val evidence = EvidenceLinkingService(executiveRepo)
        val killSwitches = KillSwitchRegistry(KillSwitchRepository(db))
        val stateService = ExecutionStateService(executiveRepo)
        /**
         * Starts false, so execution is denied until the test sets it to true.
         */
        var gateAllows: Boolean = false

        // The entitlement gate follows gateAllows at evaluation time.
        val executor =
            WorkItemExecutorService(
                stateService,
                executiveRepo,
                null,
                { RecordingAdapter },
                entitlementGate = object : RuntimeEntitlementGate {
                    // Reads gateAllows at each call, not at construction, so flipping the flag
                    // changes later decisions. Allowed gives plan "FULL" and no denial reason;
                    // denied gives plan "NONE" and reason "E2E_NO_ENTITLEMENT". offlineEligible is
                    // always false.
                    override fun evaluate(
                        tenantId: String,
                        accountId: String,
                        subjectKey: String,
                        correlationId: String,
                    ) = EntitlementGateDecision(
                        allowed = gateAllows,
                        denialReason = if (gateAllows) null else "E2E_NO_ENTITLEMENT",
                        tenantId = tenantId,
                        subjectKey = subjectKey,
                        planCode = if (gateAllows) "FULL" else "NONE",
                        offlineEligible = false,
                        correlationId = correlationId,
                    )

                    // Does nothing, so recorded usage is never checked by this test.
                    override fun recordUsage(
                        tenantId: String,
                        accountId: String,
                        meter: String,
                        quantity: Double,
                        objectiveId: String?,
                        correlationId: String,
                    ) {}
                },
            )

        /**
         * Runs after all property initialisers, so executiveService and coordination already exist
         * when the manifests are registered.
         */
        init {
            // Register and start every executive, then pass the startup gates with the full roster.
            val manifests = listOf(
                app.host.executive.ColterManifest.manifest, app.host.executive.AxiomManifest.manifest,
                app.host.executive.CalderManifest.manifest, app.host.executive.OrionManifest.manifest,
                app.host.executive.RhysManifest.manifest, app.host.executive.EzraManifest.manifest,
                app.host.executive.AriaManifest.manifest, app.host.executive.JunoManifest.manifest,
                app.host.executive.SorenManifest.manifest,
            )
            // Each executive is registered, started and then moved from STARTING to OBSERVING in
            // that order, because the transition names STARTING as the state it expects to leave.
            manifests.forEach { m ->
                executiveService.register(m)
                executiveService.start(m.id)
                executiveService.transition(m.id, app.shared.domain.ExecutiveStatus.STARTING, app.shared.domain.ExecutiveStatus.OBSERVING)
            }
            // Builds the discovered roster from the same manifests, tagged "e2e", so the roster
            // matches the registered executives one for one.
            val roster = manifests.map {
                app.host.executive.CanonicalAuthorityGate.DiscoveredManifest(
                    it.id, it.name, it.title, it.department, "e2e"
                )
            }
            // The same roster is passed for both roster arguments and the list is empty. The
            // result must report readyToCoordinate before any journey step runs.
            val startup = coordination.runStartupGates(roster, roster, emptyList(), "snapshot-e2e", true, "e2e")
            // On failure this throws IllegalStateException listing the blockers joined with ";",
            // so a wiring problem shows up as a failed fixture, not a failed journey step.
            check(startup.readyToCoordinate) {
                "E2E startup gates must pass with the full roster; blockers: ${startup.blockers.joinToString(";")}"
            }
        }

        /**
         * Closes the shared connection only; the files on disk stay so they can be reopened.
         */
        fun close() = db.close()
        /**
         * Deletes the database and the vault together; it should run only after every connection
         * to the file is closed.
         */
        fun destroy(): Boolean = dir.toFile().deleteRecursively()

        /** Gate that denies every request. */
        private fun denyAllGate(): RuntimeEntitlementGate = object : RuntimeEntitlementGate {
            override fun evaluate(
                tenantId: String,
                accountId: String,
                subjectKey: String,
                correlationId: String,
            ) = EntitlementGateDecision(
                allowed = false,
                denialReason = "E2E_NO_ENTITLEMENT",
                tenantId = tenantId,
                subjectKey = subjectKey,
                planCode = "NONE",
                offlineEligible = false,
                correlationId = correlationId,
            )

            override fun recordUsage(
                tenantId: String,
                accountId: String,
                meter: String,
                quantity: Double,
                objectiveId: String?,
                correlationId: String,
            ) {}
        }
    }

    /** Deterministic recording model adapter — proves execution without touching the network. */
    private object RecordingAdapter : app.host.model.ModelAdapter {
        /**
         * Reported as a local provider, so execution needs no remote model service.
         */
        override val provider = app.shared.domain.ModelProvider.OLLAMA
        override val isLocal = true
        override val supportsVision = false
        override val modelId = "e2e-model"
        override val modelName = "E2E Model"
        /**
         * Output is a fixed prefix plus at most the first 48 characters of the prompt; a
         * 20-character prompt comes back whole after "E2E-RESULT: ", and a 100-character one is
         * cut to 48.
         */
        override fun generate(prompt: String) = "E2E-RESULT: ${prompt.take(48)}"
        /**
         * Streams the full generate result as a single chunk, so streaming and non-streaming calls
         * give the same text.
         */
        override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))
        /**
         * Returns a fixed marker, since this adapter reports no vision support.
         */
        override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = "E2E-IMAGE-UNSUPPORTED"
    }

    /**
     * A single test runs the whole journey, because each step depends on records written by the
     * steps before it.
     */
    @Test
    fun `golden journey - objective routes, works, approves, evidences, fails closed, survives restart`() {
        val tenant = "tenant-e2e"
        // Declared outside the try so the durability checks after the fixture is closed can still
        // look up these ids.
        var planIdHolder = ""
        var decisionIdHolder = ""

        // Created before the try so the finally block can always close it.
        val fx = Fixture()
        try {
            // 1. Objective submitted through the Colter operating layer.
            val plan = fx.operating.submitObjective(
                title = "Understand cash position for the next two quarters",
                description = "Model hiring scenarios against current runway and report variance with evidence.",
                tenantId = tenant,
                operatorId = "user-e2e",
                idempotencyKey = "e2e-golden-1",
            )
            // Objective ids from the operating layer are expected to start with "CO-".
            assertTrue(plan.objectiveId.startsWith("CO-"))
            assertTrue(plan.selection.lead.isNotBlank())
            assertTrue(plan.decomposition.isNotEmpty(), "routing must decompose into work items")

            // 2. Work items persisted and recoverable by objective.
            val work = fx.executiveRepo.listWorkItemsForObjective(plan.objectiveId)
            assertTrue(work.isNotEmpty(), "work items must persist for the objective")

            // 3. Company reality: a fact is recallable.
            fx.factRepo.insertFact(
                app.shared.domain.CompanyFact(
                    id = "fact-e2e-1",
                    tenantId = tenant,
                    domain = app.shared.domain.FinanceDomain.ORGANISATION,
                    statement = "Runway is 9.5 months at current burn",
                    classification = app.shared.domain.FactClassification.ASSUMPTION,
                    sourceId = "e2e-test",
                    sourceType = app.shared.domain.FactSourceType.OPERATOR,
                    confidenceLevel = "operator",
                    freshness = app.shared.domain.FactFreshness.CURRENT,
                    createdAt = kotlinx.datetime.Clock.System.now(),
                    traceId = "trace-e2e",
                ),
            )
            // Exactly one is expected because the database is new and this tenant has no earlier
            // facts.
            assertEquals(1, fx.factRepo.loadFacts(tenant).size)

            // 4. AI execution is fail-closed without an entitlement…
            val firstItem = work.first()
            // gateAllows is still false here, so the injected gate denies this call.
            val blocked = fx.executor.execute(firstItem.id, tenant, "user-e2e")
            // Either Blocked or Failed counts as failing closed; only a completed run would break
            // the assertion.
            assertTrue(
                blocked is app.host.executive.WorkItemExecutorService.ExecutionResult.Blocked ||
                    blocked is app.host.executive.WorkItemExecutorService.ExecutionResult.Failed,
                "executor must fail closed without entitlement, got $blocked",
            )

            // 5. …and completes once entitled.
            fx.gateAllows = true
            // Uses the same work item that was just denied, so the denied attempt must leave it
            // runnable again.
            val result = fx.executor.execute(firstItem.id, tenant, "user-e2e")
            assertTrue(
                result is app.host.executive.WorkItemExecutorService.ExecutionResult.Completed,
                "entitled execution must complete, got $result",
            )

            // 6. Evidence linked to real work.
            val ev =
                fx.evidence.link(
                    workItemId = firstItem.id,
                    kind = app.shared.domain.EvidenceKind.TEST_RESULT,
                    summary = "E2E analysis output",
                    contentRef = "e2e://golden/1",
                )
            // The returned evidence must point back at the executed work item.
            assertEquals(firstItem.id, ev.workItemId)

            // 7. Approval lifecycle: request, then decide.
            val requested = fx.approvals.request(
                resourceType = "TEST_CONSEQUENCE",
                resourceId = firstItem.id.value,
                requestedBy = plan.selection.lead,
                requestReason = "E2E consequence test",
            )
            // A failure result is turned into an error carrying its code, so the test stops at the
            // step that went wrong.
            val approval = when (requested) {
                is ApprovalService.Result.Ok -> requested.value
                is ApprovalService.Result.Failure -> error("approval request failed: ${requested.code}")
            }
            val decision = fx.approvals.decide(approval.id, DecideApprovalRequest("APPROVED", "e2e"), "user-e2e")
            val decided = when (decision) {
                is ApprovalService.Result.Ok -> decision.value
                is ApprovalService.Result.Failure -> error("approval decide failed: ${decision.code}")
            }
            // Compares the state's enum name with the decision string "APPROVED" sent in the
            // request.
            assertEquals("APPROVED", decided.state.name)

            // 8. Safety: a kill switch can be engaged and lifted again.
            val freeze = fx.killSwitches.engage(app.shared.domain.KillSwitch.EXECUTIVE_FREEZE, "e2e safety test")
            assertTrue(fx.killSwitches.isEngaged(app.shared.domain.KillSwitch.EXECUTIVE_FREEZE))
            // Lifting uses the freezeId from engage and names the operator as the issuing
            // authority.
            fx.killSwitches.lift(freeze.freezeId, app.shared.domain.AuthorityIssuer.OPERATOR, "e2e restore")
            assertFalse(fx.killSwitches.isEngaged(app.shared.domain.KillSwitch.EXECUTIVE_FREEZE))

            // Saved only after every step has passed, for the reopen checks below.
            planIdHolder = plan.objectiveId
            decisionIdHolder = decided.id
        } finally {
            // Closing first means the checks below read only what reached the file, not state held
            // by the open connection.
            fx.close()
        }

        // 9. Durability: work, company reality and the approval survive closing and reopening the database.
        val reopened = Database.open(fx.dbPath)
        try {
            assertTrue(
                ExecutiveRepository(reopened).listWorkItemsForObjective(planIdHolder).isNotEmpty(),
                "work survives restart",
            )
            assertEquals(1, CompanyFactRepository(reopened).loadFacts(tenant).size, "company reality survives restart")
            // Looks up the approval by the id of the decided record.
            assertNotNull(ApprovalRequestRepository(reopened).find(decisionIdHolder), "approval record survives restart")
        } finally {
            reopened.close()
            // Runs after reopened.close(), so no connection is still holding the file when the
            // directory is deleted.
            fx.destroy()
        }
    }
}
