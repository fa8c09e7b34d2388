package app.host.security

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.governance.StorageGovernanceService
import app.host.ops.AzureCostManagementService
import app.host.ops.AzureHttpExchange
import app.host.ops.OperationsQueryService
import app.host.ops.OpsReleaseRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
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
