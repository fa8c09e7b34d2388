/*
 * Drives the Founder HQ write routes through Ktor's test host, using a fresh database and vault in
 * a temporary directory for each test instance. Each test builds the services it needs and mounts
 * their routes with `boot`. `boot` attaches the current `caller` to every call, so a test switches
 * role or step-up between requests just by reassigning `caller`. The tests check role and step-up
 * refusals, idempotency keys, closed coordination gates, handoffs between SOREN and AXIOM, and
 * duplicate refusals in the registries. `close` runs after each test to release the database and
 * delete the directory.
 */
package app.host.hq

import app.host.CallPrincipalKey
import app.host.acquisition.ProspectRegistryService
import app.host.conversation.RealtimeBroadcaster
import app.host.engineering.AxiomReportDto
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.executive.CanonicalAuthorityGate
import app.host.executive.CanonicalExecutiveRuntimeBootstrapper
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ColterOperatingService
import app.host.executive.CompanyCoordinationService
import app.host.executive.CompanyOperatingFixture
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.CompanyRealityGate
import app.host.executive.ConductorOperatingEngine
import app.host.executive.EvidenceLinkingService
import app.host.executive.ExecutionStateService
import app.host.executive.ExecutiveObjectiveExecutionService
import app.host.executive.ExecutiveRuntimeCertificationService
import app.host.executive.OperatingCadenceService
import app.host.executive.PromptLibraryGovernanceService
import app.host.executive.WorkItemExecutorService
import app.host.executive.ExecutiveService
import app.host.executive.KnowledgeGovernanceService
import app.host.executive.LocalObsidianGateway
import app.host.executive.PromptAuthorityGate
import app.host.executive.UnwiredCompanyExecutiveSource
import app.host.governance.KillSwitchRegistry
import app.host.persistence.AcquisitionRepository
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.OperatingCadenceRepository
import app.host.persistence.PromptRepository
import app.host.security.SecurityAuditService
import app.host.security.SecurityPrincipal
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPrincipal
import app.host.session.ApprovalService
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/** Founder HQ's writes through their routes, for a staff member of [TENANT] whose role each test picks. */
class HqWriteRoutesTest {
    /**
     * The database, vault and journal all live under this directory, so deleting it after each
     * test removes every trace the test left.
     */
    private val dir: File = Files.createTempDirectory("hq-write-routes").toFile()
    private val db = Database.open(File(dir, "app.db").path)
    /**
     * The default caller is an owner with no step-up. Tests reassign this between requests, and a
     * null value would put no principal on calls.
     */
    private var caller: AuthenticatedHuman? = staff(HumanRole.OWNER)
    private val obsidian = LocalObsidianGateway(File(dir, "vault"))
    private val executives = ExecutiveRepository(db)
    private val executiveService = ExecutiveService(obsidian, executives)
    /**
     * The bootstrapper is used by `coordination(open = true)` to prepare the canonical team before
     * the gates run, and it is also passed to the certification service.
     */
    private val bootstrapper = CanonicalExecutiveRuntimeBootstrapper(obsidian, executiveService, executives)

    @AfterTest
    fun close() {
        db.close()
        dir.deleteRecursively()
    }

    /**
     * The user id is derived from the role, so OWNER gives "user-owner", which the prompt approver
     * and SOREN consultation rely on. The 2099 expiry keeps the session valid. A null `stepUpAt`
     * means no step-up has been recorded.
     */
    private fun staff(role: HumanRole, stepUpAt: Instant? = null) = AuthenticatedHuman(
        "user-${role.name.lowercase()}", "Staff", "test-idp", listOf(TENANT), listOf(role), Instant.parse("2099-01-01T00:00:00Z"), true, stepUpAt,
    )

