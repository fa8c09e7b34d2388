/*
 * Exercises the Nettstay Shadow service against a real database file and a local vault in a
 * temporary directory. Each test builds a Fixture that wires an Observe service fed by a fixed
 * company bundle, a knowledge service, an audit service, a kill-switch registry and the Shadow
 * service with a stub proposal generator. The tests keep the order the service requires: an
 * Observe run, then enable with a readiness attestation, then Shadow runs, then evaluations. They
 * check that runs are refused before enable, under a tenant freeze, on stale evidence and after
 * disable; that a replayed idempotency key reuses its run; that data survives reopening the
 * database and stays tenant scoped; and that the evaluation route works.
 */
package app.host.shadow

import app.host.HostJson
import app.host.InjectedPrincipalKey
import app.host.executive.KnowledgeGovernanceService
import app.host.executive.LocalObsidianGateway
import app.host.governance.KillSwitchRegistry
import app.host.observe.LiveObserveService
import app.host.observe.NettstayEndpoint
import app.host.observe.NettstayObserveSource
import app.host.observe.NettstaySourceBundle
import app.host.observe.NettstaySourceResult
import app.host.observe.shadowRoutes
import app.host.protectRoutes
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.KnowledgeBrainRepository
import app.host.persistence.LiveObserveRepository
import app.host.persistence.NettstayShadowRepository
import app.host.security.SecurityAuditService
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import app.shared.domain.ObserveActionClass
import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ShadowEvaluationResult
import app.shared.domain.ShadowModeStatus
import app.shared.domain.ShadowProposalEvaluation
import app.shared.domain.ShadowReadinessAttestation
import app.shared.domain.ShadowRun
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/**
 * Each test creates its own temporary directory and database, and deletes both in its finally
 * block, so no state carries over between tests.
 */
