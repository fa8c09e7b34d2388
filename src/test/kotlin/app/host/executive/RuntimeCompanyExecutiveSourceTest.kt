/*
 * Exercises RuntimeCompanyExecutiveSource against a real fixture database, checking that its
 * events, conflicts, usage, handoffs, consultations and history stay inside one tenant and one
 * data mode. Records reach the database in two ways: through the executive services themselves
 * (consult, createHandoff, intakeSorenRemediation, handleApi), or through raw SQL inserts and
 * updates that move a single row across a tenant, mode or status boundary so the projection's
 * response can be watched. The source receives its executive services as supplier lambdas, and the
 * LIVE growth supplier throws, so an unexpected LIVE read fails the test. Later tests cover the
 * CALDER LIVE finance briefing through direct consultation and through the chat path, and
 * HqReadService's hosted versus local connector listing.
 */
package app.host.executive

import app.host.commercial.JunoExecutiveRunDto
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.conversation.RealtimeBroadcaster
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.governance.KillSwitchRegistry
import app.host.hq.DefaultExecutiveManifestRegistry
import app.host.hq.HqReadService
import app.host.module.ConnectionService
import app.host.module.auth.ConnectorAuthRegistry
import app.host.module.auth.DevReferenceApiKeyAuthAdapter
import app.host.module.auth.DevReferenceAuthAdapter
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorRegistry
import app.host.module.connector.DevReferenceConnector
import app.host.module.controlplane.LocalDevCloudSecretStore
import app.host.module.controlplane.LocalDevControlPlaneClient
import app.host.ops.HqOperationsCostDto
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.KnowledgeBrainRepository
import app.host.persistence.OAuthAttemptRepository
import app.host.security.DefaultKeychainStore
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.security.SorenConsultRequest
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPrincipal
import app.host.session.ApprovalService
import app.shared.contracts.http.HqAuthorityStateDto
import app.shared.contracts.http.HqControlDto
import app.shared.contracts.http.HqIntegrationsDto
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.ExecutiveStatus
import app.shared.domain.HumanRole
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * JUnit creates a new instance of this class for each test method by default, so every test gets a
 * fresh fixture, fresh services and a fresh source, and the fixture is closed after each one.
 */
class RuntimeCompanyExecutiveSourceTest {
    /**
     * Supplies the database, the default caller context f.context, a factory for other tenant
     * contexts, the executive registry f.executives and the clock value f.now used by the raw
     * inserts.
     */
    private val f = CompanyOperatingFixture()
    /**
     * The source's axiom and soren suppliers return these same instances, so a test that calls
     * axiom or soren directly and then queries the source works on one service object and one
     * database.
     */
    private val axiom = AxiomTechnologyExecutiveService(f.db)
    private val soren = SorenSecurityExecutiveService(f.db)
    /**
     * The rhys, juno and orion suppliers build a new service on each call, but all of them share
     * f.db, so runs persisted by one consultation are visible to later usage and history queries.
     * liveIntegrations throws, so any path that reads Growth LIVE data becomes a test failure
     * instead of quietly returning data.
     */
    private val source = RuntimeCompanyExecutiveSource(
        db = f.db,
        rhys = { RhysRevenueExecutiveService(f.db) },
        juno = { JunoRelationshipExecutiveService(f.db) },
        orion = { OrionIntelligenceExecutiveService(f.db) },
        soren = { soren },
        axiom = { axiom },
        liveIntegrations = { error("Growth LIVE data must not be read by these mode-isolation tests") },
    )

    /**
     * Runs after every test so the fixture's database resources are released before the next test
     * builds its own fixture.
     */
    @AfterEach
    fun close() = f.close()

    @Test
    fun `native activity reads actual scoped finding and release states without deserialising opaque payloads`() {
        // Both rows are SANDBOX rows in the fixture tenant, and their payload_json is plain text
        // rather than JSON, so the events can only come from the status and scope columns;
        // decoding that payload as JSON would fail.
        insertNativeRecord("soren_security_finding", "native-finding", "OPEN")
        insertNativeRecord("axiom_release_state", "native-release", "BLOCKED")

        val events = source.events(f.context, CompanyDataMode.SANDBOX)
        // One event per native row: the OPEN finding belongs to soren and the BLOCKED release
        // state to axiom, which the next assertion checks by executiveId.
        assertEquals(2, events.size)
        assertEquals(setOf("soren", "axiom"), events.map { (it.payload as CompanyOperatingPayload.NativeActivity).executiveId }.toSet())
        assertTrue(events.all { it.tenantId == f.context.tenantId && it.dataMode == CompanyDataMode.SANDBOX })
        // The same rows seen under LIVE or under tenant tnt-eos-b must give nothing, because both
        // were written as SANDBOX for the fixture tenant.
        assertTrue(source.events(f.context, CompanyDataMode.LIVE).isEmpty())
        assertTrue(source.events(f.context("tnt-eos-b", HumanRole.OWNER), CompanyDataMode.SANDBOX).isEmpty())
    }

