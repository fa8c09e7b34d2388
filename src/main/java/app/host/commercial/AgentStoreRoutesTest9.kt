package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.module.auth.HttpResponseResult
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ErrorResponse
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
import kotlin.test.assertTrue
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Wrapper holding one scenario from AgentStoreRoutesTest, so the shared fixtures (json, seeding,
 * coordinator factory, sample products) live in a single place.
 */
internal class AgentStoreRoutesTest9(
    private val test: AgentStoreRoutesTest,
) {
    suspend fun ApplicationTestBuilder.runScenario() {
            val individualStore = InMemoryCredentialStore()
            // The account and tenant ids seeded here must match the ws-ind-1 paths the stub
            // recognises and the ids asserted on the purchase record.
            test.seedSignedInSession(individualStore, accountId = "acc-ind-1", tenantId = "ws-ind-1")
            val individualExecutor =
                AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
                    when {
                        // The workspace lookup tells the route which customer type the session
                        // has; returning PERSONAL here is what drives the individual-only rules
                        // checked below.
                        request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                            HttpResponseResult(
                                statusCode = 200,
                                responseBody = test.flatWorkspaceJson(
                                    id = "ws-ind-1",
                                    type = "PERSONAL",
                                    displayName = "Ada Personal",
                                    role = "OWNER",
                                ),
                            )

                        request.method == "GET" &&
                            request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-executive-calder") ->
                            HttpResponseResult(
                                statusCode = 200,
                                responseBody = test.sampleCalderProductObjectJson(),
                            )

                        request.method == "GET" &&
                            request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-org-board-suite") ->
                            HttpResponseResult(
                                statusCode = 200,
                                responseBody = test.sampleOrgOnlyProductDetailJson(),
                            )

                        request.method == "GET" &&
                            request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-executive-orion") ->
                            HttpResponseResult(
                                statusCode = 200,
                                responseBody = test.samplePreviewOnlyProductDetailJson(),
                            )

                        request.method == "POST" &&
                            request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/purchases") -> {
                            // The upstream stub checks the forwarded body itself, so a route that
                            // drops or renames a field fails here even though the client still
                            // gets a 201.
                            val forwarded = test.json.parseToJsonElement(requireNotNull(request.body)).jsonObject
                            assertEquals("colter-executive-calder", forwarded["productId"]?.jsonPrimitive?.content)
                            assertEquals(true, forwarded["prerequisitesAccepted"]?.jsonPrimitive?.booleanOrNull)
                            assertEquals(1, forwarded["seatQuantity"]?.jsonPrimitive?.intOrNull)
                            assertEquals("revolut-settle-001", forwarded["settlementReference"]?.jsonPrimitive?.content)
                            // The client sent sandboxPurchase false explicitly; this pins that the
                            // route forwards it unchanged rather than omitting it.
                            assertEquals(false, forwarded["sandboxPurchase"]?.jsonPrimitive?.booleanOrNull)
                            HttpResponseResult(
                                statusCode = 201,
                                responseBody =
                                    """
                                    {
                                      "purchaseId": "pur-ind-calder-1",
                                      "tenantId": "ws-ind-1",
                                      "customerType": "INDIVIDUAL",
                                      "productId": "colter-executive-calder",
                                      "storeCategory": "EXECUTIVE_AGENT",
                                      "purchasedProductVersion": "2.1.0",
                                      "purchasedBundleVersion": null,
                                      "licenceScope": "WORKSPACE_ENTITLEMENT",
                                      "seatQuantity": 1,
                                      "verifiedPriceMinor": 7900,
                                      "currency": "NZD",
                                      "billingFrequency": "MONTHLY",
                                      "prerequisitesAccepted": true,
                                      "unlockedToolIds": ["obsidian.read", "financial.ledger.read", "calder.forecast.model"],
                                      "unlockedAgentProductIds": ["colter-executive-calder"],
                                      "usageLimitsSnapshot": {
                                        "monthlyTurns": 300,
                                        "monthlyTokenAllowance": 2000000,
                                        "maxMonthlySpendMinor": 25000
                                      },
                                      "status": "ACTIVE",
                                      "purchasedByAccountId": "acc-ind-1",
                                      "settlementReference": "revolut-settle-001",
                                      "createdAt": "2026-11-12T00:00:00Z"
                                    }
                                    """.trimIndent(),
                            )
                        }

                        else -> HttpResponseResult(
                            statusCode = 404,
                            responseBody = """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""",
                        )
                    }
                }
            val coordinator =
                test.createCoordinator(individualStore, individualExecutor)
            // Content negotiation uses the same test.json instance that decodes the responses, so
            // both sides serialise with matching settings.
            application {
                install(ContentNegotiation) {
                    json(test.json)
                }
                routing {
                    agentStoreRoutes(coordinator)
                }
            }

            // Only the final request in this scenario is meant to reach the purchases stub. If any
            // earlier rejection leaked upstream, the stub's field assertions would fail on
            // productId or prerequisitesAccepted.
            val missingDisclosure = client.post("/api/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "colter-executive-calder",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": false
                    }
                    """.trimIndent(),
                )
            }
            // With prerequisitesAccepted false, the route answers 422
            // PREREQUISITE_DISCLOSURE_REQUIRED without consulting the product, so no product
            // detail is needed for this case.
            assertEquals(HttpStatusCode.UnprocessableEntity, missingDisclosure.status)
            assertEquals(
                "PREREQUISITE_DISCLOSURE_REQUIRED",
                test.json.decodeFromString<ErrorResponse>(
                    missingDisclosure.bodyAsText(),
                ).code,
            )

            val unsupportedType = client.post("/api/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "colter-org-board-suite",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true
                    }
                    """.trimIndent(),
                )
            }
            // The product is org-only and the session's workspace is PERSONAL, so this answers 403
            // even though both acceptance flags are true: the flags never override the customer
            // type.
            assertEquals(HttpStatusCode.Forbidden, unsupportedType.status)
            assertEquals(
                "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
                test.json.decodeFromString<ErrorResponse>(
                    unsupportedType.bodyAsText(),
                ).code,
            )

            val previewRejected = client.post("/api/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "colter-executive-orion",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true
                    }
                    """.trimIndent(),
                )
            }
            // A preview-only product answers 422 rather than 403, which separates product
            // availability from the buyer's account type.
            assertEquals(HttpStatusCode.UnprocessableEntity, previewRejected.status)
            assertEquals(
                "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE",
                test.json.decodeFromString<ErrorResponse>(
                    previewRejected.bodyAsText(),
                ).code,
            )

            // Individual workspaces are limited to one seat: seatQuantity 3 must be refused before
            // anything is forwarded upstream, so the purchases stub is never reached with it.
            val multiSeatIndividual = client.post("/api/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "colter-executive-calder",
                      "seatQuantity": 3,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, multiSeatIndividual.status)
            assertEquals(
                "INVALID_INDIVIDUAL_SEAT_COUNT",
                test.json.decodeFromString<ErrorResponse>(
                    multiSeatIndividual.bodyAsText(),
                ).code,
            )

            val purchased = client.post("/api/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "colter-executive-calder",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "settlementReference": "revolut-settle-001",
                      "sandboxPurchase": false
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.Created, purchased.status)
            // The route maps the upstream record onto its own DTO: purchasedByAccountId becomes
            // accountId and customerType becomes workspaceType. The assertions below check those
            // renames.
            val purchaseRecord = test.json.decodeFromString<AgentStorePurchaseRecordDto>(purchased.bodyAsText())
            assertEquals("pur-ind-calder-1", purchaseRecord.purchaseId)
            assertEquals("ws-ind-1", purchaseRecord.tenantId)
            assertEquals("acc-ind-1", purchaseRecord.accountId)
            assertEquals(StoreWorkspaceCustomerType.INDIVIDUAL, purchaseRecord.workspaceType)
            // Both the version field and purchasedProductVersion come from the single upstream
            // purchasedProductVersion, 2.1.0.
            assertEquals("2.1.0", purchaseRecord.productVersion)
            assertEquals("2.1.0", purchaseRecord.purchasedProductVersion)
            assertEquals(1, purchaseRecord.seatQuantity)
            // The price is in minor units, so 7900 NZD minor is 79.00. The DTO holds it as a Long,
            // which is why the expected value is written 7900L.
            assertEquals(7900L, purchaseRecord.verifiedPriceMinor)
            assertTrue(purchaseRecord.unlockedToolIds.contains("calder.forecast.model"))
    }
}