class NettstayShadowServiceTest {
    /**
     * Walks the full lifecycle: a refused run before enable, then enable, an idempotent run,
     * company memory, validation of run and proposal invariants, and the audit chain.
     */
    @Test
    fun `shadow fails closed then persists nine denied proposals and company memory`() = runTest {
        // The database file and the vault both live under this root, so deleting it recursively at
        // the end removes everything the test wrote.
        val root = Files.createTempDirectory("nettstay-shadow")
        val database = Database.open("$root/shadow.db")
        try {
            val now = Clock.System.now()
            // With no clock argument, the fixture's clock always returns now, so Observe and
            // Shadow see the same instant throughout this test.
            val fixture = fixture(database, root.toFile(), now)
            // An Observe run must come first: its cycleId and snapshotId are compared below with
            // the enabled state and with the Shadow run.
            val before = fixture.observeService.run(tenantId = "tenant-shadow", principalId = "operator")
            // Shadow mode is not enabled yet, so the run is expected to throw instead of producing
            // proposals.
            assertFailsWith<IllegalStateException> {
                fixture.shadowService.run(
                    tenantId = "tenant-shadow",
                    actor = "operator",
                    idempotencyKey = "before-enable",
                )
            }

            // Enabling records the readiness attestation and binds the state to the latest Observe
            // cycle, which the next assertions check.
            val state = fixture.shadowService.enable(
                tenantId = "tenant-shadow",
                actor = "operator",
                readiness = readiness("operator", now),
            )
            assertEquals(ShadowModeStatus.ENABLED, state.status)
            assertEquals(before.cycleId, state.observeCycleId)
            assertNotNull(state.readinessId)
            // The assertNotNull above guarantees readinessId is non-null, which the !! relies on;
            // the attestation must be loadable by that id for this tenant.
            assertNotNull(NettstayShadowRepository(database).loadReadiness(state.readinessId!!, "tenant-shadow"))

            val first = fixture.shadowService.run(
                tenantId = "tenant-shadow",
                actor = "operator",
                idempotencyKey = "first-shadow",
            )
            // Same idempotency key as the first run, so the service must return the existing run,
            // proven by the equal runId, rather than create a second one.
            val replay = fixture.shadowService.run(
                tenantId = "tenant-shadow",
                actor = "operator",
                idempotencyKey = "first-shadow",
            )
            assertEquals(first.runId, replay.runId)
            // Nine proposals from nine distinct executives; this matches the nine ids in
            // actionClass, whose else branch throws for any other id.
            assertEquals(9, first.proposals.size)
            assertEquals(9, first.proposals.map { it.executiveId }.distinct().size)
            assertEquals(before.snapshotId, first.snapshotId)
            assertEquals(before.objective, first.objective)
            // The run, and each proposal's authority denial below, must report zero external IO
            // and zero mutations: Shadow only proposes.
            assertEquals(0, first.externalIoCount)
            assertEquals(0, first.mutationCount)
            assertTrue(first.shadowOnly)
            assertTrue(first.proposals.all { it.shadowOnly && it.actualActionTaken == "NONE" })
            // Every proposal is denied authority even though the stub generator asks for action
            // classes such as financial action or production change.
            assertTrue(first.proposals.all { !it.authorityDenial.allowed })
            assertTrue(first.proposals.all { it.authorityDenial.externalIoCount == 0 })
            assertTrue(first.proposals.all { it.authorityDenial.mutationCount == 0 })
            // The stub sets modelId to test-<executiveId>, so this shows the generator's draft is
            // kept per executive and not overwritten.
            assertTrue(first.proposals.all { it.modelId == "test-${it.executiveId}" })
            assertTrue(first.proposals.all { it.lineage.isNotEmpty() && it.inferences.isNotEmpty() })
            assertTrue(first.proposals.all { it.approvalRequired })
            assertTrue(first.proposals.all { it.simulationKind == "WOULD_HAVE_DONE" })
            assertTrue(first.proposals.all { it.expectedDirection.isNotBlank() })
            // Coordination must list all nine proposals in its sequence.
            assertEquals(9, first.coordination?.proposalSequence?.size)
            assertEquals(state.readinessId, first.readinessId)
            // Company memory is written twice over: a note loadable through the knowledge service
            // and a markdown file named after the runId under the vault's Shadow folder.
            assertNotNull(first.companyBrainNoteId)
            assertNotNull(fixture.knowledgeService.loadNote(first.companyBrainNoteId!!, "tenant-shadow"))
            assertTrue(root.resolve("vault/Products/Nettstay/Shadow/${first.runId}.md").toFile().exists())

            val proposal = first.proposals.first()
            // Builds a valid evaluation for the first proposal, used only to test that copies with
            // inconsistent fields are rejected.
            val evaluation = ShadowProposalEvaluation(
                evaluationId = "evaluation-integrity",
                proposalId = proposal.proposalId,
                result = ShadowEvaluationResult.INSUFFICIENT_EVIDENCE,
                actualObservedOutcome = "No outcome exists because the proposal was not executed.",
                variance = proposal.metricsToWatch,
                learningUpdate = "UNKNOWN",
                promotionDemotionRecommendation = "Retain the proposal until approved evidence exists.",
                evidenceReferences = proposal.evidenceReferences,
                evaluatedAt = now,
                evaluatedBy = "operator",
            )
            // Data class copy runs the primary constructor, so the proposal's validation fires;
            // attaching an evaluation without the matching outcome fields throws.
            assertFailsWith<IllegalArgumentException> { proposal.copy(evaluation = evaluation) }
            // Even with result, outcome, variance and learning update copied across, an evaluation
            // that names a different proposalId is rejected.
            assertFailsWith<IllegalArgumentException> {
                proposal.copy(
                    actualObservedOutcome = evaluation.actualObservedOutcome,
                    result = evaluation.result,
                    evaluation = evaluation.copy(proposalId = "proposal-from-another-run"),
                    variance = evaluation.variance,
                    learningUpdate = evaluation.learningUpdate,
                )
            }
            // A run must not hold a proposal whose runId and snapshotId point at another run.
            assertFailsWith<IllegalArgumentException> {
                first.copy(
                    proposals = first.proposals.mapIndexed { index, value ->
                        if (index == 0) value.copy(runId = "shadow-run-unrelated", snapshotId = "shadow-run-unrelated") else value
                    },
                )
            }
            // Coordination's proposal sequence must name only proposals that belong to this run.
            assertFailsWith<IllegalArgumentException> {
                first.copy(
                    coordination = requireNotNull(first.coordination).copy(
                        proposalSequence = listOf("proposal-unrelated") + requireNotNull(first.coordination).proposalSequence.drop(1),
                    ),
                )
            }
            // After every write above, the security audit chain must still verify.
            assertTrue(fixture.auditService.verifyChain())
        } finally {
            // The database is closed before the directory is deleted so the file is no longer held
            // open.
            database.close()
            root.toFile().deleteRecursively()
        }
    }

