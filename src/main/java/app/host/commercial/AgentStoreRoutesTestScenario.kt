package app.host.commercial

import app.host.module.auth.HttpResponseResult
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class AgentStoreRoutesTestScenario(
    private val testCase: AgentStoreRoutesTest,
) : suspend ApplicationTestBuilder.() -> Unit {
    /**
     * Each block below drives the agentStoreRoutes over HTTP and checks that they relay the
     * control-plane data returned by the executor stub. The blocks share one session store and run
     * in order.
     */
    override suspend fun invoke(testApplication: ApplicationTestBuilder): Unit = with(testApplication) {
        val store = InMemoryCredentialStore()
        testCase.run { seedSignedInSession(store, accountId = "acc-org-assigned", workspaceId = "ws-org-1") }
        // The executor stands in for the control plane. It matches on method and URL suffix, and
        // any call it does not match gets a 404 NOT_FOUND naming the URL, so an unexpected
        // upstream call shows up as a failed assertion.
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            when {
                request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                    HttpResponseResult(
                        statusCode = 200,
                        body = testCase.run { flatWorkspaceJson("ws-org-1", "BUSINESS", "Colter Holdings Ltd", "ADMIN") },
                    )
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-org-1/agent-store/products") ->
                    HttpResponseResult(200, testCase.run { sampleControlPlaneCatalogueArrayJson() })
                // This purchase is the only licence the coordinator sees. It grants ASSIGNED_SEATS
                // for the bundle, so tool access depends on both the unlocked tool list and the
                // seat list below.
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-org-1/agent-store/purchases") ->
                    HttpResponseResult(
                        statusCode = 200,
                        body = """
                            [
                              {
                                "purchaseId": "pur-org-bundle-1",
                                "tenantId": "ws-org-1",
                                "customerType": "ORGANISATION",
                                "productId": "colter-bundle-calder-financial-suite",
                                "storeCategory": "BUNDLE",
                                "purchasedProductVersion": "1.4.0",
                                "purchasedBundleVersion": "2026.11.1",
                                "licenceScope": "ASSIGNED_SEATS",
                                "seatQuantity": 5,
                                "verifiedPriceMinor": 12900,
                                "currency": "NZD",
                                "billingFrequency": "MONTHLY",
                                "prerequisitesAccepted": true,
                                "unlockedToolIds": [
                                  "obsidian.read",
                                  "obsidian.write",
                                  "financial.ledger.read",
                                  "calder.forecast.model",
                                  "calder.xero.reconcile",
                                  "calder.cashflow.stress"
                                ],
                                "unlockedAgentProductIds": [
                                  "colter-executive-calder",
                                  "colter-specialist-ledger-reconciler"
                                ],
                                "usageLimitsSnapshot": {
                                  "monthlyTurns": 500,
                                  "monthlyTokenAllowance": 5000000,
                                  "maxMonthlySpendMinor": 50000
                                },
                                "status": "ACTIVE",
                                "purchasedByAccountId": "acc-org-admin",
                                "createdAt": "2026-11-12T00:00:00Z"
                              }
                            ]
                        """.trimIndent(),
                    )
                // Only acc-org-assigned holds an ACTIVE seat here. The later unassigned-employee
                // request relies on its absence from this list to get ASSIGNED_SEAT_REQUIRED.
                request.method == "GET" && request.endpoint.url.endsWith(
                    "/tenants/ws-org-1/agent-store/products/colter-bundle-calder-financial-suite/seats",
                ) -> HttpResponseResult(
                    statusCode = 200,
                    body = """
                        [
                          {
                            "seatAssignmentId": "seat-1",
                            "purchaseId": "pur-org-bundle-1",
                            "tenantId": "ws-org-1",
                            "productId": "colter-bundle-calder-financial-suite",
                            "memberAccountId": "acc-org-assigned",
                            "licenceRole": "AGENT_ASSIGNED_USER",
                            "status": "ACTIVE",
                            "assignedByAccountId": "acc-org-admin",
                            "assignedAt": "2026-11-12T00:00:00Z"
                          }
                        ]
                    """.trimIndent(),
                )
                request.method == "POST" && request.endpoint.url.endsWith(
                    "/tenants/ws-org-1/agent-store/products/colter-bundle-calder-financial-suite/seats",
                ) -> {
                    // These asserts check that the route forwards the client's member and role
                    // unchanged. Because they throw inside the executor, a mismatch fails the test
                    // even if the route maps the failure to some other status.
                    val forwarded = testCase.run { json.parseToJsonElement(requireNotNull(request.body)).jsonObject }
                    assertEquals("acc-org-new-member", forwarded["memberAccountId"]?.jsonPrimitive?.content)
                    assertEquals("AGENT_ASSIGNED_USER", forwarded["licenceRole"]?.jsonPrimitive?.content)
                    HttpResponseResult(
                        statusCode = 201,
                        body = """
                            {
                              "seatAssignmentId": "seat-2",
                              "purchaseId": "pur-org-bundle-1",
                              "tenantId": "ws-org-1",
                              "productId": "colter-bundle-calder-financial-suite",
                              "memberAccountId": "acc-org-new-member",
                              "licenceRole": "AGENT_ASSIGNED_USER",
                              "status": "ACTIVE",
                              "assignedByAccountId": "acc-org-assigned",
                              "assignedAt": "2026-11-12T00:05:00Z"
                            }
                        """.trimIndent(),
                    )
                }
                request.method == "DELETE" && request.endpoint.url.endsWith(
                    "/tenants/ws-org-1/agent-store/products/colter-bundle-calder-financial-suite/seats/acc-org-new-member",
                ) -> HttpResponseResult(
                    statusCode = 200,
                    body = """
                        {
                          "seatAssignmentId": "seat-2",
                          "purchaseId": "pur-org-bundle-1",
                          "tenantId": "ws-org-1",
                          "productId": "colter-bundle-calder-financial-suite",
                          "memberAccountId": "acc-org-new-member",
                          "licenceRole": "AGENT_ASSIGNED_USER",
                          "status": "REVOKED",
                          "assignedByAccountId": "acc-org-assigned",
                          "assignedAt": "2026-11-12T00:05:00Z",
                          "revokedAt": "2026-11-12T00:10:00Z"
                        }
                    """.trimIndent(),
                )
                request.method == "POST" && request.endpoint.url.endsWith(
                    "/tenants/ws-org-1/agent-store/products/colter-bundle-calder-financial-suite/usage-consume",
                ) -> {
                    // The forwarded body must carry the client's figures exactly: 1 turn, 4000
                    // tokens, 120 minor units and the tool id. spendMinor is read as a long, in
                    // line with money fields in minor units.
                    val forwarded = testCase.run { json.parseToJsonElement(requireNotNull(request.body)).jsonObject }
                    assertEquals(1, forwarded["turns"]?.jsonPrimitive?.intOrNull)
                    assertEquals(4000, forwarded["tokens"]?.jsonPrimitive?.intOrNull)
                    assertEquals(120L, forwarded["spendMinor"]?.jsonPrimitive?.longOrNull)
                    assertEquals("calder.xero.reconcile", forwarded["toolId"]?.jsonPrimitive?.content)
                    // The totals stay consistent with the purchase limits. Turns are 500 - 13 =
                    // 487, tokens 5,000,000 - 28,000 = 4,972,000, and spend 50,000 - 1,320 =
                    // 48,680.
                    HttpResponseResult(
                        statusCode = 200,
                        body = """
                            {
                              "usageEntryId": "usage-entry-1",
                              "tenantId": "ws-org-1",
                              "productId": "colter-bundle-calder-financial-suite",
                              "accountId": "acc-org-assigned",
                              "periodKey": "2026-11",
                              "turnsConsumedThisCall": 1,
                              "tokensConsumedThisCall": 4000,
                              "spendMinorConsumedThisCall": 120,
                              "remainingAllowance": {
                                "periodKey": "2026-11",
                                "monthlyTurnsLimit": 500,
                                "monthlyTurnsConsumed": 13,
                                "monthlyTurnsRemaining": 487,
                                "monthlyTokenAllowanceLimit": 5000000,
                                "monthlyTokensConsumed": 28000,
                                "monthlyTokensRemaining": 4972000,
                                "maxMonthlySpendMinorLimit": 50000,
                                "monthlySpendMinorConsumed": 1320,
                                "monthlySpendMinorRemaining": 48680
                              }
                            }
                        """.trimIndent(),
                    )
                }
                else -> HttpResponseResult(
                    statusCode = 404,
                    body = """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""",
                )
            }
        }
        // The coordinator must be built from the same store and executor. Sessions seeded later
        // into this store then change which account the routes act for.
        val coordinator = testCase.run { createCoordinator(store, executor) }

        application {
            install(ContentNegotiation) {
                json(testCase.run { json })
            }
            routing {
                agentStoreRoutes(coordinator)
            }
        }

        // The catalogue is read through the tenant-scoped path. The stubbed workspace lookup
        // reports BUSINESS, which the route must report as ORGANISATION with no private workspace
        // agents.
        val orgCatalogueResp = client.get("/api/tenants/ws-org-1/agent-store/products")
        assertEquals(HttpStatusCode.OK, orgCatalogueResp.status)
        val orgCatalogue = testCase.run {
            json.decodeFromString<AgentStoreCatalogueResponseDto>(orgCatalogueResp.bodyAsText())
        }
        assertEquals(StoreWorkspaceCustomerType.ORGANISATION, orgCatalogue.workspaceType)
        assertTrue(orgCatalogue.privateWorkspaceAgents.isEmpty())

        // The usage route has no tenant in its path. The workspace comes from the signed-in
        // session seeded for ws-org-1, so the upstream call must still land on the ws-org-1 URL.
        val assignedResponse = client.post("/api/agent-store/products/colter-bundle-calder-financial-suite/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {
                  "canonicalAgentId": "calder",
                  "toolId": "calder.xero.reconcile",
                  "turns": 1,
                  "tokens": 4000,
                  "spendMinor": 120,
                  "generalWorkspaceSeatActive": true
                }
                """.trimIndent(),
            )
        }
        assertEquals(HttpStatusCode.OK, assignedResponse.status)
        val allowed = testCase.run {
            json.decodeFromString<AgentStoreUsageConsumeResponseDto>(assignedResponse.bodyAsText())
        }
        assertTrue(allowed.allowed)
        assertEquals("usage-entry-1", allowed.usageEntryId)
        assertEquals("acc-org-assigned", allowed.accountId)
        assertEquals("ws-org-1", allowed.workspaceId)
        // The licence mode here comes from an organisation bundle purchase reached through an
        // assigned seat, not from the general workspace seat flag sent in the request.
        assertEquals("ORGANISATION_BUNDLE_ASSIGNED_SEAT", allowed.licenceMode)
        assertTrue(allowed.unlockedTools.containsAll(listOf("calder.forecast.model", "calder.xero.reconcile", "calder.cashflow.stress")))
        // Used and remaining counts are taken from the remainingAllowance in the upstream
        // response, not from this call's 1 turn and 4000 tokens.
        assertEquals(13, allowed.usedMonthlyTurns)
        assertEquals(487, allowed.remainingMonthlyTurns)
        assertEquals(28_000L, allowed.usedMonthlyTokens)
        assertEquals(4_972_000L, allowed.remainingMonthlyTokens)
        assertNotNull(allowed.remainingAllowance)
        assertEquals(487, allowed.remainingAllowance?.monthlyTurnsRemaining)
        assertFalse(allowed.unlimitedInferenceGranted)

        // This tool id is not in the purchase's unlockedToolIds. The request must be refused with
        // 403 before any usage is consumed; a forwarded consume call would trip the asserts inside
        // the executor.
        val lockedToolResponse = client.post("/api/agent-store/products/colter-bundle-calder-financial-suite/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {
                  "canonicalAgentId": "calder",
                  "toolId": "unlicensed.root.shell",
                  "turns": 1,
                  "tokens": 500
                }
                """.trimIndent(),
            )
        }
        assertEquals(HttpStatusCode.Forbidden, lockedToolResponse.status)
        assertEquals("STORE_TOOL_NOT_UNLOCKED", testCase.run { json.decodeFromString<ErrorResponse>(lockedToolResponse.bodyAsText()) }.code)

        // Re-seeding switches the session to an account with no seat in the same workspace. The
        // purchase still exists, so this checks the seat check on its own, with the tool itself
        // unlocked.
        testCase.run { seedSignedInSession(store, accountId = "acc-org-unassigned-employee", workspaceId = "ws-org-1") }
        val unassignedResponse = client.post("/api/agent-store/products/colter-bundle-calder-financial-suite/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {
                  "canonicalAgentId": "calder",
                  "toolId": "calder.forecast.model",
                  "turns": 1,
                  "tokens": 1000,
                  "generalWorkspaceSeatActive": true
                }
                """.trimIndent(),
            )
        }
        assertEquals(HttpStatusCode.Forbidden, unassignedResponse.status)
        assertEquals(
            "ASSIGNED_STORE_SEAT_REQUIRED",
            testCase.run { json.decodeFromString<ErrorResponse>(unassignedResponse.bodyAsText()) }.code,
        )

        // The original account is seated again before changing seats, because the stub records it
        // as assignedByAccountId.
        testCase.run { seedSignedInSession(store, accountId = "acc-org-assigned", workspaceId = "ws-org-1") }
        val assignSeatResponse = client.post("/api/agent-store/products/colter-bundle-calder-financial-suite/seats") {
            contentType(ContentType.Application.Json)
            setBody("""{"memberAccountId":"acc-org-new-member","licenceRole":"AGENT_ASSIGNED_USER"}""")
        }
        // The route wraps the single seat returned upstream in a seat list. Only the new
        // assignment is expected, not the existing seat-1.
        assertEquals(HttpStatusCode.Created, assignSeatResponse.status)
        val seatList = testCase.run { json.decodeFromString<AgentStoreSeatListResponseDto>(assignSeatResponse.bodyAsText()) }
        assertEquals(1, seatList.assignedSeats.size)
        assertEquals("acc-org-new-member", seatList.assignedSeats.first().memberAccountId)
        assertEquals("ACTIVE", seatList.assignedSeats.first().status)

        // Deleting goes through the member account id rather than the seat id. The response still
        // lists the revoked seat, with its status turned to REVOKED.
        val deleteSeatResponse = client.delete(
            "/api/agent-store/products/colter-bundle-calder-financial-suite/seats/acc-org-new-member",
        )
        assertEquals(HttpStatusCode.OK, deleteSeatResponse.status)
        val revokedSeatList = testCase.run {
            json.decodeFromString<AgentStoreSeatListResponseDto>(deleteSeatResponse.bodyAsText())
        }
        assertEquals("REVOKED", revokedSeatList.assignedSeats.first().status)
    }
}