    @Test
    fun `closure conflict detection joins the exact finding tenant and mode and excludes passed verification`() {
        // The handoff id is the prefix ax-soren-intake- followed by the finding id, which is how
        // these tests pair a handoff with its finding; at first the handoff sits in tenant
        // tnt-eos-b.
        insertNativeRecord("soren_security_finding", "linked-finding", "RETEST_FAILED")
        insertNativeRecord(
            "axiom_executive_handoff",
            "ax-soren-intake-linked-finding",
            "VERIFIED_BY_SOREN",
            tenant = "tnt-eos-b",
        )
        // No conflict yet: the ids pair up but the tenants differ, so the join must not match
        // across tenants.
        assertTrue(conflicts().isEmpty())
        // Moving the handoff into the fixture tenant makes the finding and the handoff share
        // tenant and mode, which produces exactly one conflict.
        f.db.withConnection { connection ->
            connection.prepareStatement("UPDATE axiom_executive_handoff SET tenant_id=? WHERE id='ax-soren-intake-linked-finding'").use {
                it.setString(1, f.context.tenantId)
                it.executeUpdate()
            }
        }
        val conflict = conflicts().single()
        // Each side's position quotes its own stored status: AXIOM records VERIFIED_BY_SOREN while
        // SOREN still records RETEST_FAILED. One evidence ref per record gives the count of 2, and
        // the conflict is left unresolved.
        assertTrue(conflict.positions.getValue("axiom").contains("VERIFIED_BY_SOREN"))
        assertTrue(conflict.positions.getValue("soren").contains("RETEST_FAILED"))
        assertEquals(2, conflict.evidenceRefs.size)
        assertNull(conflict.resolution)

        // Switching only the handoff's data_classification to LIVE breaks the mode match, so the
        // SANDBOX view drops the conflict.
        f.db.withConnection { connection ->
            connection.createStatement().use {
                it.executeUpdate("UPDATE axiom_executive_handoff SET data_classification='LIVE' WHERE id='ax-soren-intake-linked-finding'")
            }
        }
        assertTrue(conflicts().isEmpty())

        // With the modes aligned again, a RETEST_PASSED finding no longer disagrees with a
        // verified handoff, so no conflict is reported.
        f.db.withConnection { connection ->
            connection.createStatement().use {
                it.executeUpdate("UPDATE axiom_executive_handoff SET data_classification='SANDBOX' WHERE id='ax-soren-intake-linked-finding'")
                it.executeUpdate("UPDATE soren_security_finding SET status='RETEST_PASSED' WHERE finding_id='linked-finding'")
            }
        }
        assertTrue(conflicts().isEmpty())
    }

    /**
     * Keeps only the conflict payloads from the fixture tenant's SANDBOX events and ignores any
     * other event kinds the same rows produce.
     */
    private fun conflicts(): List<CompanyOperatingPayload.Conflict> =
        source.events(f.context, CompanyDataMode.SANDBOX).mapNotNull { it.payload as? CompanyOperatingPayload.Conflict }

    /**
     * Writes one SANDBOX row straight into a native table without going through the owning
     * service; the tenant defaults to the fixture tenant.
     */
    private fun insertNativeRecord(table: String, id: String, status: String, tenant: String = f.context.tenantId) {
        // The table name is interpolated into the SQL text, so it is limited to the three tables
        // whose column layout this helper knows.
        require(table in setOf("soren_security_finding", "axiom_release_state", "axiom_executive_handoff"))
        // SOREN findings use finding_id and data_mode, while the AXIOM tables use id and
        // data_classification; for example, soren_security_finding gives INSERT INTO
        // soren_security_finding(finding_id,tenant_id,data_mode,...).
        val pk = if (table == "soren_security_finding") "finding_id" else "id"
        val mode = if (table == "soren_security_finding") "data_mode" else "data_classification"
        f.db.withConnection { connection ->
            connection.prepareStatement(
                "INSERT INTO $table($pk,tenant_id,$mode,status,created_at,updated_at,payload_json) VALUES(?,?,'SANDBOX',?,?,?,'opaque native metadata fixture')",
            ).use {
                it.setString(1, id)
                it.setString(2, tenant)
                it.setString(3, status)
                // created_at and updated_at both take the fixture clock value, so every row
                // inserted here has the same timestamp.
                it.setString(4, f.now.toString())
                it.setString(5, f.now.toString())
                it.executeUpdate()
            }
        }
    }

    @Test
    fun `native usage reads real departmental runs without promoting character estimates or zero costs into measured usage`() {
        // The usage window runs from an hour before now to an hour after, wide enough to hold the
        // runs the consultations below persist.
        val from = Clock.System.now() - 1.hours
        listOf("rhys", "juno", "orion").forEach { executiveId ->
            val response = source.consult(f.context, CompanyDataMode.SANDBOX, executiveId, "What evidence is missing?")
            assertEquals(CompanyContributionKind.NATIVE_CONSULTATION, response.contributionKind)
        }
        val to = Clock.System.now() + 1.hours
        val rows = source.usage(f.context, CompanyDataMode.SANDBOX, from, to)
        listOf("rhys", "juno", "orion").forEach { executiveId ->
            val row = rows.single { it.executiveId == executiveId }
            assertTrue(assertNotNull(row.runs) >= 1)
            assertEquals(0, row.toolCalls)
            assertTrue(assertNotNull(row.durationMs) > 0L)
            assertEquals(row.runs, row.recordedOutcomes.values.sum())
            assertTrue(row.evidenceRefs.all { it.startsWith("$executiveId://runs/") })
            // The unknowns must state that token estimates and default zero costs were left out,
            // so the row carries only measured values.
            assertTrue(row.unknowns.any { "Token estimates and default zero costs are excluded" in it })
        }
        val juno = rows.single { it.executiveId == "juno" }
        // Juno's row names the engine that produced its runs; the check only needs some entry to
        // contain deterministic-relationship-engine.
        assertTrue(juno.executionEngines.any { "deterministic-relationship-engine" in it })
        // The same window under LIVE, or under another tenant, reports zero runs on every row
        // returned.
        assertTrue(source.usage(f.context, CompanyDataMode.LIVE, from, to).all { it.runs == 0 })
        assertTrue(source.usage(f.context("tnt-eos-b", HumanRole.OWNER), CompanyDataMode.SANDBOX, from, to).all { it.runs == 0 })
        // SYNTHETIC_TEST returns rows only for axiom and soren, so the departmental executives are
        // left out entirely and are not shown with sandbox data.
        val synthetic = source.usage(f.context, CompanyDataMode.SYNTHETIC_TEST, from, to)
        assertEquals(setOf("axiom", "soren"), synthetic.map { it.executiveId }.toSet())
    }

