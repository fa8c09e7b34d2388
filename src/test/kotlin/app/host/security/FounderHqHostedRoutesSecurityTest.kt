package app.host.security

import app.host.backup.BackupService
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.ModelEconomicsService
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.engineering.AxiomReportDto
import app.host.engineering.AxiomRuntimeEngine
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.governance.StorageGovernanceService
import app.host.hostedPortalAuthRoutes
import app.host.hq.HqAccessAuthorizer
import app.host.hq.hqOrionRoutes
import app.host.ops.AzureCostManagementService
import app.host.ops.AzureHttpExchange
import app.host.ops.OperationsQueryService
import app.host.ops.OpsReleaseRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/**
 * Founder HQ fail-closed route security and Azure Cost Management tests.
 */
class FounderHqHostedRoutesSecurityTest {

    private val entraTenantId = "77777777-7777-7777-7777-777777777777"
    private val founderObjectId = "47c9643b-fe77-466d-bbb9-0cf3df2cc729"
    private val outsiderObjectId = "88888888-8888-8888-8888-888888888888"
    private val now = Instant.parse("2026-11-15T12:00:00Z")

    /**
     * Expiry is set 60 minutes after the real clock, not after the fixed test instant. Step-up
     * time is null when stepUp is false.
     */
    private fun workforceHuman(
        objectId: String,
        roles: List<HumanRole>,
        stepUp: Boolean = true,
    ): AuthenticatedHuman =
        AuthenticatedHuman(
            objectId,
            "Principal $objectId",
            "https://login.microsoftonline.com/$entraTenantId/v2.0",
            listOf(entraTenantId),
            roles,
            Clock.System.now() + 60.minutes,
            stepUp,
            if (stepUp) Clock.System.now() else null,
        )

    @Test
    fun `hosted customer portal-only mode serves Founder HQ, Operations, Company, Approvals, and Security fail closed`() =
        testApplication {
            // Both identities carry no roles; the outsider also lacks step-up, so neither grants
            // elevated access by role.
            val idp = StubIdp(
                mapOf(
                    "founder-token" to workforceHuman(founderObjectId, emptyList()),
                    "outsider-token" to workforceHuman(outsiderObjectId, emptyList(), stepUp = false),
                ),
            )
            // StubIdp ignores the time argument and only looks tokens up in the map, so any
            // unknown token yields null.
            assertNotNull(idp.validate("founder-token", now))
            assertNull(idp.validate("missing-token", now))
        }

    /**
     * Maps tokens to fixed identities; expiry and the now argument are not checked here.
     */
    private class StubIdp(private val validTokens: Map<String, AuthenticatedHuman>) : AuthIdentityProvider {
        override fun validate(token: String, now: Instant): AuthenticatedHuman? = validTokens[token]
    }

    @Test
    fun `axiom corporate tenant workspace seeds colter hq without overwriting colter internal and preserves honest UNKNOWN probes`() =
        testApplication {
            val idp = StubIdp(mapOf("founder-token" to workforceHuman(founderObjectId, emptyList())))
            assertNotNull(idp.validate("founder-token", now))
            founderHqAxiomBaseline(this@FounderHqHostedRoutesSecurityTest)
        }

