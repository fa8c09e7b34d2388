package app.host.commercial

import app.host.module.auth.HttpResponseResult
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals

internal class AgentStoreRoutesTest8(private val routesTest: AgentStoreRoutesTest) {

    suspend fun invoke(testApplication: ApplicationTestBuilder) {
        // ---------- Per-role gate matrix (coordinator-level, via real routes) ---------------------
    
        val store = InMemoryCredentialStore()
        var currentCallerAccountId = "acc-emp-1"
        var currentCallerRole = "EMPLOYEE"
        // Read lazily by the stub below: each reply string is built at request time, so
        // reassigning these vars later changes what the stubbed control plane reports for the next
        // call without rebuilding the client or the application.
        var currentMembershipStatus = "ACTIVE"
        routesTest.seedSignedInSession(store, currentCallerAccountId, "ws-ind-personal")
    
        // Stubbed control plane; the tenant and purchase replies reflect the current caller's account, role and membership status.
        val client = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            when {
                // Matching is by method plus URL suffix, and branches are tried in order; the
                // first true branch wins, so a broader suffix placed earlier would shadow the more
                // specific paths below.
                request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                    HttpResponseResult(200, routesTest.flatWorkspaceJson("ws-ind-personal", "PERSONAL", "Personal Workspace", "OWNER"))
    
                // The tenant reply carries the caller membership that the role and status gates
                // read, interpolating the current vars on every request.
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/org-colter-1") ->
                    HttpResponseResult(
                        200,
                        """
                        {
                          "tenant": {
                            "tenantId": "org-colter-1",
                            "tenantType": "ORGANISATION",
                            "name": "Colter Enterprise Ltd",
                            "status": "ACTIVE",
                            "accountClassification": "ORGANISATION"
                          },
                          "callerMembership": {
                            "membershipId": "mem-org-1",
                            "accountId": "$currentCallerAccountId",
                            "role": "$currentCallerRole",
                            "status": "$currentMembershipStatus",
                            "licenceStatus": "ASSIGNED",
                            "licenceProductKey": "colter-enterprise-seat"
                          }
                        }
                        """.trimIndent(),
                    )
    
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/org-colter-1/agent-store/products") ->
                    HttpResponseResult(200, routesTest.sampleControlPlaneCatalogueArrayJson())
    
                // The org-only detail fixture is reused with its product id swapped, so the detail
                // lookup names the product the purchase and seat calls use.
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite") ->
                    HttpResponseResult(200, routesTest.sampleOrgOnlyProductDetailJson().replace("colter-org-board-suite", "colter-bundle-calder-financial-suite"))
    
                // The purchase endpoint is keyed on the tenant, not the product, so every purchase
                // body is answered with this same record whatever product id is sent.
                request.method == "POST" && request.endpoint.url.endsWith("/tenants/org-colter-1/agent-store/purchases") ->
                    HttpResponseResult(
                        201,
                        """
                        {
                          "purchaseId": "pur-org-suite-1",
                          "tenantId": "org-colter-1",
                          "customerType": "ORGANISATION",
                          "productId": "colter-bundle-calder-financial-suite",
                          "storeCategory": "BUNDLE",
                          "purchasedProductVersion": "1.0.0",
                          "licenceScope": "ASSIGNED_SEATS",
                          "seatQuantity": 5,
                          "verifiedPriceMinor": 29900,
                          "currency": "NZD",
                          "billingFrequency": "MONTHLY",
                          "prerequisitesAccepted": true,
                          "unlockedToolIds": ["obsidian.read"],
                          "unlockedAgentProductIds": ["colter-executive-calder"],
                          "usageLimitsSnapshot": {
                            "monthlyTurns": 1000,
                            "monthlyTokenAllowance": 10000000,
                            "maxMonthlySpendMinor": 100000
                          },
                          "status": "ACTIVE",
                          "purchasedByAccountId": "$currentCallerAccountId",
                          "createdAt": "2026-11-12T00:00:00Z"
                        }
                        """.trimIndent(),
                    )
    
                request.method == "POST" && request.endpoint.url.endsWith("/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats") ->
                    HttpResponseResult(
                        201,
                        """
                        {
                          "seatAssignmentId": "seat-org-1",
                          "purchaseId": "pur-org-suite-1",
                          "tenantId": "org-colter-1",
                          "productId": "colter-bundle-calder-financial-suite",
                          "memberAccountId": "acc-emp-1",
                          "licenceRole": "AGENT_ASSIGNED_USER",
                          "status": "ACTIVE",
                          "assignedByAccountId": "$currentCallerAccountId",
                          "assignedAt": "2026-11-12T00:05:00Z"
                        }
                        """.trimIndent(),
                    )
    
                request.method == "DELETE" && request.endpoint.url.endsWith("/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats/acc-emp-1") ->
                    HttpResponseResult(
                        200,
                        """
                        {
                          "seatAssignmentId": "seat-org-1",
                          "purchaseId": "pur-org-suite-1",
                          "tenantId": "org-colter-1",
                          "productId": "colter-bundle-calder-financial-suite",
                          "memberAccountId": "acc-emp-1",
                          "licenceRole": "AGENT_ASSIGNED_USER",
                          "status": "REVOKED",
                          "assignedByAccountId": "$currentCallerAccountId",
                          "assignedAt": "2026-11-12T00:05:00Z",
                          "revokedAt": "2026-11-12T00:10:00Z"
                        }
                        """.trimIndent(),
                    )
    
                request.method == "POST" && request.endpoint.url.endsWith("/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/refund-revoke") ->
                    HttpResponseResult(
                        200,
                        """
                        {
                          "purchaseId": "pur-org-suite-1",
                          "tenantId": "org-colter-1",
                          "customerType": "ORGANISATION",
                          "productId": "colter-bundle-calder-financial-suite",
                          "storeCategory": "BUNDLE",
                          "purchasedProductVersion": "1.0.0",
                          "licenceScope": "ASSIGNED_SEATS",
                          "seatQuantity": 5,
                          "verifiedPriceMinor": 29900,
                          "currency": "NZD",
                          "billingFrequency": "MONTHLY",
                          "prerequisitesAccepted": true,
                          "unlockedToolIds": ["obsidian.read"],
                          "unlockedAgentProductIds": ["colter-executive-calder"],
                          "status": "REVOKED_REFUNDED",
                          "purchasedByAccountId": "$currentCallerAccountId",
                          "createdAt": "2026-11-12T00:00:00Z",
                          "revokedAt": "2026-11-12T00:20:00Z"
                        }
                        """.trimIndent(),
                    )
    
                else ->
                    HttpResponseResult(404, """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""")
            }
        }
    