    @Test
    fun `generic run usage uses exact half open timestamps and never trusts legacy latency placeholders`() {
        // The window is [from, to) with from at 10:00:00.001. The run named before, at 10:00:00,
        // is one millisecond early and excluded; inside equals from and is included; end equals to
        // and is excluded by the open upper bound.
        val from = Instant.parse("2026-11-03T10:00:00.001Z")
        val to = Instant.parse("2026-11-03T10:00:01Z")
        listOf("before" to "2026-11-03T10:00:00Z", "inside" to from.toString(), "end" to to.toString()).forEach { (id, at) ->
            insertGenericRun(id, f.context.tenantId, "SANDBOX", at)
        }
        // Both of these fall inside the window, but the first fails the tenant filter and the
        // second fails the mode filter.
        insertGenericRun("other-tenant", "tnt-eos-b", "SANDBOX", from.toString())
        insertGenericRun("other-mode", f.context.tenantId, "LIVE", from.toString())
        // Only inside survives, which gives runs = 1 and outcomes {COMPLETED: 1}.
        val axiomRow = source.usage(f.context, CompanyDataMode.SANDBOX, from, to).single { it.executiveId == "axiom" }
        assertEquals(1, axiomRow.runs)
        // The legacy payload holds no measurements, so duration, tool calls and failures stay null
        // (unknown) and are not reported as zero.
        assertNull(axiomRow.durationMs)
        assertNull(axiomRow.toolCalls)
        assertNull(axiomRow.failures)
        assertEquals(mapOf("COMPLETED" to 1), axiomRow.recordedOutcomes)
        assertEquals(listOf("axiom://runs/inside"), axiomRow.evidenceRefs)
    }

    @Test
    fun `native usage rejects payload ownership inconsistent with its scoped SQL row`() {
        val from = Clock.System.now() - 1.hours
        // Persists one Juno run. The test then rewrites its stored JSON so that the payload's
        // tenantId disagrees with the row's tenant_id column.
        source.consult(f.context, CompanyDataMode.SANDBOX, "juno", "What evidence is missing?")
        // Reads the first run row back, decodes it with the Juno DTO serializer and writes back a
        // copy whose tenantId is tnt-eos-b. The UPDATE has no WHERE clause, which works here
        // because the single consultation left one run row.
        f.db.withConnection { connection ->
            val dto = connection.createStatement().use { statement ->
                statement.executeQuery("SELECT run_json FROM juno_executive_run").use { row ->
                    assertTrue(row.next()); Json.decodeFromString(JunoExecutiveRunDto.serializer(), row.getString(1))
                }
            }
            connection.prepareStatement("UPDATE juno_executive_run SET run_json=?").use {
                val tampered = dto.copy(tenantId = "tnt-eos-b")
                it.setString(1, Json.encodeToString(JunoExecutiveRunDto.serializer(), tampered))
                it.executeUpdate()
            }
        }

        // The SQL row still matches the fixture tenant and mode, so usage selects it. The
        // ownership mismatch inside the payload must then make usage throw IllegalStateException
        // instead of counting the run.
        assertFailsWith<IllegalStateException> {
            source.usage(f.context, CompanyDataMode.SANDBOX, from, Clock.System.now() + 1.hours)
        }
    }

    /**
     * Inserts a COMPLETED axiom_executive_run row with the given tenant, mode and timestamp. Both
     * timestamp columns get the same value, and payload_json is plain text with no latency fields.
     */
    private fun insertGenericRun(id: String, tenant: String, mode: String, at: String) {
        f.db.withConnection { connection ->
            connection.prepareStatement(
                "INSERT INTO axiom_executive_run(id,tenant_id,data_classification,status,created_at,updated_at,payload_json) VALUES(?,?,?,'COMPLETED',?,?,'opaque legacy record; no measured latency')",
            ).use {
                it.setString(1, id)
                it.setString(2, tenant)
                it.setString(3, mode)
                it.setString(4, at)
                it.setString(5, at)
                it.executeUpdate()
            }
        }
    }

    @Test
    fun `native AXIOM handoff projection preserves actual SOREN ownership and storage provenance`() {
        // AXIOM takes in a SOREN finding as remediation work, so the resulting handoff row is
        // stored by AXIOM.
        axiom.intakeSorenRemediation(
            f.context.tenantId,
            "sandbox-finding",
            "Sandbox test",
            "Bounded test remediation",
            dataClassification = "SANDBOX",
            evidenceRefs = listOf("test-evidence:sandbox"),
        )
        val rows = source.handoffs(f.context, CompanyDataMode.SANDBOX)
        // The projection names SOREN as source and AXIOM as target even though AXIOM stored it.
        // The axiom: prefix on sourceRef records which service's storage holds the row, and a
        // fresh intake reports PLANNED.
        val handoff = rows.single().payload as CompanyOperatingPayload.Handoff
        assertEquals("soren", handoff.sourceExecutive)
        assertEquals("axiom", handoff.targetExecutive)
        assertTrue(handoff.sourceRef!!.startsWith("axiom:"))
        assertEquals("PLANNED", handoff.sourceStatus)
        // The LIVE view may hold other handoffs, but it must not contain this SANDBOX one.
        assertTrue(source.handoffs(f.context, CompanyDataMode.LIVE).none { (it.payload as CompanyOperatingPayload.Handoff).handoffId == handoff.handoffId })
    }