    /** Serves [routes] with the current [caller] admitted as the signed-in human. */
    private fun ApplicationTestBuilder.boot(routes: Route.(HqAccessAuthorizer) -> Unit): HttpClient {
        application {
            install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
            // The interceptor reads `caller` when each call arrives, not when the server boots, so
            // a reassignment takes effect on the same client. When `caller` is null, no principal
            // is attached.
            intercept(ApplicationCallPipeline.Plugins) { caller?.let { context.attributes.put(CallPrincipalKey, SecurityPrincipal(it)) } }
            // Every route set gets an authorizer scoped to `TENANT`, which route builders receive
            // as `it`.
            routing { routes(HqAccessAuthorizer.local(TENANT)) }
        }
        return createClient {}
    }

    private suspend fun HttpClient.send(path: String, body: String, key: String? = null): HttpResponse = post(path) {
        contentType(ContentType.Application.Json)
        // The `Idempotency-Key` header is sent only when a key is given. The objective route
        // answers 400 without one.
        key?.let { header("Idempotency-Key", it) }
        setBody(body)
    }

    /**
     * This helper only parses objects, so list responses are parsed directly where needed.
     */
    private suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject

    /**
     * The conductor shares the test database and writes its journal inside the temporary
     * directory.
     */
    private fun conductor() = ConductorOperatingEngine(
        db = db, approvals = ApprovalService(ApprovalRequestRepository(db), RealtimeBroadcaster()),
        killSwitches = KillSwitchRegistry(KillSwitchRepository(db)), operatingModes = ExecutiveOperatingModeRepository(db),
        journalFile = File(dir, "journal.jsonl"),
    )

    @Test
    fun `the executive freeze is engaged by an operator, not lifted by them, and lifted by the owner after a step-up`() = testApplication {
        val conductor = conductor()
        val client = boot { hqControlRoutes(conductor, it, SecurityAuditService(db)) }
        // An operator with a fresh step-up may engage the freeze.
        caller = staff(HumanRole.OPERATOR, stepUpAt = Clock.System.now())
        val engaged = client.send("/api/hq/control/kill-switch", """{"active":true,"reason":"drill"}""")
        assertEquals("true", engaged.json()["killSwitchActive"]!!.jsonPrimitive.content)
        // The same operator, still stepped up, is refused the lift with `OWNER_REQUIRED`, so the
        // role check applies even with a step-up.
        val refused = client.send("/api/hq/control/kill-switch", """{"active":false,"reason":"done"}""")
        assertEquals(HttpStatusCode.Forbidden, refused.status)
        assertTrue("OWNER_REQUIRED" in refused.bodyAsText())
        caller = staff(HumanRole.OWNER)
        // An owner without a step-up is refused with `STEP_UP_REQUIRED`, so lifting needs both the
        // owner role and a step-up.
        assertTrue("STEP_UP_REQUIRED" in client.send("/api/hq/control/kill-switch", """{"active":false,"reason":"done"}""").bodyAsText())
        caller = staff(HumanRole.OWNER, stepUpAt = Clock.System.now())
        val lifted = client.send("/api/hq/control/kill-switch", """{"active":false,"reason":"done"}""")
        assertEquals("false", lifted.json()["killSwitchActive"]!!.jsonPrimitive.content)
    }