        // The coordinator is built once and shared by every request below; the sequence of role
        // changes relies on it reading the tenant reply on each call rather than keeping the first
        // one.
        val coordinator = routesTest.createCoordinator(store, client)
    
        testApplication.application {
            // Negotiation uses the shared json instance from the parent test so request bodies and
            // DTO decoding agree on format settings.
            install(ContentNegotiation) { json(routesTest.json) }
            routing { agentStoreRoutes(coordinator) }
        }
    
        // The first call runs as EMPLOYEE with an ACTIVE membership and shows that reading the
        // catalogue needs no admin role, even though the later writes do.
        val empCatalogueResp = testApplication.client.get("/api/tenants/org-colter-1/agent-store/products")
        assertEquals(HttpStatusCode.OK, empCatalogueResp.status)
        val empCatalogue = routesTest.json.decodeFromString<AgentStoreCatalogueResponseDto>(empCatalogueResp.bodyAsText())
        // The catalogue reports the tenant id as its workspace id, not the signed-in personal
        // workspace ws-ind-personal seeded above.
        assertEquals("org-colter-1", empCatalogue.workspaceId)
        assertEquals(StoreWorkspaceCustomerType.ORGANISATION, empCatalogue.workspaceType)
    
        // --- EMPLOYEE / READ_ONLY_ANALYST / DEPARTMENT_MANAGER: purchase + seats + refund all denied at 403.

        for (nonAdminRole in listOf("EMPLOYEE", "READ_ONLY_ANALYST", "DEPARTMENT_MANAGER")) {
            // Only the role varies across these passes; the account stays acc-emp-1 and the
            // membership ACTIVE, so each 403 is attributable to the role alone.
            currentCallerRole = nonAdminRole
            val purchaseDenied = testApplication.client.post("/api/tenants/org-colter-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"colter-bundle-calder-financial-suite","seatQuantity":5,"prerequisitesAccepted":true}""",
                )
            }
            // The stub would answer this purchase with 201, so a 403 here proves the coordinator
            // refuses the role before forwarding; a regression that forwarded the call would
            // surface as Created.
            assertEquals(HttpStatusCode.Forbidden, purchaseDenied.status)
            assertEquals(
                "INSUFFICIENT_ENTERPRISE_ROLE",
                routesTest.json.decodeFromString<ErrorResponse>(purchaseDenied.bodyAsText()).code,
            )
    