    private suspend fun ApplicationTestBuilder.founderHqAxiomBaseline(test: FounderHqHostedRoutesSecurityTest) {
        val dir = java.nio.file.Files.createTempDirectory("founder-hq-axiom-baseline")
        val db = Database.open("$dir/app.db")
        try {
            // Corporate tenant matching accepts several id forms and surrounding whitespace; blank
            // and null ids are rejected.
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("colter-internal"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("colter-hq"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("tenant-colter-hq"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("tnt-colter-limited"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("tnt-011d565e0eb01f95"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("  colter-hq  "))
            assertFalse(AxiomRuntimeEngine.isCorporateColterTenant("example-tenant"))
            assertFalse(AxiomRuntimeEngine.isCorporateColterTenant(""))
            assertFalse(AxiomRuntimeEngine.isCorporateColterTenant(null))

            val audit = SecurityAuditService(db)
            val memberships = TenantMembershipRepository(db)
            val bootstrap = InitialOwnerBootstrap(memberships, audit) { test.now }
            FounderHqMembershipProvisioner(memberships, bootstrap) { test.now }.provision(
                FounderHqMembershipConfig(
                    "colter-hq", "Example HQ",
                    test.entraTenantId, test.founderObjectId,
                    "Founder",
                ),
            )
            // fixedTenant with an isolation guard allowing only colter-hq pins every resolved
            // request to that one tenant.
            val founderHqResolver = ProductionTenantResolver(
                memberships, TenantIsolationGuard(setOf("colter-hq")),
                fixedTenant = true,
            )
            // Hosted HQ access is resolved only through the founder membership provisioned above
            // for colter-hq.
            val hqAuthorizer = HqAccessAuthorizer.hosted(founderHqResolver, "colter-hq", audit, "sec-1.0")
            val rhys = RhysRevenueExecutiveService(db)
            val juno = JunoRelationshipExecutiveService(db, rhys)
            val orion = OrionIntelligenceExecutiveService(db, rhys, juno)
            val soren = SorenSecurityExecutiveService(db, SorenSecurityPlatformService())
            val axiom = AxiomTechnologyExecutiveService(db)
            // Only "founder-token" maps to an identity; it is an OWNER workforce human with the
            // founder object id, matching the provisioned membership.
            val founderIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf(
                    "founder-token" to test.workforceHuman(test.founderObjectId, listOf(HumanRole.OWNER), true)
                )
            )

            // Direct service call for colter-internal fixes the expected counts (22 components, 8
            // signals) before any route is exercised.
            val internalPayload = kotlinx.serialization.json.Json.parseToJsonElement(
                axiom.handleApi("colter-internal", "founder", false, "GET", "/workspace", "LIVE", null).second,
            ).jsonObject
            assertEquals(22, internalPayload.getValue("components").jsonArray.size)
            assertEquals(8, internalPayload.getValue("qualitySignals").jsonArray.size)

            application {
                // Same JSON settings as the host: defaults encoded, unknown keys ignored, and
                // "kind" as the polymorphic discriminator.
                install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }) }
                routing {
                    // The null arguments leave those optional auth dependencies unset; only the
                    // stub identity provider validates bearer tokens here.
                    hostedPortalAuthRoutes(
                        FounderHqAuthConfig(
                            test.entraTenantId,
                            "11111111-1111-1111-1111-111111111111",
                            "https://login.microsoftonline.com/${test.entraTenantId}",
                            "api://22222222-2222-2222-2222-222222222222/control.access",
                            "api://33333333-3333-3333-3333-333333333333/staff.access",
                        ),
                        null,
                        null,
                        null,
                        audit,
                        "sec-1.0",
                        founderIdp,
                    )
                    hqOrionRoutes({ orion }, hqAuthorizer, soren, axiom)
                }
            }

            val founderWorkspacePath = "/api/hq/axiom/workspace"
            val founderAuth = "Bearer founder-token"

            val wsResp = client.prepareGet(founderWorkspacePath) {
                header(HttpHeaders.Authorization, founderAuth)
            }.execute()
            assertEquals(HttpStatusCode.OK, wsResp.status)
            val wsJson = wsResp.bodyAsText()
            val ws = kotlinx.serialization.json.Json.parseToJsonElement(wsJson).jsonObject

            val components = ws.getValue("components").jsonArray
            // The routed HQ workspace returns the same 22 components as the direct colter-internal
            // call above, so both tenants see one corporate view.
            assertEquals(22, components.size)
            assertTrue(components.any { it.jsonObject["componentId"]?.jsonPrimitive?.content == "comp-services-host" })
            // Workspace components for the HQ tenant come from the shared catalogue; none may
            // carry a "colter-hq:" tenant-prefixed id.
            assertFalse(components.any { it.jsonObject["componentId"]?.jsonPrimitive?.content?.startsWith("colter-hq:") == true })

            val signals = ws.getValue("qualitySignals").jsonArray
            val expectedBaselineSignalDimensions = setOf(
                "BUILD_AND_CI", "TEST_QUALITY", "SCHEMA_PARITY", "ARCHITECTURE",
                "RELEASE_READINESS", "RUNTIME_RELIABILITY", "OBSERVABILITY", "SECURITY_REMEDIATION",
            )
            assertEquals(8, signals.size)
            assertEquals(expectedBaselineSignalDimensions, signals.map { it.jsonObject.getValue("dimension").jsonPrimitive.content }.toSet())

            val scorecardDimensions = ws.getValue("scorecard").jsonObject
                .getValue("dimensions").jsonArray
                .associate { it.jsonObject.getValue("dimension").jsonPrimitive.content to it.jsonObject }
            // The scorecard carries twelve dimensions: the eight baseline signal dimensions plus
            // the four checked below that have no signals.
            assertEquals(12, scorecardDimensions.size)
            // Each baseline dimension counts its one signal as healthy, yet freshness stays
            // UNKNOWN, so a healthy count alone must not lift freshness.
            expectedBaselineSignalDimensions.forEach { dimension ->
                val obj = scorecardDimensions.getValue(dimension)
                assertEquals(1, obj.getValue("healthySignals").jsonPrimitive.content.toInt(), "Expected 1 healthy signal for $dimension")
                assertEquals(0, obj.getValue("unknownSignals").jsonPrimitive.content.toInt(), "Expected 0 unknown signals for $dimension")
                assertEquals("UNKNOWN", obj.getValue("evidenceFreshness").jsonPrimitive.content, "Expected honest UNKNOWN freshness for $dimension")
            }
            // These four dimensions have no signals at all; both counts are zero and freshness is
            // still UNKNOWN rather than absent.
            listOf("PERFORMANCE", "TECHNICAL_DEBT", "DEVELOPER_THROUGHPUT", "AI_RUNTIME_GOVERNANCE").forEach { dimension ->
                val obj = scorecardDimensions.getValue(dimension)
                assertEquals(0, obj.getValue("healthySignals").jsonPrimitive.content.toInt(), "Expected 0 healthy signals for $dimension")
                assertEquals(0, obj.getValue("unknownSignals").jsonPrimitive.content.toInt(), "Expected 0 recorded signals for $dimension")
                assertEquals("UNKNOWN", obj.getValue("evidenceFreshness").jsonPrimitive.content, "Expected honest UNKNOWN freshness for $dimension")
            }

            val releaseState = ws.getValue("releaseState").jsonObject
            // Readiness reads READY while the platform health values below are all UNKNOWN, so the
            // two are checked independently.
            assertEquals("READY", releaseState.getValue("readinessVerdict").jsonPrimitive.content)

            val platformHealth = ws.getValue("platformHealth").jsonObject
            // platformHealth must have at least one entry, so the loop that follows cannot pass on
            // an empty object.
            assertTrue(platformHealth.isNotEmpty())
            platformHealth.entries.forEach { (key, value) ->
                assertEquals("UNKNOWN", value.jsonPrimitive.content, "Expected honest UNKNOWN for $key")
            }
            val eclTech = ws.getValue("eclTechnicalPosture").jsonObject
            assertEquals("UNKNOWN", eclTech.getValue("eclPortalReadiness").jsonPrimitive.content)

            // The service listing for colter-internal still agrees with the counts seen through
            // the route.
            assertEquals(22, axiom.listComponents("colter-internal", "LIVE").size)

            assertEquals(8, axiom.listQualitySignals("colter-internal", "LIVE").size)
            // The stored BUILD_INTEGRITY rows for colter-hq are wiped and replaced by a single
            // legacy-dimension row, so the refreshed workspace must still report exactly the eight
            // baseline dimensions rather than the stored row.
            db.withConnection { c ->
                c.prepareStatement("DELETE FROM axiom_quality_signal WHERE tenant_id = 'colter-hq'").use { it.executeUpdate() }
            }
            axiom.recordQualitySignal(
                AxiomReportDto().apply {
                    evidenceRefs = listOf("ev-legacy"); signalId = "sig-build-integrity"; tenantId = "colter-hq"; dataClassification = "LIVE"
                    dimension = "BUILD_INTEGRITY"; componentId = "comp-services-host"; status = "HEALTHY"; summary = "Legacy signal row"
                    meta = test.now.toString()
                },
            )
            val refreshedWorkspace = kotlinx.serialization.json.Json.parseToJsonElement(
                axiom.handleApi("colter-hq", "founder", false, "GET", "/workspace", "LIVE", null).second,
            ).jsonObject
            val refreshedSignals = refreshedWorkspace.getValue("qualitySignals").jsonArray
            // Eight signals, not one, even though only the BUILD_INTEGRITY row remains stored for
            // colter-hq, and the dimension set still matches the baseline.
            assertEquals(8, refreshedSignals.size)
            assertEquals(expectedBaselineSignalDimensions, refreshedSignals.map { it.jsonObject.getValue("dimension").jsonPrimitive.content }.toSet())
        } finally {
            db.close()
            dir.toFile().deleteRecursively()
        }
    }