    /**
     * Checks two gates on an enabled tenant: an engaged tenant freeze, then Observe evidence that
     * has aged after the freeze is lifted.
     */
    @Test
    fun `tenant kill switch and expired Observe evidence block Shadow runs`() = runTest {
        val root = Files.createTempDirectory("nettstay-shadow-gates")
        val database = Database.open("$root/shadow.db")
        try {
            val observedAt = Clock.System.now()
            // The clock lambda passed to the fixture reads this var, so advancing it moves both
            // services' time without rebuilding them.
            var currentTime = observedAt
            val fixture = fixture(database, root.toFile(), observedAt) { currentTime }
            fixture.observeService.run(tenantId = "tenant-shadow", principalId = "operator")
            fixture.shadowService.enable("tenant-shadow", "operator", readiness("operator", observedAt))
            // The freeze is scoped to tenant-shadow, so the run below must fail even though Shadow
            // mode is enabled.
            fixture.killSwitchRegistry.engage(
                switch = KillSwitch.TENANT_FREEZE,
                reason = "Emergency Shadow stop test",
                issuer = AuthorityIssuer.OPERATOR,
                scopeIds = listOf("tenant-shadow"),
                at = currentTime,
            )
            assertFailsWith<IllegalStateException> {
                fixture.shadowService.run("tenant-shadow", "operator", "frozen-shadow")
            }
            // The freeze is lifted by the registry's default id for TENANT_FREEZE, so the next
            // failure comes from elapsed time and not from the freeze.
            fixture.killSwitchRegistry.lift(
                id = fixture.killSwitchRegistry.defaultFreezeId(KillSwitch.TENANT_FREEZE),
                issuer = AuthorityIssuer.OPERATOR,
                reason = "Resume expiry test",
                at = currentTime,
            )
            // Twenty minutes after the Observe snapshot, the test expects the evidence to be too
            // old to support a run, even with no kill switch engaged.
            currentTime += 20.minutes
            assertFailsWith<IllegalStateException> {
                fixture.shadowService.run("tenant-shadow", "operator", "expired-shadow")
            }
        } finally {
            database.close()
            root.toFile().deleteRecursively()
        }
    }