            val seatDenied = testApplication.client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats") {
                contentType(ContentType.Application.Json)
                setBody("""{"memberAccountId":"acc-emp-1","licenceRole":"AGENT_ASSIGNED_USER"}""")
            }
            // The stub's seat endpoint also answers 201, so Forbidden can only come from the role
            // gate in front of it.
            assertEquals(HttpStatusCode.Forbidden, seatDenied.status)
            assertEquals("INSUFFICIENT_ENTERPRISE_ROLE", routesTest.json.decodeFromString<ErrorResponse>(seatDenied.bodyAsText()).code)
    
            val refundDenied = testApplication.client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/refund-revoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"reason":"Unauthorized attempt"}""")
            }
            assertEquals(HttpStatusCode.Forbidden, refundDenied.status)
            assertEquals("INSUFFICIENT_ENTERPRISE_ROLE", routesTest.json.decodeFromString<ErrorResponse>(refundDenied.bodyAsText()).code)
        }
    
        // --- AI_ADMIN: purchase + refund denied (403); seat assign + revoke allowed.
    
        currentCallerAccountId = "acc-ai-admin-1"
        // Account and role change together and the session is re-seeded, so the stubbed membership
        // and the signed-in session name the same account; a mismatch would test identity rather
        // than the role gate.
        currentCallerRole = "AI_ADMIN"
        routesTest.seedSignedInSession(store, currentCallerAccountId, "ws-ind-personal")
    
        val aiAdminPurchaseDenied = testApplication.client.post("/api/tenants/org-colter-1/agent-store/purchases") {
            contentType(ContentType.Application.Json)
            setBody(
                """{"productId":"colter-bundle-calder-financial-suite","seatQuantity":5,"prerequisitesAccepted":true}""",
            )
        }
        // Only the status is checked for AI_ADMIN denials; the error code is asserted in the
        // non-admin loop above.
        assertEquals(HttpStatusCode.Forbidden, aiAdminPurchaseDenied.status)
    
        val aiAdminSeatAssigned = testApplication.client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats") {
            contentType(ContentType.Application.Json)
            setBody("""{"memberAccountId":"acc-emp-1","licenceRole":"AGENT_ASSIGNED_USER"}""")
        }
        // Seat assignment reaches the stub and returns its 201, so AI_ADMIN passes the seat gate
        // even though it fails the purchase and refund gates.
        assertEquals(HttpStatusCode.Created, aiAdminSeatAssigned.status)
    
        // The revoke URL must end with the member id exactly as stubbed (acc-emp-1); any other
        // member falls through to the stub's 404 fallback.
        val aiAdminSeatRevoked = testApplication.client.delete("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats/acc-emp-1")
        assertEquals(HttpStatusCode.OK, aiAdminSeatRevoked.status)
    
        val aiAdminRefundDenied = testApplication.client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/refund-revoke") {
            contentType(ContentType.Application.Json)
            setBody("""{"reason":"AI admin cannot refund"}""")
        }
        assertEquals(HttpStatusCode.Forbidden, aiAdminRefundDenied.status)
    
        // --- ENTERPRISE_ADMIN and OWNER: purchase + refund allowed.
    
        for (execAdminRole in listOf("ENTERPRISE_ADMIN", "OWNER")) {
            // Both admin roles share one account id; re-seeding the session on every pass keeps
            // the signed-in caller aligned with the account the stub echoes in
            // purchasedByAccountId.
            currentCallerAccountId = "acc-admin-1"
            currentCallerRole = execAdminRole
            routesTest.seedSignedInSession(store, currentCallerAccountId, "ws-ind-personal")
    
            // The admin body adds disclosedUnsupportedUseAccepted, which the non-admin and
            // AI_ADMIN bodies omit; those bodies are refused for role first, so their outcome does
            // not depend on it.
            val adminPurchased = testApplication.client.post("/api/tenants/org-colter-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "colter-bundle-calder-financial-suite",
                      "seatQuantity": 5,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.Created, adminPurchased.status)
    
            // The stub returns the same REVOKED_REFUNDED record on each pass, so refunding twice
            // in a row still succeeds; no state is kept between the two admin roles.
            val adminRefunded = testApplication.client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/refund-revoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"reason":"Admin refund"}""")
            }
            assertEquals(HttpStatusCode.OK, adminRefunded.status)
        }
    
        // --- suspended membership: the catalogue is refused at 403.
    
        currentMembershipStatus = "SUSPENDED"
        // Only the membership status changes here; role and account are still those left by the
        // last admin loop pass (OWNER, acc-admin-1), so the 403 is attributable to the SUSPENDED
        // status alone and not to role.
        val suspendedDenied = testApplication.client.get("/api/tenants/org-colter-1/agent-store/products")
        assertEquals(HttpStatusCode.Forbidden, suspendedDenied.status)
        assertEquals(
            "TENANT_MEMBERSHIP_INACTIVE",
            routesTest.json.decodeFromString<ErrorResponse>(suspendedDenied.bodyAsText()).code,
        )
    }
}