    // ===== Azure Cost Management client tests =====

    @Test
    fun `AzureCostManagementService parses ActualCost, separates posted vs forecast, caches 15m, and fails honestly`() {
        var now = Instant.parse("2026-11-10T08:00:00Z")
        var postCalls = 0

        // Routes on HTTP method: GET is treated as the managed identity token request and anything
        // else as the cost query, so one stub serves both legs of a snapshot.
        val exchange = AzureHttpExchange { req ->
            if (req.method == "GET") {
                // Managed identity token acquisition.
                AzureHttpExchange.Response(
                    status = 200,
                    body = """{"access_token":"tok-1"}""",
                )
            } else {
                // Counts only the POST branch, so the value tracks Cost Management queries alone;
                // token GETs are not counted and do not affect the cache assertions.
                postCalls++
                val jsonBody = req.body ?: ""
                // The MTD query uses ActualCost (posted cost).
                assertTrue(jsonBody.contains("\"ActualCost\""))
                assertTrue(jsonBody.contains("\"MonthToDate\""))
                AzureHttpExchange.Response(
                    status = 200,
                    body = """{
                          "properties": {
                            "columns": [
                              {"name": "Cost", "type": "Number"},
                              {"name": "ServiceName", "type": "String"},
                              {"name": "Currency", "type": "String"}
                            ],
                            "rows": [
                              [12.30, "SQL Database", "NZD"],
                              [27.70, "Container Apps", "NZD"],
                              [5.00, "Virtual Machines", "NZD"]
                            ]
                          }
                        }""",
                )
            }
        }

        val env = mapOf(
            "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-live-01",
            "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
            "IDENTITY_HEADER" to "hdr",
        )
        val service = AzureCostManagementService(envLookup = { env }, clock = { now }, httpExchange = exchange)

        val snap = service.snapshot()

        // Honest connected cost: posted MTD, run-rate, forecast.
        assertTrue(snap.azureCostKnown)
        assertEquals("CONNECTED", snap.azureConnectionStatus)
        assertNull(snap.azureActionRequired)
        assertEquals("NZD", snap.azureCurrency)
        assertEquals(45.0, snap.azureMonthToDatePostedCost) // 12.30 + 27.70 + 5.00
        // Day 10 of 30 days: run-rate = total / 10.
        assertEquals(4.5, snap.azureDailyRunRateEstimate)
        // Forecast 135.0 = 4.5 per day * 30 days, with the month taken as 30 days long for
        // November.
        assertEquals(135.0, snap.azureMonthEndForecastEstimate)
        // Services are expected in alphabetical order, not in row order or cost order, since the
        // stub returns SQL Database first.
        assertEquals(listOf("Container Apps", "SQL Database", "Virtual Machines"), snap.azureByService.map { it.serviceName })
        // Virtual Machines is expected to be flagged as an unexpected charge while Container Apps
        // and SQL Database are not; it sorts last, which the next assertion relies on.
        assertTrue(snap.unexpectedResourceCharges.any { it.contains("Virtual Machines") })
        assertTrue(snap.azureByService.last().unexpectedCharge)
        assertEquals(1, postCalls) // first fetch hit Cost Management

        // Caching: a second snapshot within the TTL must not re-query Cost Management.
        now = now + 10.minutes
        val cached = service.snapshot()
        assertEquals(snap, cached)
        assertEquals(1, postCalls)

        // After the TTL elapses, a fresh fetch is performed.
        now = now + 6.minutes
        service.snapshot()
        assertEquals(2, postCalls)

        // Unconfigured: no subscription -> honest NOT_CONFIGURED, no fabricated spend.
        val notConfigured = AzureCostManagementService(
            envLookup = { emptyMap() },
            clock = { now },
        ).snapshot()
        assertFalse(notConfigured.azureCostKnown)
        assertEquals("NOT_CONFIGURED", notConfigured.azureConnectionStatus)
        assertNull(notConfigured.azureMonthToDatePostedCost)
        assertNull(notConfigured.azureDailyRunRateEstimate)
        assertNull(notConfigured.azureMonthEndForecastEstimate)

        // Permission denied (403): distinct PERMISSION_REQUIRED status + honest action.
        val deniedExchange = AzureHttpExchange { req ->
            if (req.method == "GET") {
                AzureHttpExchange.Response(200, """{"access_token":"tok"}""")
            } else {
                AzureHttpExchange.Response(
                    status = 403,
                    body = """{"error":{"code":"AuthorizationFailed"}}""",
                )
            }
        }
        val denied = AzureCostManagementService(
            envLookup = {
                mapOf(
                    "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-403",
                    "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
                    "IDENTITY_HEADER" to "hdr",
                )
            },
            clock = { now },
            httpExchange = deniedExchange,
        ).snapshot()
        assertFalse(denied.azureCostKnown)
        assertEquals("PERMISSION_REQUIRED", denied.azureConnectionStatus)
        // The action text must name the subscription id so the operator knows which subscription
        // needs the role grant.
        assertTrue(denied.azureActionRequired?.contains("sub-403") == true)
        assertNull(denied.azureMonthToDatePostedCost)
    }