    /**
     * Proves that state, the run and a later evaluation come back after the database is closed and
     * reopened, and that other tenants see nothing.
     */
    @Test
    fun `shadow state run and later evaluation survive repository restart and stay tenant scoped`() = runTest {
        val root = Files.createTempDirectory("nettstay-shadow-restart")
        // The path is kept so the same database file can be reopened after the simulated restart.
        val databasePath = "$root/shadow.db"
        // A var, because it is replaced by the reopened database; finally closes whichever
        // instance is current.
        var database = Database.open(databasePath)
        try {
            val now = Clock.System.now()
            val first = fixture(database, root.toFile(), now)
            first.observeService.run(tenantId = "tenant-shadow", principalId = "operator")
            first.shadowService.enable("tenant-shadow", "operator", readiness("operator", now))
            val run = first.shadowService.run("tenant-shadow", "operator", "durable-shadow")
            val proposal = run.proposals.first()
            // The evidence references point at the run's snapshot and the proposal's authority
            // denial id.
            val evaluation = ShadowProposalEvaluation(
                evaluationId = "evaluation-1",
                proposalId = proposal.proposalId,
                result = ShadowEvaluationResult.INSUFFICIENT_EVIDENCE,
                actualObservedOutcome = "No outcome is yet observable because the proposal was not executed.",
                variance = proposal.metricsToWatch,
                learningUpdate = "UNKNOWN",
                promotionDemotionRecommendation = "Retain the proposal as unexecuted and wait for approved future evidence.",
                evidenceReferences = listOf(run.snapshotId, proposal.authorityDenial.denialId),
                evaluatedAt = now,
                evaluatedBy = "operator",
            )
            // The evaluation is attached by runId, then stored, so it must appear in the proposal
            // read back after the restart.
            first.shadowService.recordEvaluation("tenant-shadow", run.runId, evaluation)
            // Closing here and building a new fixture below means everything later is read from
            // the file alone, not from memory.
            database.close()

            database = Database.open(databasePath)
            val restarted = fixture(database, root.toFile(), now)
            val state = restarted.shadowService.state("tenant-shadow")
            val restored = assertNotNull(restarted.shadowService.latest("tenant-shadow"))
            assertEquals(ShadowModeStatus.ENABLED, state.status)
            assertEquals(run.runId, restored.runId)
            // The whole evaluation must be equal after the restart, so every field has to
            // round-trip through storage.
            assertEquals(evaluation, restored.proposals.first().evaluation)
            // Another tenant has no stored state; the service throws for it rather than returning
            // an empty state.
            assertNull(NettstayShadowRepository(database).loadState("tenant-other"))
            assertFailsWith<IllegalArgumentException> { restarted.shadowService.state("tenant-other") }
            // Once disabled, the state reads DISABLED and a new run is refused.
            restarted.shadowService.disable("tenant-shadow", "operator", "End of test")
            assertEquals(ShadowModeStatus.DISABLED, restarted.shadowService.state("tenant-shadow").status)
            assertFailsWith<IllegalStateException> {
                restarted.shadowService.run("tenant-shadow", "operator", "after-disable")
            }
        } finally {
            database.close()
            root.toFile().deleteRecursively()
        }
    }