    @Test
    fun `unsupported synthetic source modes never substitute LIVE or SANDBOX`() {
        // aria and ezra join the three departmental executives here. Each one must answer
        // SYNTHETIC_TEST with UNAVAILABLE, a single fact starting with UNKNOWN and no evidence,
        // and must keep the requested mode instead of falling back to LIVE or SANDBOX.
        listOf("rhys", "juno", "orion", "aria", "ezra").forEach { executiveId ->
            val input = source.consult(f.context, CompanyDataMode.SYNTHETIC_TEST, executiveId, "Current state")
            assertEquals(CompanyDataMode.SYNTHETIC_TEST, input.dataMode)
            assertEquals(CompanyContributionKind.UNAVAILABLE, input.contributionKind)
            assertTrue(input.facts.single().startsWith("UNKNOWN"))
            assertTrue(input.evidenceRefs.isEmpty())
        }
    }

    @Test
    fun `native SOREN handoffs preserve evidence summary and tenant mode boundaries`() {
        // Created through SOREN's own service with a SANDBOX classification and one evidence ref.
        val handoff = soren.createHandoff(
            principal = SorenSecurityPrincipal(f.context.human.userId, f.context.tenantId),
            sourceTenantId = f.context.tenantId,
            targetExecutiveId = "axiom",
            handoffType = "TECHNICAL_REMEDIATION",
            title = "Sandbox verification",
            summary = "Bounded test security context",
            requestDetail = "Review test evidence",
            dataClassification = "SANDBOX",
            evidenceRefs = listOf("test-evidence:security"),
        )
        val projected = source.handoffs(f.context, CompanyDataMode.SANDBOX).single().payload as CompanyOperatingPayload.Handoff
        // The projected id is soren: plus the native handoff id, the reason comes from the summary
        // argument, and the evidence refs pass through unchanged.
        assertEquals("soren:${handoff.handoffId}", projected.handoffId)
        assertEquals("soren", projected.sourceExecutive)
        assertEquals("axiom", projected.targetExecutive)
        assertEquals("Bounded test security context", projected.reason)
        assertEquals(listOf("test-evidence:security"), projected.evidenceRefs)
        assertTrue(source.handoffs(f.context, CompanyDataMode.LIVE).isEmpty())
        assertTrue(source.handoffs(f.context("tnt-eos-b", HumanRole.OWNER), CompanyDataMode.SANDBOX).isEmpty())
    }

    @Test
    fun `native security and technology consultations preserve mode tenant and actor context`() {
        listOf("soren", "axiom").forEach { executiveId ->
            val inactive = assertNotNull(f.executives.loadInstance(executiveId)).copy(status = ExecutiveStatus.INACTIVE)
            f.executives.upsertInstance(inactive)
            val registered = f.executives.loadInstance(executiveId)

            val input = source.consult(f.context, CompanyDataMode.SANDBOX, executiveId, "What evidence is missing?")

            // Consulting must leave the registry entry unchanged, for example it must not
            // reactivate the executive. The answer must keep the caller's tenant, mode and
            // executive id.
            assertEquals(registered, f.executives.loadInstance(executiveId))
            assertEquals(f.context.tenantId, input.tenantId)
            assertEquals(CompanyDataMode.SANDBOX, input.dataMode)
            assertEquals(executiveId, input.executiveId)
            assertTrue(input.facts.isNotEmpty())
        }
    }

    @Test
    fun `native execution history reuses persisted runs without consulting again or crossing modes and tenants`() {
        // One consultation per executive, five in all, gives the history its persisted runs.
        listOf("axiom", "soren", "rhys", "juno", "orion").forEach { executiveId ->
            source.consult(f.context, CompanyDataMode.SANDBOX, executiveId, "What evidence is missing?")
        }

        val first = source.history(f.context, CompanyDataMode.SANDBOX, null)
        assertEquals(setOf("axiom", "soren", "rhys", "juno", "orion"), first.map { (it.payload as CompanyOperatingPayload.NativeActivity).executiveId }.toSet())
        assertTrue(first.all { (it.payload as CompanyOperatingPayload.NativeActivity).sourceActorId == f.context.human.userId })
        // A second history call returns an equal list. This shows history reads the persisted runs
        // and does not start new consultations, which would add entries.
        assertEquals(first, source.history(f.context, CompanyDataMode.SANDBOX, null))

        // Filtering by axiom leaves exactly its one run. Its action, correlation id, duration and
        // summary (which contains the question) all come from the stored run.
        val activity = source.history(f.context, CompanyDataMode.SANDBOX, "axiom").single().payload as CompanyOperatingPayload.NativeActivity
        assertEquals("axiom.consult", activity.sourceAction)
        assertNotNull(activity.sourceCorrelationId)
        assertNotNull(activity.sourceDurationMs)
        assertTrue("What evidence is missing?" in activity.summary)
        assertTrue(source.history(f.context, CompanyDataMode.LIVE, null).isEmpty())
        assertTrue(source.history(f.context("tnt-eos-b", HumanRole.OWNER), CompanyDataMode.SANDBOX, null).isEmpty())
    }

