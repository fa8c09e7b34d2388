package app.host.commercial

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ModelRoutingService
import app.host.module.auth.HttpResponseResult
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ErrorResponse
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
import kotlin.test.assertIs

class AgentStoreRoutesTest4(
    private val test: AgentStoreRoutesTest
) {
    suspend operator fun invoke(testBuilder: ApplicationTestBuilder) {
            val credentialStore = InMemoryCredentialStore()
            // The account and workspace ids here must match the ids the executor matches on in its
            // URLs and bodies. Otherwise requests fall through to the 404 branch.
            test.seedSignedInSession(credentialStore, accountId = "acc-ind-1", workspaceId = "ws-ind-1")

            // Control-plane state served by the recording executor; changed between requests below.
            var cpPurchaseStatus = "ACTIVE"
            // These start at one turn and 5,000 tokens below the snapshot limits of 300 and
            // 2,000,000. So the first consume (1 turn, 4,000 tokens) sits exactly on the turn
            // boundary and must still be allowed.
            var cpPurchaseUsedTurns = 299
            var cpPurchaseUsedTokens = 1_995_000L
            // These variables are captured by the executor lambda and read on each request.
            // Changing them between client calls changes what the control plane returns next.
            var cpRejectAllowanceExceeded = false

            val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
                when {
                    request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") -> {
                        HttpResponseResult(
                            statusCode = HttpStatusCode.OK.value,
                            bodyText = test.flatWorkspaceJson(
                                workspaceId = "ws-ind-1",
                                workspaceType = "PERSONAL",
                                workspaceName = "Ada Personal",
                                workspaceRole = "OWNER"
                            )
                        )
                    }
                    request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products") -> {
                        HttpResponseResult(HttpStatusCode.OK.value, test.sampleControlPlaneCatalogueArrayJson())
                    }
                    request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/purchases") -> {
                        HttpResponseResult(
                            statusCode = HttpStatusCode.OK.value,
                            bodyText =
                                """
                        [
                          {
                            "purchaseId": "pur-ind-calder-1",
                            "tenantId": "ws-ind-1",
                            "customerType": "INDIVIDUAL",
                            "productId": "colter-executive-calder",
                            "storeCategory": "EXECUTIVE_AGENT",
                            "purchasedProductVersion": "2.1.0",
                            "licenceScope": "WORKSPACE_ENTITLEMENT",
                            "seatQuantity": 1,
                            "verifiedPriceMinor": 7900,
                            "currency": "NZD",
                            "billingFrequency": "MONTHLY",
                            "prerequisitesAccepted": true,
                            "unlockedToolIds": ["obsidian.read", "financial.ledger.read"],
                            "unlockedAgentProductIds": ["colter-executive-calder"],
                            "usageLimitsSnapshot": {
                              "monthlyTurns": 300,
                              "monthlyTokenAllowance": 2000000,
                              "maxMonthlySpendMinor": 25000
                            },
                            "status": "$cpPurchaseStatus",
                            "purchasedByAccountId": "acc-ind-1",
                            "usedMonthlyTurns": $cpPurchaseUsedTurns,
                            "usedMonthlyTokens": $cpPurchaseUsedTokens,
                            "createdAt": "2026-11-12T00:00:00Z"
                          }
                        ]
                        """.trimIndent()
                        )
                    }
                    request.method == "POST" && request.endpoint.url.endsWith(
                        "/tenants/ws-ind-1/agent-store/products/colter-executive-calder/usage-consume"
                    ) -> {
                        // When this flag is set, the control plane refuses regardless of the
                        // counters. This lets the test show its answer overrides the local
                        // allowance check.
                        if (cpRejectAllowanceExceeded) {
                            HttpResponseResult(
                                statusCode = HttpStatusCode.UnprocessableEntity.value,
                                bodyText =
                                    "{\"code\":\"ALLOWANCE_EXCEEDED\",\"message\":\"ALLOWANCE_EXCEEDED: monthlyTurns limit (300) exceeded for colter-executive-calder\"}"
                            )
                        } else {
                            // This fixed reply describes the state after the boundary consume: 300
                            // of 300 turns and 1,999,000 tokens used. It is returned for every
                            // consume that is not rejected.
                            HttpResponseResult(
                                statusCode = HttpStatusCode.OK.value,
                                bodyText =
                                    """
                        {
                          "usageEntryId": "usage-ind-300",
                          "tenantId": "ws-ind-1",
                          "productId": "colter-executive-calder",
                          "accountId": "acc-ind-1",
                          "periodKey": "2026-11",
                          "turnsConsumedThisCall": 1,
                          "tokensConsumedThisCall": 4000,
                          "spendMinorConsumedThisCall": 0,
                          "remainingAllowance": {
                            "periodKey": "2026-11",
                            "monthlyTurnsLimit": 300,
                            "monthlyTurnsConsumed": 300,
                            "monthlyTurnsRemaining": 0,
                            "monthlyTokenAllowanceLimit": 2000000,
                            "monthlyTokensConsumed": 1999000,
                            "monthlyTokensRemaining": 1000,
                            "maxMonthlySpendMinorLimit": 25000,
                            "monthlySpendMinorConsumed": 5000,
                            "monthlySpendMinorRemaining": 20000
                          }
                        }
                        """.trimIndent()
                            )
                        }
                    }
                    request.method == "POST" && request.endpoint.url.endsWith(
                        "/tenants/ws-ind-1/agent-store/products/colter-executive-calder/refund-revoke"
                    ) -> {
                        // This changes the state that later purchase reads return. It is what
                        // makes the gate's entitlement check see the refund.
                        cpPurchaseStatus = "REVOKED_REFUNDED"
                        HttpResponseResult(
                            statusCode = HttpStatusCode.OK.value,
                            bodyText =
                                """
                        {
                          "purchaseId": "pur-ind-calder-1",
                          "tenantId": "ws-ind-1",
                          "customerType": "INDIVIDUAL",
                          "productId": "colter-executive-calder",
                          "storeCategory": "EXECUTIVE_AGENT",
                          "purchasedProductVersion": "2.1.0",
                          "licenceScope": "WORKSPACE_ENTITLEMENT",
                          "seatQuantity": 1,
                          "verifiedPriceMinor": 7900,
                          "currency": "NZD",
                          "billingFrequency": "MONTHLY",
                          "prerequisitesAccepted": true,
                          "unlockedToolIds": ["obsidian.read", "financial.ledger.read"],
                          "unlockedAgentProductIds": ["colter-executive-calder"],
                          "usageLimitsSnapshot": {
                            "monthlyTurns": 300,
                            "monthlyTokenAllowance": 2000000,
                            "maxMonthlySpendMinor": 25000
                          },
                          "status": "REVOKED_REFUNDED",
                          "purchasedByAccountId": "acc-ind-1",
                          "createdAt": "2026-11-12T00:00:00Z",
                          "revokedAt": "2026-11-12T01:00:00Z",
                          "revokedReason": "Customer requested refund"
                        }
                        """.trimIndent()
                        )
                    }
                    else -> HttpResponseResult(
                        statusCode = HttpStatusCode.NotFound.value,
                        bodyText = """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}"""
                    )
                }
            }
            // The gate and the routes share one coordinator. So a purchase state change seen
            // through HTTP also holds for the direct gate call later on.
            val coordinator = test.createCoordinator(credentialStore, executor)
            val storeGate = AgentStoreExecutionGate(
                coordinator = coordinator,
                modelRoutingService = ModelRoutingService { agentId ->
                    CanonicalExecutiveRuntimeRegistry.definition(agentId)?.manifest
                }
            )
            testBuilder.application {
                // The test serializer is installed so that request and response bodies use the
                // same JSON settings as the decoding assertions.
                install(ContentNegotiation) { json(test.json) }
                routing {
                    agentStoreRoutes(
                        agentStoreCoordinator = coordinator,
                        agentStoreExecutionGate = storeGate
                    )
                }
            }

            val client = testBuilder.client
            // The same catalogue is requested from every device surface. Each must report its own
            // requested surface but list the same products.
            val platformSurfaces = listOf("PORTAL_WEB", "MACOS_DESKTOP", "IOS_MOBILE", "ANDROID_MOBILE")
            val discoveredProductIdsBySurface = linkedMapOf<String, List<String>>()
            for (surface in platformSurfaces) {
                val discoveryResponse = client.get("/api/agent-store/products?devicePlatform=$surface")
                assertEquals(HttpStatusCode.OK, discoveryResponse.status)
                val discoveryBody = discoveryResponse.bodyAsText()
                val parsed = test.json.decodeFromString(AgentStoreCatalogueResponseDto.serializer(), discoveryBody)
                assertEquals(surface, parsed.requestedSurface)
                // Each key joins id, version and availability, so a difference in any one of them
                // on a surface fails the comparison below.
                discoveredProductIdsBySurface[surface] =
                    parsed.products.map { "${it.productId}@${it.productVersion}:${it.availability}" }
            }
            // PORTAL_WEB is used as the baseline. Comparing it with itself in the loop below
            // always passes.
            val baselineProducts = discoveredProductIdsBySurface.getValue("PORTAL_WEB")
            for (surface in platformSurfaces) {
                assertEquals(
                    baselineProducts,
                    discoveredProductIdsBySurface.getValue(surface)
                )
            }

            // This request uses the last turn. 299 + 1 = 300 is equal to the limit, not over it,
            // so the call should succeed.
            val allowanceConsumeBoundary = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
                contentType(ContentType.Application.Json)
                setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":4000}""")
            }
            assertEquals(HttpStatusCode.OK, allowanceConsumeBoundary.status)
            val boundaryBody = test.json.decodeFromString(
                AgentStoreUsageConsumeResponseDto.serializer(),
                allowanceConsumeBoundary.bodyAsText()
            )
            // Zero turns and 1,000 tokens remaining are copied from the control plane's reply.
            // That reply has 300 of 300 turns used and 2,000,000 − 1,999,000 tokens left. The
            // local snapshot (299 turns, 1,995,000 tokens) would give different numbers, so this
            // shows the route passes the control-plane figures through.
            assertEquals(0, boundaryBody.remainingMonthlyTurns)
            assertEquals(1_000L, boundaryBody.remainingMonthlyTokens)

            // The counters are raised to the limit without any call to the control plane. They are
            // the values the next purchases read will return.
            cpPurchaseUsedTurns = 300
            cpPurchaseUsedTokens = 1_999_000L
            val allowanceExceededConsume = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
                contentType(ContentType.Application.Json)
                setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500}""")
            }
            // Here the local check rejects the call before any control-plane call. The snapshot
            // has used 300 of 300 turns, so one more turn goes over the limit. The control plane's
            // 422 is never reached, yet the route still answers 429 with ALLOWANCE_EXCEEDED.
            assertEquals(HttpStatusCode.TooManyRequests, allowanceExceededConsume.status)
            assertEquals(
                "ALLOWANCE_EXCEEDED",
                test.json.decodeFromString(ErrorResponse.serializer(), allowanceExceededConsume.bodyAsText()).code
            )

            cpPurchaseUsedTurns = 10
            cpPurchaseUsedTokens = 10_000L
            // The local counters now leave plenty of headroom: 10 of 300 turns and 10,000 of
            // 2,000,000 tokens. So the denial below can only come from the control plane's 422
            // reply. The route must map that 422 to 429 and keep its code, which shows the control
            // plane's decision wins over the local snapshot.
            cpRejectAllowanceExceeded = true
            val cpAuthoritativeDenial = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
                contentType(ContentType.Application.Json)
                setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500}""")
            }
            assertEquals(HttpStatusCode.TooManyRequests, cpAuthoritativeDenial.status)
            assertEquals(
                "ALLOWANCE_EXCEEDED",
                test.json.decodeFromString(ErrorResponse.serializer(), cpAuthoritativeDenial.bodyAsText()).code
            )
            // The reset must happen here, before the next request. Otherwise the
            // unlimited-inference check below could pass because of the control-plane rejection
            // rather than its own rule.
            cpRejectAllowanceExceeded = false

            // At this point the counters are still 10 turns and 10,000 tokens, well under the
            // limits. The 429 here therefore comes only from asking for unlimited inference, which
            // is refused no matter how much allowance is left.
            val unlimitedDeniedResponse = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
                contentType(ContentType.Application.Json)
                setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500,"requestUnlimitedInference":true}""")
            }
            assertEquals(HttpStatusCode.TooManyRequests, unlimitedDeniedResponse.status)
            assertEquals(
                "ALLOWANCE_EXCEEDED",
                test.json.decodeFromString(ErrorResponse.serializer(), unlimitedDeniedResponse.bodyAsText()).code
            )

            val refundRevokeResponse = client.post("/api/agent-store/products/colter-executive-calder/refund-revoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"reason":"Customer requested refund"}""")
            }
            assertEquals(HttpStatusCode.OK, refundRevokeResponse.status)
            val refundedReceipt = test.json.decodeFromString(
                AgentStorePurchaseRecordDto.serializer(),
                refundRevokeResponse.bodyAsText()
            )
            assertEquals("REVOKED_REFUNDED", refundedReceipt.status)

            val refundedConsumeAttempt = AgentStoreUsageConsumeRequestDto(
                turns = 1,
                tokens = 500,
                canonicalAgentId = "calder"
            )
            // This calls the gate directly, not through HTTP, to check the decision type and code
            // for a refunded purchase. The refund-revoke handler above has already changed the
            // purchases status to REVOKED_REFUNDED.
            val refundedDecision = storeGate.authorizeAndConsumeForLocalWorkspace(
                productId = "colter-executive-calder",
                request = refundedConsumeAttempt
            )
            assertIs<AgentStoreGateDecision.Denied>(refundedDecision)
            assertEquals(HttpStatusCode.Forbidden.value, refundedDecision.httpStatus)
            assertEquals("STORE_ENTITLEMENT_REFUNDED", refundedDecision.code)

            // The plain REVOKED status must give its own code, separate from the refunded one.
            // Both come back as 403, so only the code tells the two states apart.
            cpPurchaseStatus = "REVOKED"
            val revokedConsumeAttempt = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
                contentType(ContentType.Application.Json)
                setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500}""")
            }
            assertEquals(HttpStatusCode.Forbidden, revokedConsumeAttempt.status)
            assertEquals(
                "STORE_ENTITLEMENT_REVOKED",
                test.json.decodeFromString(ErrorResponse.serializer(), revokedConsumeAttempt.bodyAsText()).code
            )

    }
}
