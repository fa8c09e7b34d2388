package app.host.commercial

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
import kotlinx.serialization.decodeFromString
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

suspend fun AgentStoreRoutesTest.run(testApplication: ApplicationTestBuilder) {
    // The upstream reports the product as available, checkout enabled and priced, so any gating
    // seen below comes from the host routes and not from this data.
    val marketplaceProductJson = """
        {
          "productId": "mkt-kea-grid-compliance-assistant",
          "name": "Kea Grid Compliance Assistant",
          "storeCategory": "MARKETPLACE_AGENT",
          "publisher": "Kea Systems Ltd",
          "publisherType": "THIRD_PARTY_DEVELOPER",
          "plainEnglishPurpose": "Third-party NZ electricity compliance checklist assistant.",
          "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
          "priceMinor": 4900,
          "verifiedEffectivePriceMinor": 4900,
          "currency": "NZD",
          "billingFrequency": "MONTHLY",
          "prerequisites": ["Active verified workspace"],
          "includedTools": ["knowledge.search", "operations.checklist"],
          "usageLimits": {
            "monthlyTurns": 200,
            "monthlyTokenAllowance": 1000000,
            "maxMonthlySpendMinor": 15000
          },
          "modelCompatibility": ["cheapest-capable-default"],
          "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
          "licenceScope": "ASSIGNED_SEATS",
          "supportPolicy": "Kea Systems Publisher Support Policy v1",
          "productVersion": "1.2.0",
          "availability": "AVAILABLE",
          "checkoutEnabled": true,
          "entitled": false,
          "callerSeatStatus": "NOT_PURCHASED",
          "unsupportedUseDisclosures": ["Does not execute autonomous switching commands."]
        }
    """.trimIndent()
    val store = InMemoryCredentialStore()
    // The session's active workspace is personal while the routes target an organisation tenant;
    // the tenant stub reports the caller as an active owner with an assigned seat, so access
    // itself is not what the test rejects.
    seedSignedInSession(store, "acc-org-owner-1", "ws-ind-personal")
    val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { req ->
        val url = req.endpoint.url
        when {
            req.method == "GET" && url.endsWith("/account/workspace") ->
                HttpResponseResult(
                    statusCode = 200,
                    bodyText = flatWorkspaceJson(
                        activeWorkspaceId = "ws-ind-personal",
                        activeWorkspaceType = "PERSONAL",
                        activeWorkspaceName = "Personal Workspace",
                        activeRole = "OWNER",
                    ),
                )
            req.method == "GET" && url.endsWith("/tenants/org-colter-1") ->
                HttpResponseResult(
                    statusCode = 200,
                    bodyText = """
                        {
                          "tenant": {
                            "tenantId": "org-colter-1",
                            "tenantType": "ORGANISATION",
                            "name": "Colter Org Ltd",
                            "status": "ACTIVE",
                            "accountClassification": "ORGANISATION"
                          },
                          "callerMembership": {
                            "membershipId": "mem-1",
                            "accountId": "acc-org-owner-1",
                            "role": "OWNER",
                            "status": "ACTIVE",
                            "licenceStatus": "ASSIGNED",
                            "licenceProductKey": "colter-enterprise-seat"
                          }
                        }
                    """.trimIndent(),
                )
            // The memberships URL also ends with a tenant path, so it is matched separately from
            // the tenant lookup, which uses endsWith on the bare tenant id.
            req.method == "GET" && url.endsWith("/tenants/org-colter-1/memberships") ->
                HttpResponseResult(
                    statusCode = 200,
                    bodyText = "[{\"membershipId\":\"mem-1\",\"accountId\":\"acc-org-owner-1\",\"role\":\"OWNER\",\"status\":\"ACTIVE\"}]",
                )
            // This branch must stay above the catalogue branch: both match with contains, and the
            // product list prefix would otherwise also catch the single product URL.
            req.method == "GET" && url.contains("/tenants/org-colter-1/agent-store/products/mkt-kea-grid-compliance-assistant") ->
                HttpResponseResult(statusCode = 200, bodyText = marketplaceProductJson)
            req.method == "GET" && url.contains("/tenants/org-colter-1/agent-store/products") ->
                HttpResponseResult(
                    statusCode = 200,
                    bodyText = "[$marketplaceProductJson, {\"productId\":\"private-custom-1\",\"storeCategory\":\"PRIVATE_WORKSPACE_AGENT\",\"publisher\":\"Cust\"}]",
                )
            else ->
                HttpResponseResult(statusCode = 404, bodyText = """{"code":"NOT_FOUND","message":"Unexpected $url"}""")
        }
    }
    val coordinator = createCoordinator(store, executor)
    testApplication.application {
        // The server uses the same json instance the test decodes with, so field names and
        // defaults match on both sides.
        install(ContentNegotiation) { json(this@run.json) }
        routing { agentStoreRoutes(coordinator) }
    }

    val catalogueRes = testApplication.client.get("/api/tenants/org-colter-1/agent-store/products")
    assertEquals(HttpStatusCode.OK, catalogueRes.status)
    val catalogueDto = json.decodeFromString<AgentStoreCatalogueResponseDto>(catalogueRes.bodyAsText())
    // The upstream list includes a PRIVATE_WORKSPACE_AGENT entry; the catalogue route must filter
    // it out so only marketplace products reach the caller.
    assertFalse(catalogueDto.products.any { it.productId == "private-custom-1" })
    val mktProduct = assertNotNull(catalogueDto.products.firstOrNull { it.productId == "mkt-kea-grid-compliance-assistant" })
    assertEquals("mkt-kea-grid-compliance-assistant", mktProduct.productId)
    assertEquals("MARKETPLACE_AGENT", mktProduct.storeCategory)
    assertEquals("Kea Systems Ltd", mktProduct.publisher)
    assertEquals("THIRD_PARTY_DEVELOPER", mktProduct.publisherType)
    assertEquals("AVAILABLE", mktProduct.availability)
    assertFalse(mktProduct.checkoutEnabled)
    assertFalse(mktProduct.checkoutAvailable)
    // The upstream product says checkoutEnabled true, yet the route must report it false with this
    // gate code while the financial controls check has not passed.
    assertEquals("MISSION_12_FINANCIAL_CONTROLS_REQUIRED", mktProduct.financialGateCode)
    assertFalse(mktProduct.mission12FinancialControlsPassed)

    // Both real and sandbox purchases are tried, because the gate must reject a sandbox purchase
    // as well, not only a live one.
    for (sandbox in listOf(false, true)) {
        val gated = testApplication.client.post("/api/tenants/org-colter-1/agent-store/purchases") {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {
                  "productId": "mkt-kea-grid-compliance-assistant",
                  "seatQuantity": 3,
                  "prerequisitesAccepted": true,
                  "disclosedUnsupportedUseAccepted": true,
                  "sandboxPurchase": $sandbox
                }
                """.trimIndent(),
            )
        }
        // Every acceptance flag in the body is true and the seat quantity is valid, so a 422 here
        // can only come from the commercial checkout gate.
        assertEquals(HttpStatusCode.UnprocessableEntity, gated.status)
        val err = json.decodeFromString<ErrorResponse>(gated.bodyAsText())
        assertEquals("MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12", err.code)
    }
    // Gated purchases must never reach the upstream purchase endpoint.
    assertTrue(executor.requests.none { it.method == "POST" && it.endpoint.url.endsWith("/purchases") })
}