    @Test
    fun `company SOREN history and consultation use the native HQ namespace without exposing it to customers`() {
        val from = Clock.System.now() - 1.hours
        // These collections accumulate across both loop passes. runIds holds native run ids from
        // every tenant label, runActors maps each event id to its expected actor, and legacyRuns
        // maps each tenant to its legacy run event id.
        val runIds = mutableSetOf<String>()
        val runActors = mutableMapOf<String, String>()
        val legacyRuns = mutableMapOf<String, String>()
        // colter-hq and tenant-colter-hq are both handled as HQ. Native runs from both land in one
        // shared native scope, while legacy runs stay with their own tenant label, as the expected
        // sets below show.
        listOf("colter-hq", "tenant-colter-hq").forEach { tenant ->
            val context = f.context(tenant, HumanRole.OWNER)
            val principal = SorenSecurityPrincipal(
                context.human.userId,
                tenant,
            )
            // A non-customer POST to consult through the API records a native SANDBOX run, and the
            // JSON body returns its id as runId.
            val (status, body) = soren.handleApi(
                principal,
                tenant,
                customerSurface = false,
                method = "POST",
                path = "consult",
                mode = "SANDBOX",
                body = "{\"question\":\"Current recorded posture\",\"dataMode\":\"SANDBOX\"}",
            )

            assertEquals(200, status, body)
            val runId = Json.parseToJsonElement(body).jsonObject.getValue("runId").jsonPrimitive.content
            runIds += runId
            runActors["soren://runs/$runId"] = context.human.userId
            // A direct consult with the same principal records a legacy run scoped to this tenant
            // label.
            val legacy = soren.consult(
                principal,
                tenant,
                SorenConsultRequest("Legacy canonical consultation", "SANDBOX"),
            )
            legacyRuns[tenant] = "soren://runs/${legacy.runId}"
            runActors["soren://runs/${legacy.runId}"] = context.human.userId
            val history = source.history(context, CompanyDataMode.SANDBOX, "soren")
            // The expected history is every native run id collected so far, including the one from
            // the previous pass, plus only this tenant's legacy run; on the second pass that is
            // two native runs and one legacy run.
            assertEquals(runIds.mapTo(linkedSetOf()) { "soren://runs/$it" } + "soren://runs/${legacy.runId}", history.map { it.eventId }.toSet())
            assertTrue(history.all { it.tenantId == tenant && it.dataMode == CompanyDataMode.SANDBOX })
            // Each event's actorId, and its payload's sourceActorId, must match the user who
            // created that run.
            assertTrue(history.all {
                runActors[it.eventId] == it.actorId &&
                    (it.payload as CompanyOperatingPayload.NativeActivity).sourceActorId == runActors[it.eventId]
            })
            assertEquals(history, source.history(context, CompanyDataMode.SANDBOX, "soren"))
            assertTrue(source.history(context, CompanyDataMode.LIVE, "soren").isEmpty())

            // The LIVE activity listing must not show the SANDBOX native runs.
            val (liveStatus, liveBody) = soren.handleApi(principal, tenant, false, "GET", "activity", "LIVE", null)
            assertEquals(200, liveStatus, liveBody)
            assertTrue(runIds.all { it !in liveBody })
            val usage = source.usage(context, CompanyDataMode.SANDBOX, from, Clock.System.now() + 1.hours)
                .single { it.executiveId == "soren" }
            // Usage counts all native runs so far plus this tenant's one legacy run: 2 on the
            // first pass and 3 on the second.
            assertEquals(runIds.size + 1, usage.runs)

            // The customer-facing surface lists this tenant's legacy run but hides every native HQ
            // run id.
            val (customerStatus, customerBody) = soren.handleApi(principal, tenant, true, "GET", "activity", "SANDBOX", null)
            assertEquals(200, customerStatus, customerBody)
            assertTrue(runIds.all { it !in customerBody })
            assertTrue(legacy.runId in customerBody)
        }

        val context = f.context("colter-hq", HumanRole.OWNER)
        // Adds one more native run through the source itself. Listing the native tenant directly
        // must then show three runs: the two from the API plus this one.
        source.consult(context, CompanyDataMode.SANDBOX, "soren", "Current recorded posture")
        val nativeRuns = soren.listRuns(
            SorenSecurityPrincipal(context.human.userId, "tnt-276ae49a56a663f4"),
            "tnt-276ae49a56a663f4",
            "SANDBOX",
        )
        assertEquals(runIds.size + 1, nativeRuns.size)
        // History for colter-hq equals all native runs plus colter-hq's legacy run, and usage
        // counts them the same way: 3 + 1 = 4.
        assertEquals(nativeRuns.mapTo(linkedSetOf()) { "soren://runs/${it.runId}" } + legacyRuns.getValue(context.tenantId), source.history(context, CompanyDataMode.SANDBOX, "soren").map { it.eventId }.toSet())
        assertEquals(nativeRuns.size + 1, source.usage(context, CompanyDataMode.SANDBOX, from, Clock.System.now() + 1.hours).single { it.executiveId == "soren" }.runs)

        val principal = SorenSecurityPrincipal(context.human.userId, context.tenantId)
        // A LIVE consultation must appear only in LIVE activity and LIVE history, and no SANDBOX
        // native run may appear in LIVE activity.
        val (liveStatus, liveBody) = soren.handleApi(
            principal,
            context.tenantId,
            customerSurface = false,
            method = "POST",
            path = "consult",
            mode = "LIVE",
            body = "{\"question\":\"Current recorded posture\",\"dataMode\":\"LIVE\"}",
        )
        assertEquals(200, liveStatus, liveBody)
        val liveRunId = Json.parseToJsonElement(liveBody).jsonObject.getValue("runId").jsonPrimitive.content
        val (sandboxStatus, sandboxBody) = soren.handleApi(principal, context.tenantId, false, "GET", "activity", "SANDBOX", null)
        assertEquals(200, sandboxStatus, sandboxBody)
        assertTrue(liveRunId !in sandboxBody)
        assertTrue(nativeRuns.all { it.runId in sandboxBody })
        val liveActivity = soren.handleApi(principal, context.tenantId, false, "GET", "activity", "LIVE", null).second
        assertTrue(liveRunId in liveActivity)
        assertTrue(nativeRuns.all { it.runId !in liveActivity })
        assertEquals(listOf("soren://runs/$liveRunId"), source.history(context, CompanyDataMode.LIVE, "soren").map { it.eventId })
        // The fixture's ordinary tenant shares none of the HQ runs, so its history is empty and
        // its run count is exactly zero; the -1 default makes a null count fail.
        assertTrue(source.history(f.context, CompanyDataMode.SANDBOX, "soren").isEmpty())
        assertTrue((source.usage(f.context, CompanyDataMode.SANDBOX, from, Clock.System.now() + 1.hours).single { it.executiveId == "soren" }.runs ?: -1) == 0)
    }