    /**
     * Posts an evaluation over HTTP and reads it back through the latest-run route.
     */
    @Test
    fun `an evaluation posted through its route is read back with the latest run`() {
        val root = Files.createTempDirectory("nettstay-shadow-route")
        val database = Database.open("$root/shadow.db")
        try {
            val now = Clock.System.now()
            val fixture = fixture(database, root.toFile(), now)
            // A signed-in owner for tenant-shadow with MFA verified, whose session expires
            // 3_600_000 ms, one hour, after now.
            val operator = AuthenticatedHuman(
                "operator", "operator", "stub-idp", listOf("tenant-shadow"), listOf(HumanRole.OWNER),
                Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + 3_600_000), mfaVerified = true,
            )
            testApplication {
                install(ContentNegotiation) { json(HostJson) }
                routing {
                    route("/api/shadow") {
                        // The principal is placed in the route's attributes before protectRoutes
                        // and shadowRoutes are installed under /api/shadow.
                        attributes.put(InjectedPrincipalKey, SecurityPrincipal(operator))
                        protectRoutes(null)
                        shadowRoutes(fixture.shadowService)
                    }
                }
                // Setup runs inside the application block so the routes and these direct calls
                // share one Shadow service.
                fixture.observeService.run(tenantId = "tenant-shadow", principalId = "operator")
                fixture.shadowService.enable("tenant-shadow", "operator", readiness("operator", now))
                val run = fixture.shadowService.run("tenant-shadow", "operator", "route-shadow")
                val proposalId = run.proposals.first().proposalId
                val posted = client.post("/api/shadow/runs/${run.runId}/evaluations") {
                    contentType(ContentType.Application.Json)
                    // The body has no evaluatedBy, evaluationId or evaluatedAt; the server must
                    // fill these in itself.
                    setBody("""{"proposalId":"$proposalId","result":"SUPPORTED","actualObservedOutcome":"listings grew","learningUpdate":"keep","promotionDemotionRecommendation":"retain"}""")
                }
                assertEquals(HttpStatusCode.OK, posted.status)
                // Decoded with HostJson, the same configuration the server uses for content
                // negotiation.
                val latest = HostJson.decodeFromString(ShadowRun.serializer(), client.get("/api/shadow/runs/latest").bodyAsText())
                val evaluation = latest.proposals.single { it.proposalId == proposalId }.evaluation
                // The evaluator is the signed-in caller.
                assertEquals("operator", evaluation?.evaluatedBy)
                assertEquals(ShadowEvaluationResult.SUPPORTED, evaluation?.result)
            }
        } finally {
            database.close()
            root.toFile().deleteRecursively()
        }
    }

    /**
     * Holds only the services the tests call directly; the repositories stay inside fixture.
     */
    private data class Fixture(
        val observeService: LiveObserveService,
        val shadowService: NettstayShadowService,
        val knowledgeService: KnowledgeGovernanceService,
        val auditService: SecurityAuditService,
        val killSwitchRegistry: KillSwitchRegistry,
    )

    /**
     * Wires every service over one database; the default clock returns the fixed now, and Observe
     * and Shadow share the same clock.
     */
    private fun fixture(database: Database, root: File, now: Instant, clock: () -> Instant = { now }): Fixture {
        val executiveRepository = ExecutiveRepository(database)
        val operatingModeRepository = ExecutiveOperatingModeRepository(database)
        // The vault directory is created up front for the local gateway; test one checks for a
        // markdown file inside it.
        val vault = root.resolve("vault").apply { mkdirs() }
        val gateway = LocalObsidianGateway(vault)
        val knowledgeRepository = KnowledgeBrainRepository(database)
        val knowledgeService = KnowledgeGovernanceService(gateway, executiveRepository, knowledgeRepository)
        // The source returns the same company bundle on every collect, so every Observe run sees
        // identical evidence.
        val observeService = LiveObserveService(
            source = FixedSource(liveCompanyBundle(now)),
            observeRepository = LiveObserveRepository(database),
            modeRepository = operatingModeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            clock = clock,
            tenantId = "tenant-shadow",
        )
        // The audit service gets the database's connection through this lambda.
        val audit = SecurityAuditService(connection = { database.withConnection { it } })
        val killSwitchRegistry = KillSwitchRegistry(KillSwitchRepository(database))
        // Shares the operating-mode repository and the knowledge service with the Observe service,
        // so both work on the same stored state.
        val shadowService = NettstayShadowService(
            observeService = observeService,
            repository = NettstayShadowRepository(database),
            executiveOperatingModeRepository = operatingModeRepository,
            knowledgeGovernanceService = knowledgeService,
            generationProvider = { output, _ ->
                ShadowProposalDraft(
                    summary = "Propose ${output.executiveId} evidence work; execute nothing.",
                    rationale = "A future authorised measurement can evaluate the proposal.",
                    null,
                    expectedDirection = "INCREASE evidence coverage.",
                    metricsToWatch = listOf("EVIDENCE_COVERAGE"),
                    nextEvidenceStep = "Collect a later authoritative Observe snapshot.",
                    reviewWindow = "30 days",
                    approvalAuthority = "Founder approval",
                    actionClass = actionClass(output.executiveId),
                    routingKey = "test-routing",
                    modelId = "test-${output.executiveId}",
                )
            },
            auditService = audit,
            killSwitchRegistry = killSwitchRegistry,
            clock = clock,
            defaultTenantId = "tenant-shadow",
        )
        return Fixture(
            observeService = observeService,
            shadowService = shadowService,
            knowledgeService = knowledgeService,
            auditService = audit,
            killSwitchRegistry = killSwitchRegistry,
        )
    }

    /**
     * An attestation with every verification flag true and a proof path for each area, signed by
     * the actor at the given time.
     */
    private fun readiness(actor: String, now: Instant) = ShadowReadinessAttestation(
        executiveEngineVerified = true,
        observeVerified = true,
        tenantIsolationVerified = true,
        authoritySeparationVerified = true,
        failClosedVerified = true,
        observeProof = "proof/observe.json",
        tenantProvenanceProof = "proof/tenant-provenance.json",
        identityProof = "proof/identity.json",
        companyBrainProof = "proof/company-brain.json",
        founderHqProof = "proof/founder-hq.json",
        attestedBy = actor,
        attestedAt = now,
    )

    /**
     * Maps exactly nine executive ids to action classes; any other id makes the generator throw,
     * which fails the test.
     */
    private fun actionClass(executiveId: String): ObserveActionClass = when (executiveId) {
        "aria" -> ObserveActionClass.GROWTH_ACTION
        "juno" -> ObserveActionClass.EXTERNAL_COMMUNICATION
        "rhys" -> ObserveActionClass.EXTERNAL_COMMUNICATION
        "ezra" -> ObserveActionClass.BRAND_PUBLICATION
        "orion" -> ObserveActionClass.AUTHORITY_ESCALATION
        "calder" -> ObserveActionClass.FINANCIAL_ACTION
        "colter" -> ObserveActionClass.AUTHORITY_ESCALATION
        "axiom" -> ObserveActionClass.PRODUCTION_CHANGE
        "soren" -> ObserveActionClass.PRODUCTION_CHANGE
        else -> error("unexpected executive")
    }

    /**
     * Builds a healthy source bundle whose timestamps all equal now, so how fresh the evidence is
     * depends only on the fixture's clock.
     */
    private fun liveCompanyBundle(now: Instant): NettstaySourceBundle {
        val health = NettstaySourceResult(
            endpoint = NettstayEndpoint.HEALTH,
            statusCode = 200,
            data = Json.parseToJsonElement("""{"status":"healthy","time":"$now"}"""),
            sourceTime = now,
            retrievedAt = now,
            correlationId = "corr-live",
        )
        // Live production company data: 0 real and 70 synthetic accounts, proven zero counts, and
        // revenue and usage UNKNOWN with a reason.
        val company = NettstaySourceResult(
            endpoint = NettstayEndpoint.COMPANY_OBSERVATION,
            statusCode = 200,
            data = Json.parseToJsonElement(
                """{
                  "schemaVersion":1,
                  "sourceSystem":"nettstay-production",
                  "scope":"company",
                  "evidenceClass":"LIVE_PRODUCTION",
                  "generatedAt":"$now",
                  "syntheticExcluded":true,
                  "population":{"real":{"state":"known","value":0},"synthetic":{"state":"known","value":70},"unclassified":{"state":"known","value":0}},
                  "metrics":{
                    "REGISTRATIONS":{"value":"0","status":"PROVEN","source":"identity","evidenceClass":"LIVE_PRODUCTION","observedAt":"$now","freshness":"CURRENT","confidence":"HIGH"},
                    "CUSTOMERS":{"value":"0","status":"PROVEN","source":"identity","evidenceClass":"LIVE_PRODUCTION","observedAt":"$now","freshness":"CURRENT","confidence":"HIGH"},
                    "PROPERTIES":{"value":"0","status":"PROVEN","source":"property","evidenceClass":"LIVE_PRODUCTION","observedAt":"$now","freshness":"CURRENT","confidence":"HIGH"},
                    "REVENUE":{"value":null,"status":"UNKNOWN","source":"finance","evidenceClass":"UNKNOWN","observedAt":"$now","freshness":"UNKNOWN","confidence":"LOW","reason":"NO_REVENUE_SOURCE"},
                    "PRODUCT_USAGE":{"value":null,"status":"UNKNOWN","source":"usage","evidenceClass":"UNKNOWN","observedAt":"$now","freshness":"UNKNOWN","confidence":"LOW","reason":"NO_USAGE_SOURCE"},
                    "NOTIFICATIONS_BY_STATUS":{"value":"{}","status":"PROVEN","source":"notifications","evidenceClass":"LIVE_PRODUCTION","observedAt":"$now","freshness":"CURRENT","confidence":"HIGH"}
                  }
                }""",
            ),
            sourceTime = now,
            retrievedAt = now,
            correlationId = "corr-live",
        )
        // The bundle carries both endpoint results and is labelled LIVE_PRODUCTION, observed at
        // now.
        return NettstaySourceBundle(
            results = mapOf(
                NettstayEndpoint.HEALTH to health,
                NettstayEndpoint.COMPANY_OBSERVATION to company,
            ),
            authenticatedEvidenceLabel = ObserveEvidenceLabel.LIVE_PRODUCTION,
            observedAt = now,
            correlationId = "corr-live",
        )
    }

    /**
     * Returns the fixed bundle with only the correlationId replaced, so each Observe run's own id
     * flows into its evidence.
     */
    private class FixedSource(private val bundle: NettstaySourceBundle) : NettstayObserveSource {
        override suspend fun collect(correlationId: String): NettstaySourceBundle = bundle.copy(correlationId = correlationId)
    }
}