    @Test
    fun `an operating level is set and rolled back to advisory by the owner`() = testApplication {
        val conductor = conductor()
        val client = boot { hqControlRoutes(conductor, it, SecurityAuditService(db)) }
        // This runs as the default owner without a step-up, and sets the level with an eval proof
        // URI and a reason.
        val set = client.send(
            "/api/hq/control/operating-levels/axiom",
            """{"targetLevel":"SUPERVISED_REVERSIBLE","evalProofUri":"proof://axiom/evals","reason":"evals passed"}""",
        )
        assertEquals("SUPERVISED_REVERSIBLE", set.json()["level"]!!.jsonPrimitive.content)
        // The rollback takes its reason from the query string and sends no body. Here it moves
        // from `SUPERVISED_REVERSIBLE` to `ADVISORY_ONLY`.
        val back = client.post("/api/hq/control/operating-levels/axiom/rollback?reason=regression")
        assertEquals("ADVISORY_ONLY", back.json()["level"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a company objective shows in the workspace and a chat message to AXIOM is answered`() = testApplication {
        // `use` closes the fixture once the block ends. Its service is handed to the routes
        // through a lambda.
        CompanyOperatingFixture().use { f ->
            val client = boot { companyOperatingRoutes({ f.service }, it) }
            val body = """{"title":"Cut build time","description":"Halve CI","successCriterion":"under 5 minutes","leadDomain":"TECHNOLOGY"}"""
            // The same body without an idempotency key gets 400, and with key "o1" the next call
            // creates the objective.
            assertEquals(HttpStatusCode.BadRequest, client.send("/api/hq/company/objectives", body).status)
            val objective = client.send("/api/hq/company/objectives", body, "o1").json()
            val workspace = client.get("/api/hq/company/workspace").json()
            assertEquals(objective["objectiveId"], workspace["objectives"]!!.jsonArray.single().jsonObject["objectiveId"])
            val conversation = client.send("/api/hq/company/conversations", """{"title":"Build"}""", "c1").json()
            // The message names `@axiom`, and the answer is expected to carry exactly one
            // executive input, from axiom.
            val turn = client.send("/api/hq/company/conversations/${conversation["conversationId"]!!.jsonPrimitive.content}/messages", """{"message":"@axiom how is CI?"}""", "m1").json()
            assertEquals("axiom", turn["answer"]!!.jsonObject["executiveInputs"]!!.jsonArray.single().jsonObject["executiveId"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun `an objective submitted to COLTER once coordination opened shows in the workspace`() = testApplication {
        // Coordination is opened here, since the COLTER command route is expected to plan and
        // store an objective.
        val coordination = coordination(open = true)
        val coordinationRepo = CompanyCoordinationRepository(db)
        // The company service and COLTER share one coordination repository, which is how an
        // objective submitted to COLTER reaches the workspace read.
        val company = CompanyOperatingSystemService(CompanyOperatingRepository(db), coordinationRepo, executives, UnwiredCompanyExecutiveSource)
        val client = boot {
            // Both route sets are mounted on one server, so the command post and the workspace
            // read hit the same state.
            hqCommandRoutes(ColterOperatingService(coordination, executives, coordinationRepo), it)
            companyOperatingRoutes({ company }, it)
        }
        val plan = client.send("/api/hq/command/objectives", """{"title":"Refactor the Kotlin build","description":"Refactor the build architecture"}""", "k1").json()
        // For a build-refactor objective, COLTER's selection names axiom as lead.
        assertEquals("axiom", plan["selection"]!!.jsonObject["lead"]!!.jsonPrimitive.content)
        val workspace = client.get("/api/hq/company/workspace").json()
        assertEquals(plan["objectiveId"], workspace["objectives"]!!.jsonArray.single().jsonObject["objectiveId"])
    }

    @Test
    fun `company coordination refuses requests while its gates are closed`() = testApplication {
        // The startup gates never run here, so coordination stays closed.
        val coordination = coordination(open = false)
        val client = boot { hqCoordinationRoutes(coordination, it) }
        val refused = client.send("/api/hq/company/coordination/priorities", """{"priorityId":"p1","objectiveId":"o1","rank":1,"score":5,"idempotencyKey":"p1"}""")
        // A closed gate is reported as 409 with `COORDINATION_REFUSED`, not as an authorization
        // failure.
        assertEquals(HttpStatusCode.Conflict, refused.status)
        assertTrue("COORDINATION_REFUSED" in refused.bodyAsText())
    }

    @Test
    fun `AXIOM records a quality signal only after a step-up, and SOREN hands work to AXIOM`() = testApplication {
        val axiom = AxiomTechnologyExecutiveService(db)
        // The ORION service lambda errors if called, so the paths tested here must complete
        // without building it.
        val client = boot { hqOrionRoutes({ error("ORION is not asked") }, it, SorenSecurityExecutiveService(db), axiom) }
        // The body names tenant "other", yet the stored signal reports `TENANT`, so the route
        // takes the tenant from the HQ authorizer.
        val signal = """{"signalId":"sig-1","dimension":"BUILD_INTEGRITY","status":"HEALTHY","summary":"green","tenantId":"other"}"""
        // The default owner has no step-up, so recording the signal is forbidden.
        assertEquals(HttpStatusCode.Forbidden, client.send("/api/hq/axiom/quality-signals", signal).status)
        caller = staff(HumanRole.OWNER, stepUpAt = Clock.System.now())
        assertEquals(TENANT, client.send("/api/hq/axiom/quality-signals", signal).json()["tenantId"]!!.jsonPrimitive.content)
        // The caller set two lines above is still the stepped-up owner, so the handoff is sent
        // with that step-up.
        val handoff = client.send("/api/hq/soren/handoffs", """{"targetExecutiveId":"axiom","handoffType":"REMEDIATION","title":"Rotate keys","summary":"s","requestDetail":"d"}""")
        assertEquals("OPEN", handoff.json()["status"]!!.jsonPrimitive.content)
        // SOREN's consultation counts the handoff the route stored.
        val consulted = SorenSecurityExecutiveService(db)
            .handleApi(SorenSecurityPrincipal("user-owner", TENANT), TENANT, false, "POST", "consult", "LIVE", """{"question":"open work?"}""")
        // A new SOREN service instance on the same database counts the handoff, so the handoff
        // lives in the database rather than in a service instance. The second element of the
        // returned pair is the reply text.
        assertTrue("Open SOREN handoffs in LIVE: 1" in consulted.second, consulted.second)
        // AXIOM's intake of a SOREN remediation finding is stored as `PLANNED`.
        val intake = client.send("/api/hq/axiom/soren-remediations", """{"findingId":"f-1","title":"Rotate keys","detail":"d"}""")
        assertEquals("PLANNED", intake.json()["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a quality signal sent in another mode leaves the signal of that id where it was`() {
        val axiom = AxiomTechnologyExecutiveService(db)
        // The reports differ only in data classification, so any refusal depends on the mode
        // alone.
        val report = { mode: String ->
            AxiomReportDto().apply { signalId = "sig-1"; tenantId = TENANT; dataClassification = mode; dimension = "BUILD_AND_CI"; status = "HEALTHY" }
        }
        axiom.recordQualitySignal(report("LIVE"))
        // Reusing `sig-1` under `SANDBOX` throws, and the next line checks the `LIVE` signal of
        // that id is still listed.
        assertFailsWith<IllegalArgumentException> { axiom.recordQualitySignal(report("SANDBOX")) }
        assertTrue(axiom.listQualitySignals(TENANT, "LIVE").any { it.signalId == "sig-1" })
    }

    /** The company coordination of the canonical team on this test's database; [open] runs its startup gates. */
    private fun coordination(open: Boolean): CompanyCoordinationService {
        // Fresh repositories are built on the shared database, while the vault and executive
        // repository are the test's own, so the bootstrapper's writes are visible to the gates.
        val coordination = CompanyCoordinationService(
            executiveService, KnowledgeGovernanceService(obsidian, executives),
            CompanyRealityGate(CanonicalAuthorityGate(obsidian), PromptAuthorityGate(PromptRepository(db), obsidian), obsidian),
            obsidian, CompanyCoordinationRepository(db), executives,
        )
        if (open) {
            // The team must be bootstrapped and coordination prepared before the gates run, and in
            // this order.
            bootstrapper.bootstrap()
            bootstrapper.ensureCoordinationReady()
            // Each canonical definition is reported as a discovered manifest, labelled as coming
            // from the runtime registry.
            val discovered = CanonicalExecutiveRuntimeRegistry.definitions.map {
                CanonicalAuthorityGate.DiscoveredManifest(it.manifest.id, it.manifest.name, it.manifest.title, it.manifest.department, "canonical-runtime-registry")
            }
            // The gates are asserted open, so a test that needs open coordination fails here
            // instead of later with a refusal.
            assertTrue(coordination.runStartupGates(discovered, "start-test").readyToCoordinate)
        }
        return coordination
    }

    /**
     * Mounts the executive team routes on a closed coordination. The certification service gets
     * collaborators that error if called, a `{ 0 }` function, and an executor whose model factory
     * returns null.
     */
    private fun teamRoutes(route: Route, authorizer: HqAccessAuthorizer) {
        val coordination = coordination(open = false)
        val certification = ExecutiveRuntimeCertificationService(
            bootstrapper, coordination, ColterOperatingService(coordination, executives, CompanyCoordinationRepository(db)), executiveService, executives,
            CompanyCoordinationRepository(db),
            ExecutiveObjectiveExecutionService(executives, WorkItemExecutorService(ExecutionStateService(executives), executives, modelAdapterFactory = { null })),
            { _, _ -> error("not asked") }, { error("not asked") }, { _, _ -> error("not asked") }, { 0 },
        )
        route.hqExecutiveTeamRoutes(
            PromptLibraryGovernanceService(PromptRepository(db), obsidian),
            OperatingCadenceService(coordination, obsidian, OperatingCadenceRepository(db), executives),
            { certification }, EvidenceLinkingService(executives), executives,
            ProspectRegistryService(AcquisitionRepository(db), CommercialRepository(db)), authorizer,
        )
    }

    @Test
    fun `a prompt is registered with the caller as approver, read back and moved one step`() = testApplication {
        // Inside `boot`, `this` is the route being built and `it` is the HQ authorizer.
        val client = boot { teamRoutes(this, it) }
        val now = "2026-12-01T00:00:00Z"
        // The prompt is sent with `approvedBy` set to null, and the response shows the route fills
        // it with the caller's id.
        val prompt = """{"promptId":"p-hq","promptNumber":99,"title":"HQ","purpose":"p","sourcePath":"prompts/p-hq.md","version":1,
            "contentHash":"h1","status":"APPROVED","executionStatus":"NOT_STARTED","origin":{"viewId":"v","threadId":"t","messageId":"m",
            "operator":"o","registeredAt":"$now"},"approvedBy":null,"approvedAt":null,"rejectionReason":null,"supersedes":null,
            "supersededBy":null,"relatedExecutive":null,"category":"GOVERNANCE","executiveScope":"all","relatedSkills":[],"dependencies":[],
            "blockedBy":[],"completionCriteria":["tests pass"],"requiredEvidence":[],"runtimeProofRequired":false,"expectedOutputs":[],
            "prohibitedChanges":[],"knownRisks":[],"createdAt":"$now","updatedAt":"$now","archivedAt":null,"retentionStatus":"ACTIVE","schemaVersion":1}"""
        assertEquals("user-owner", client.send("/api/hq/prompts", prompt).json()["approvedBy"]!!.jsonPrimitive.content)
        // Registering the same prompt id again is refused with 409.
        assertEquals(HttpStatusCode.Conflict, client.send("/api/hq/prompts", prompt).status)
        assertEquals("p-hq", client.get("/api/hq/prompts/p-hq").json()["promptId"]!!.jsonPrimitive.content)
        // The execution status moves to the target named in the query string, here
        // `DISCOVERY_IN_PROGRESS`.
        val moved = client.post("/api/hq/prompts/p-hq/execution?target=DISCOVERY_IN_PROGRESS").json()
        assertEquals("DISCOVERY_IN_PROGRESS", moved["executionStatus"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a cadence schedule is enabled only by an owner or operator, then runs once for its period`() = testApplication {
        val client = boot { teamRoutes(this, it) }
        // The schedule is created by the default owner, and it is not enabled until the calls
        // below.
        client.send("/api/hq/cadence/schedules", """{"scheduleId":"s1","cadenceType":"WEEKLY","title":"Weekly","description":"d",
            "ownerExecutiveIds":["colter"],"coordinatorExecutiveId":"colter","targetCycleType":"WEEKLY_OPERATING","correlationId":"c1"}""")
        caller = staff(HumanRole.AUDITOR)
        // An auditor's enable attempt is expected to return 409.
        assertEquals(HttpStatusCode.Conflict, client.post("/api/hq/cadence/schedules/s1/enable").status)
        caller = staff(HumanRole.OPERATOR)
        assertEquals("ENABLED", client.post("/api/hq/cadence/schedules/s1/enable").json()["status"]!!.jsonPrimitive.content)
        val run = """{"runId":"r1","scheduleId":"s1","scheduledFor":"2026-12-07T00:00:00Z","correlationId":"c1"}"""
        assertEquals("RUNNING", client.send("/api/hq/cadence/runs", run).json()["status"]!!.jsonPrimitive.content)
        // A second run id for the same schedule and `scheduledFor` is refused with 409, so one
        // period gets one run.
        assertEquals(HttpStatusCode.Conflict, client.send("/api/hq/cadence/runs", run.replace("r1", "r2")).status)
        // The completion body is a JSON array of paths, here a single cycle note.
        assertEquals("COMPLETED", client.send("/api/hq/cadence/runs/r1/complete", """["/Company/Cycles/w49.md"]""").json()["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a runtime certification of an unhealthy host fails before any side effect`() = testApplication {
        val client = boot { teamRoutes(this, it) }
        // The digest and commit hash have the lengths of a SHA-256 hex digest and a 40-character
        // hash. Host health is set to `FAIL` while readiness passes.
        val proof = """{"version":"1","image":"img","imageDigest":"sha256:${"a".repeat(64)}","commitHash":"${"b".repeat(40)}","dataPlaneId":"dp",
            "generation":1,"containerIdentity":"c1","hostHealthStatus":"FAIL","hostReadinessStatus":"PASS","approvedSkillCatalogue":[]}"""
        val result = client.send("/api/hq/runtime-certification/prepare", proof).json()
        assertEquals("FAIL", result["status"]!!.jsonPrimitive.content)
        // No executive instances were stored, showing certification stopped before any runtime was
        // created.
        assertTrue(executives.loadAllInstances().isEmpty())
    }

    @Test
    fun `evidence binds only to a work item of the HQ tenant, and a prospect is registered once`() = testApplication {
        val client = boot { teamRoutes(this, it) }
        // No work item `wi-none` exists for the HQ tenant, so evidence cannot bind and the route
        // answers 404.
        val evidence = client.send("/api/hq/work-items/wi-none/evidence", """{"kind":"TEST_RESULT","summary":"s","contentRef":"ref"}""")
        assertEquals(HttpStatusCode.NotFound, evidence.status)
        val prospect = """{"name":"Acme","domain":"acme.example","country":"NZ","sector":"retail","classification":"VERIFIED_FACT",
            "sources":["https://acme.example/about"],"observedOn":"2026-12-01","independence":"INDEPENDENT_EXTERNAL"}"""
        assertEquals("acme.example", client.send("/api/hq/prospects", prospect).json()["domain"]!!.jsonPrimitive.content)
        // Registering the same prospect again is refused with 400, and the list below confirms
        // only one entry was stored.
        assertEquals(HttpStatusCode.BadRequest, client.send("/api/hq/prospects", prospect).status)
        assertEquals(1, Json.parseToJsonElement(client.get("/api/hq/prospects").bodyAsText()).jsonArray.size)
    }

    private companion object {
        /**
         * This tenant is both the staff members' only tenant and the authorizer's scope, and tests
         * expect it back as the stored tenant.
         */
        const val TENANT = "colter-hq"
    }
}