    @Test
    fun `merged SOREN history orders fractional timestamps by instant across native and legacy scopes`() {
        val context = f.context("colter-hq", HumanRole.OWNER)
        val tenant = "tnt-276ae49a56a663f4"
        // The native run is recorded under the native tenant and the legacy run under the
        // context's own tenant.
        val dto = soren.consult(
            SorenSecurityPrincipal(context.human.userId, tenant),
            tenant,
            SorenConsultRequest("Native history", "SANDBOX"),
        )
        val legacy = soren.consult(
            SorenSecurityPrincipal(context.human.userId, context.tenantId),
            context.tenantId,
            SorenConsultRequest("Legacy history", "SANDBOX"),
        )
        // One millisecond apart across a whole-second boundary; ordering by string would invert them.
        val older = "2026-11-04T00:00:00Z"
        val newer = "2026-11-04T00:00:00.001Z"
        // The native run gets the older instant and the legacy run the newer one.
        listOf(
            Triple(dto, tenant, older),
            Triple(legacy, context.tenantId, newer),
        ).forEach { (run, owner, at) ->
            val recorded = soren.listRuns(SorenSecurityPrincipal(context.human.userId, owner), owner, "SANDBOX")
                .single { it.runId == run.runId }
            f.db.withConnection { connection ->
                connection.prepareStatement(
                    "UPDATE soren_executive_run SET created_at=?,updated_at=?,payload_json=REPLACE(payload_json,?,?) WHERE run_id=? AND tenant_id=?",
                ).use {
                    it.setString(1, at); it.setString(2, at); it.setString(3, recorded.createdAt); it.setString(4, at); it.setString(5, run.runId); it.setString(6, owner)
                    // Exactly one row must match run_id plus tenant_id, which confirms the update
                    // hit the intended scope.
                    assertEquals(1, it.executeUpdate())
                }
            }
        }

        // History is newest first across both scopes, so the legacy run comes before the native
        // run.
        val list = listOf("soren://runs/${legacy.runId}", "soren://runs/${dto.runId}")
        assertEquals(list, source.history(context, CompanyDataMode.SANDBOX, "soren").map { it.eventId })
    }

    @Test
    fun `native HQ SOREN handoffs and exact finding conflicts preserve both scoped source namespaces`() {
        val context = f.context("colter-hq", HumanRole.OWNER)
        val nativeTenant = "tnt-276ae49a56a663f4"
        // The handoff is created in the native tenant but is queried below through the colter-hq
        // context.
        val handoff = soren.createHandoff(
            principal = SorenSecurityPrincipal(context.human.userId, nativeTenant),
            sourceTenantId = nativeTenant,
            targetExecutiveId = "axiom",
            handoffType = "TECHNICAL_REMEDIATION",
            title = "Sandbox evidence review",
            summary = "Recorded native review context",
            requestDetail = "Review bounded test evidence",
            dataClassification = "SANDBOX",
            evidenceRefs = listOf("test-evidence:native-soren"),
        )
        val rows = source.handoffs(context, CompanyDataMode.SANDBOX)
        val projected = rows.single().payload as CompanyOperatingPayload.Handoff
        assertEquals("soren:${handoff.handoffId}", projected.handoffId)
        assertEquals("Recorded native review context", projected.reason)
        // Rows are reported under the context's tenant id, not under the native tenant's id.
        assertTrue(rows.all { it.tenantId == context.tenantId && it.dataMode == CompanyDataMode.SANDBOX })
        assertTrue(source.handoffs(context, CompanyDataMode.LIVE).isEmpty())
        assertTrue(source.handoffs(f.context, CompanyDataMode.SANDBOX).isEmpty())

        // The finding is stored in the native tenant and the handoff in colter-hq's own tenant.
        // For HQ, the conflict join must accept this pair across the two namespaces.
        insertNativeRecord("soren_security_finding", "native-hq-linked-finding", "RETEST_FAILED", nativeTenant)
        insertNativeRecord("axiom_executive_handoff", "ax-soren-intake-native-hq-linked-finding", "RESOLVED", context.tenantId)
        val events = source.events(context, CompanyDataMode.SANDBOX)
        // RESOLVED on the handoff against RETEST_FAILED on the finding gives one unresolved
        // conflict with an axiom position and a soren position.
        val conflict = events.single { it.payload is CompanyOperatingPayload.Conflict }.payload as CompanyOperatingPayload.Conflict
        assertEquals(setOf("axiom", "soren"), conflict.positions.keys)
        assertNull(conflict.resolution)
        assertTrue(events.all { it.tenantId == context.tenantId })
        assertTrue(source.events(context, CompanyDataMode.LIVE).isEmpty())
        assertTrue(source.events(f.context, CompanyDataMode.SANDBOX).isEmpty())

        // Moving the finding to the fixture tenant takes it out of both HQ scopes, so the pair no
        // longer joins and the conflict disappears.
        f.db.withConnection { connection ->
            connection.prepareStatement("UPDATE soren_security_finding SET tenant_id=? WHERE finding_id=?").use {
                it.setString(1, f.context.tenantId)
                it.setString(2, "native-hq-linked-finding")
                it.executeUpdate()
            }
        }
        assertTrue(source.events(context, CompanyDataMode.SANDBOX).none { it.payload is CompanyOperatingPayload.Conflict })
    }