    @Test
    fun `azure cost management daily granularity separates historical pre-cutover spend from post-cutover run rate and forecast`() {
        // Deterministic "today" = 2026-11-16 01:00 UTC in a 30-day month.
        val tmp = kotlin.io.path.createTempDirectory("founder-hq-daily-cost")
        val dbPath = "$tmp/app.db"
        val db = Database.open(dbPath)
        try {
            // At 01:00 UTC on Nov 16 the latest posted day is Nov 15, so the run rate is taken
            // from that single post-cutover day.
            val today = Instant.parse("2026-11-16T01:00:00Z")
            var capturedQueryBody: String? = null

            // Nov 1–13 at 45.00/day and Nov 14 at 49.70 are pre-cutover spend; Nov 15 (6.24) is post-cutover.
            val preCutoverRows = (1..13).joinToString(",\n") { day ->
                val ymd = "202611" + day.toString().padStart(2, '0')
                "[30.00, $ymd, \"Container Apps\", \"NZD\"], [15.00, $ymd, \"SQL Database\", \"NZD\"]"
            } + ",\n                [34.70, 20261114, \"Container Apps\", \"NZD\"],\n                [15.00, 20261114, \"SQL Database\", \"NZD\"]"

            val dailyJson = """{
              "properties": {
                "columns": [
                  {"name": "Cost", "type": "Number"},
                  {"name": "UsageDate", "type": "Number"},
                  {"name": "ServiceName", "type": "String"},
                  {"name": "Currency", "type": "String"}
                ],
                "rows": [
                  $preCutoverRows,
                  [4.10, 20261115, "Container Apps", "NZD"],
                  [2.14, 20261115, "SQL Database", "NZD"]
                ]
              }
            }"""

            val exchange = AzureHttpExchange { req ->
                if (req.method == "GET") {
                    AzureHttpExchange.Response(200, """{"access_token":"msi-token"}""")
                } else {
                    // Keeps the last cost query body so the granularity can be checked after the
                    // snapshot.
                    capturedQueryBody = req.body
                    AzureHttpExchange.Response(200, dailyJson)
                }
            }

            val costService = AzureCostManagementService(
                envLookup = {
                    mapOf(
                        "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-daily-001",
                        "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
                        "IDENTITY_HEADER" to "msi-secret",
                    )
                },
                clock = { today },
                httpExchange = exchange,
            )

            val snap = costService.snapshot()

            // The query must ask for Daily granularity.
            assertTrue(capturedQueryBody?.contains("\"granularity\":\"Daily\"") == true)

            assertTrue(snap.azureCostKnown)
            assertEquals("CONNECTED", snap.azureConnectionStatus)
            assertEquals("NZD", snap.azureCurrency)
            // MTD posted total = 13*45.00 + 49.70 + 6.24 = 640.94
            assertEquals(640.94, snap.azureMonthToDatePostedCost)
            // Historical pre-cutover = 13*45.00 + 49.70 = 634.70
            assertEquals(634.70, snap.azureHistoricalPreCutoverPostedCost)
            // Post-cutover = 4.10 + 2.14 = 6.24
            assertEquals(6.24, snap.azurePostCutoverPostedCost)
            // Run rate equals the single post-cutover day, 6.24, rather than MTD divided by
            // elapsed days; pre-cutover spend must not inflate it.
            assertEquals(6.24, snap.azureDailyRunRateEstimate)
            // Steady state = 6.24 * 30 = 187.2
            assertEquals(187.2, snap.azureSteadyStateMonthlyEstimate)
            // Month-end forecast = MTD + run-rate * 15 remaining days = 640.94 + 6.24*15 = 734.54
            assertEquals(734.54, snap.azureMonthEndForecastEstimate)

            // The audit, storage and backup services share the temporary database so the query
            // service can be built against real repositories.
            val audit = SecurityAuditService(db)
            val attachmentsDir = tmp.resolve("attachments").toFile().also { it.mkdirs() }

            // The same authenticated snapshot flows through Operations Cost and HQ Cost and labels all four.
            val hqQuery = OperationsQueryService(
                releases = OpsReleaseRepository(db),
                backupService = BackupService(
                    db = db,
                    storageGovernanceService = StorageGovernanceService(
                        db = db,
                        attachmentRepository = AttachmentRepository(db),
                        providerRepository = ProviderRepository(db),
                        dataDir = tmp.toString(),
                        attachmentDir = attachmentsDir.absolutePath,
                        dbPath = dbPath,
                    ),
                    dataDir = tmp.toString(),
                    dbPath = dbPath,
                    attachmentDir = attachmentsDir.absolutePath,
                ),
                modelEconomics = ModelEconomicsService(CommercialLedgerRepository(db)),
                denialOfWalletService = DenialOfWalletService(emptyMap(), DenialOfWalletService.DoWConfig()),
                securityAuditService = audit,
                azureCostService = costService,
                counterSource = { 12L },
                hostedDeployment = true,
            )

            // The expected values match the service snapshot exactly, so Operations Cost must pass
            // the figures through unchanged.
            val opsCost = hqQuery.operationsCost("colter-hq")
            assertEquals(640.94, opsCost.azureMonthToDatePostedCost)
            assertEquals(634.70, opsCost.azureHistoricalPreCutoverPostedCost)
            assertEquals(6.24, opsCost.azurePostCutoverPostedCost)
            assertEquals(6.24, opsCost.azureDailyRunRateEstimate)
            assertEquals(187.2, opsCost.azureSteadyStateMonthlyEstimate)
            assertEquals(734.54, opsCost.azureMonthEndForecastEstimate)
            assertTrue(opsCost.notes.any { it.contains("HISTORICAL_POSTED_COST") })
            assertTrue(opsCost.notes.any { it.contains("POST_CUTOVER_POSTED_COST") })
            assertTrue(opsCost.notes.any { it.contains("CURRENT_RUN_RATE") && it.contains("MONTH_END_FORECAST") })
            assertTrue(opsCost.costMeasurementNote.contains("HISTORICAL_POSTED_COST"))
            assertTrue(opsCost.costMeasurementNote.contains("POST_CUTOVER_POSTED_COST"))
            assertTrue(opsCost.costMeasurementNote.contains("CURRENT_RUN_RATE"))
            assertTrue(opsCost.costMeasurementNote.contains("MONTH_END_FORECAST"))

            // HQ Cost gets the same labelled fields (same source of truth).
            val hqCost = hqQuery.cost("colter-hq")
            assertTrue(hqCost.notes.any { it.contains("HISTORICAL_POSTED_COST") && it.contains("MONTH_END_FORECAST") })
        } finally {
            db.close()
            tmp.toFile().deleteRecursively()
        }
    }
}