    @Test
    fun `live CALDER finance consultation synthesises verified corporate snapshot while preserving governance and mode isolation`() {
        // Two accounts: 168127 + 68750 = 236877 minor units, rendered as NZ$2,368.77, and the GST
        // and TAX account alone is NZ$687.50.
        val fccJson = """{
  "revolutConnectionState": "CONNECTED",
  "actualCashByAccount": [
    {"providerAccountId": "rev-main", "accountName": "Main", "currency": "NZD", "availableBalanceMinor": 168127, "currentBalanceMinor": 168127},
    {"providerAccountId": "rev-gst", "accountName": "GST and TAX", "currency": "NZD", "availableBalanceMinor": 68750, "currentBalanceMinor": 68750}
  ],
  "totalReconciledCashByCurrency": [{"currency": "NZD", "amountMinor": 236877}],
  "monthlyRecognisedRevenue": [{"currency": "NZD", "invoicedGrossMinor": 287500, "invoicedExTaxMinor": 250000, "recognisedRevenueExTaxMinor": 0, "taxMinor": 37500}],
  "pendingAndOutstandingReceivables": [],
  "financialExceptions": []
}"""
        // A single paid invoice at 287500 minor units (NZ$2,875.00), made up of 250000 ex-tax plus
        // 37500 tax.
        val invoicesJson = """{
  "total": 1,
  "offset": 0,
  "limit": 25,
  "generatedAtMillis": 1763251200000,
  "totalsByCurrency": [
    {
      "currency": "NZD",
      "invoiceCount": 1,
      "invoicedGrossMinor": 287500,
      "recordedAppliedPaymentsMinor": 287500,
      "invoiceBalanceMinor": 0
    }
  ],
  "entries": [
    {
      "invoiceId": "inv-acme-001",
      "invoiceReference": "INV-2026-0001",
      "orderId": "ord-acme-001",
      "customerKind": "COMPANY",
      "customerId": "org-acme",
      "customerName": "Acme Group",
      "environment": "PRODUCTION",
      "issuedAtMillis": 1762300800000,
      "currency": "NZD",
      "invoicedGrossMinor": 287500,
      "recordedAppliedPaymentsMinor": 287500,
      "invoiceBalanceMinor": 0,
      "status": "PAID"
    }
  ]
}"""
        // Operating cost snapshot that supplies the 7.34 per day run rate, which the briefing must
        // render as NZ$7.34/day.
        val opsCost = HqOperationsCostDto(
            billingConnected = true,
            mtdSpendMinor = 0L,
            forecastSpendMinor = 0L,
            biExported = true,
            realtimeEnabled = true,
            activeAlerts = 0,
            topModules = emptyList(),
            capturedAt = Clock.System.now(),
            contributionCurrency = "NZD",
            billingState = "CONNECTED",
            contributionCurrencyV2 = "NZD",
            mtdSpendNzd = 645.89,
            runRateSpendNzdPerDay = 7.34,
            forecastSpendNzd = 365.91,
            netContributionNzd = 638.55,
            netCashPositionNzd = 7.34,
            cashRunwayDaysAtCurrentBurn = 220.2,
        )
        // Same wiring as the shared source, plus a CALDER briefing supplier that builds the
        // corporate finance briefing from the fixed inputs for LIVE and returns null for any other
        // mode.
        val liveSource = RuntimeCompanyExecutiveSource(
            db = f.db,
            rhys = { RhysRevenueExecutiveService(f.db) },
            juno = { JunoRelationshipExecutiveService(f.db) },
            orion = { OrionIntelligenceExecutiveService(f.db) },
            soren = { soren },
            axiom = { axiom },
            liveIntegrations = { error("Growth LIVE data not queried in CALDER test") },
            calderBriefingSource = { context, mode, _ ->
                if (mode == CompanyDataMode.LIVE) {
                    RuntimeCompanyExecutiveSource.buildCalderCorporateFinanceBriefing(
                        context, mode, opsCost, fccJson, invoicesJson,
                    )
                } else null
            },
        )
        // The operating system service is wired to liveSource, so the chat path below goes through
        // the same CALDER supplier.
        val os = CompanyOperatingSystemService(
            CompanyOperatingRepository(f.db), CompanyCoordinationRepository(f.db), f.executives, liveSource,
        )

        val context = f.context
        val liveConsult = liveSource.consult(
            context,
            CompanyDataMode.LIVE,
            "calder",
            "@CALDER How are Larkmoor's finances looking, and what should I focus on?",
        )
        // SOURCE_SNAPSHOT marks the answer as built from the supplied snapshot.
        assertEquals(CompanyContributionKind.SOURCE_SNAPSHOT, liveConsult.contributionKind)
        assertTrue(liveConsult.facts.any {
            "NZ$2,368.77" in it && "Main" in it
        })
        assertTrue(liveConsult.facts.any {
            "Acme Group" in it && "NZ$2,875.00" in it
        })
        // The revenue fact uses invoicedExTaxMinor 250000 and taxMinor 37500 to give NZ$2,500.00
        // ex-GST plus NZ$375.00 GST. recognisedRevenueExTaxMinor 0 is shown separately as NZ$0.00
        // recognised revenue.
        assertTrue(liveConsult.facts.any {
            "NZ$2,500.00 ex-GST plus NZ$375.00 GST; NZ$0.00 recognised revenue" in it
        })
        // Makes sure the zero recognised amount is not rendered as the ex-GST figure.
        assertFalse(liveConsult.facts.any { "NZ$0.00 ex-GST" in it })
        assertTrue(liveConsult.facts.any {
            "NZ$7.34/day" in it && "NZ$220.20" in it
        })
        // The GST and TAX balance of NZ$687.50 must appear in an assessment that names that
        // account.
        assertTrue(liveConsult.assessments.any {
            "NZ$687.50" in it && "GST and TAX" in it
        })
        // The briefing must give at least three recommendations and at least one risk that
        // mentions constrained.
        assertTrue(liveConsult.recommendations.size >= 3)
        assertTrue(liveConsult.risks.any { "constrained" in it })
        // No em dash in the rendered facts
        assertFalse(liveConsult.facts.joinToString("\n").contains("\u2014"))

        // The supplier returns null outside LIVE, so a SANDBOX CALDER consultation reports
        // UNAVAILABLE.
        val sandboxConsult = liveSource.consult(
            context, CompanyDataMode.SANDBOX, "calder", "Check sandbox finance",
        )
        assertEquals(
            CompanyContributionKind.UNAVAILABLE,
            sandboxConsult.contributionKind,
        )

        // The chat orchestration path must surface the same LIVE finance snapshot.
        val conv = os.createConversation(context, CompanyDataMode.LIVE, "req-conv-1", "CFO check-in", null)
        // The @CALDER mention routes the chat turn to calder. The answer must carry calder's input
        // as SOURCE_SNAPSHOT, and the merged facts must include the cash total.
        val turn = os.sendChat(
            context,
            CompanyDataMode.LIVE,
            conv.conversationId,
            "req-turn-1",
            "@CALDER How are Larkmoor's finances looking, and what should I focus on?",
        )
        val answer = assertNotNull(turn.answer)
        val calderReply = answer.executiveInputs.first { it.executiveId == "calder" }
        assertEquals(CompanyContributionKind.SOURCE_SNAPSHOT, calderReply.contributionKind)
        assertTrue(answer.facts.any { "NZ$2,368.77" in it })
        assertFalse(answer.facts.joinToString("\n").contains("\u2014"))
    }

    @Test
    fun `hosted HqReadService excludes development fixtures from integrations and reconciles authority state`() {
        // Approval, kill switch, audit and denial-of-wallet services are built over the fixture
        // database; denial of wallet gets an empty map and a default config.
        val broadcaster = RealtimeBroadcaster()
        val approvalService = ApprovalService(ApprovalRequestRepository(f.db), broadcaster)
        val killSwitchRegistry = KillSwitchRegistry(KillSwitchRepository(f.db))
        val audit = SecurityAuditService(f.db)
        val denialOfWallet = DenialOfWalletService(
            emptyMap(),
            DenialOfWalletService.DoWConfig(),
        )
        val keychain = DefaultKeychainStore()
        // Both dev reference auth adapters and the dev reference connector are registered, so the
        // demo-crm connector exists and can be filtered.
        val authRegistry = ConnectorAuthRegistry().apply {
            register(DevReferenceAuthAdapter())
            register(DevReferenceApiKeyAuthAdapter())
        }
        val connectorRegistry = ConnectorRegistry().apply { register(DevReferenceConnector()) } // demo-crm registered
        // Connection service wired with the local dev secret store and control plane client, both
        // backed by the same keychain.
        val conn = ConnectionService(
            ConnectionRepository(f.db),
            keychain,
            LocalDevCloudSecretStore(keychain),
            LocalDevControlPlaneClient(),
            authRegistry,
            ProviderAuthService(OAuthAttemptRepository(f.db), keychain, authRegistry),
        )
        // Temporary vault directory for LocalObsidianGateway, deleted in the finally block whether
        // or not the assertions pass.
        val vaultDir = Files.createTempDirectory("hq-read-test-vault").toFile()
        try {
            val obsidian = LocalObsidianGateway(vaultDir)
            val executiveService = ExecutiveService(obsidian, f.executives)
            // Bootstraps the canonical executive runtime into the vault and the registry before
            // the knowledge governance service and the manifest registry are built on top of them.
            CanonicalExecutiveRuntimeBootstrapper(obsidian, executiveService, f.executives).bootstrap()
            val knowledgeGovernance =
                KnowledgeGovernanceService(obsidian, f.executives, KnowledgeBrainRepository(f.db))
            // Manifests, charters and authority policies are each keyed by executive id, taken
            // from the same canonical definitions list.
            val manifests = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.manifest.id to it.manifest }
            val charters = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.charter.executiveId to it.charter }
            val authorityPolicies =
                CanonicalExecutiveRuntimeRegistry.definitions.associate { it.authorityPolicy.executiveId to it.authorityPolicy }
            val manifestRegistry = DefaultExecutiveManifestRegistry(
                executiveManifests = manifests,
                executiveCharters = charters,
                executivePolicies = authorityPolicies,
                roster = CanonicalExecutiveCatalogue.roster,
            )
            // hostedInstance = true  must never leak local/dev-only fixture connectors to HQ UI
            val hqRead = HqReadService(
                db = f.db,
                approvalService = approvalService,
                killSwitchRegistry = killSwitchRegistry,
                audit = audit,
                denialOfWallet = denialOfWallet,
                connectionService = conn,
                connectorRegistry = connectorRegistry,
                knowledgeGovernance = knowledgeGovernance,
                manifestRegistry = manifestRegistry,
                executiveOperatingModes = ExecutiveOperatingModeRepository(f.db),
                hostedInstance = true,
            )
            // With hostedInstance set to true, the demo-crm dev fixture must be absent from the
            // available connectors.
            val hostedIntegrations: HqIntegrationsDto = hqRead.integrations("colter-hq")
            assertTrue(
                hostedIntegrations.availableConnectors.none { it.moduleKey == "demo-crm" },
            )

            // Local installs still expose the fixtures
            val localHqRead = HqReadService(
                db = f.db,
                approvalService = approvalService,
                killSwitchRegistry = killSwitchRegistry,
                audit = audit,
                denialOfWallet = denialOfWallet,
                connectionService = conn,
                connectorRegistry = connectorRegistry,
                knowledgeGovernance = knowledgeGovernance,
                manifestRegistry = manifestRegistry,
                executiveOperatingModes = ExecutiveOperatingModeRepository(f.db),
                hostedInstance = false,
            )
            // The dependencies match the hosted instance and only hostedInstance differs, so that
            // flag alone decides whether demo-crm is listed.
            assertTrue(
                localHqRead.integrations("colter-hq").availableConnectors.any { it.moduleKey == "demo-crm" },
            )
            // Authority state must be present for hosted HQ control
            val control: HqControlDto = hqRead.control("colter-hq")
            val dto: HqAuthorityStateDto = assertNotNull(control.authorityState)
        } finally {
            // Removes the temporary vault even when an assertion fails.
            vaultDir.deleteRecursively()
        }
    }
}
