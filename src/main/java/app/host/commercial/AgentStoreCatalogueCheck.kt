package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.module.auth.HttpResponseResult
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.request.get
import io.ktor.client.request.header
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

/**
 * Checks that the store listing downgrades every product outside the activation set to preview,
 * even when the upstream catalogue reports it as PUBLISHED with checkout enabled and an active
 * price, and that purchase and checkout-order calls for those products are refused.
 */
internal suspend fun AgentStoreRoutesTest.checkAgentStoreCatalogue(testApplication: ApplicationTestBuilder) {
        val store = InMemoryCredentialStore()
        seedSignedInSession(store, "acc-prod-1", "ws-prod-1")
        // The specialist, board pack tool and bundle each carry ACTIVE_PRICE, PUBLISHED and
        // checkoutEnabled true, so any preview state seen later must come from the activation
        // filter, not from the upstream data.
        val specialistJson = """
            {
              "productId": "colter-specialist-financial-variance",
              "name": "COLTER Financial Variance Specialist Agent",
              "storeCategory": "SPECIALIST_AGENT",
              "canonicalAgentId": "calder",
              "publisher": "EXECUTIVE_CALDER",
              "plainEnglishPurpose": "Dedicated monthly budget vs actual variance narrative.",
              "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
              "priceMinor": 19000,
              "verifiedEffectivePriceMinor": 19000,
              "currency": "NZD",
              "billingFrequency": "MONTHLY",
              "availability": "PUBLISHED",
              "checkoutEnabled": true,
              "commercialStatus": "ACTIVE_PRICE"
            }
        """.trimIndent()
        val boardPackToolJson = """
            {
              "productId": "colter-tool-board-pack-exporter",
              "name": "COLTER Governed Board Pack and Audit Exporter Tool",
              "storeCategory": "TOOL_PACK",
              "canonicalAgentId": "calder",
              "publisher": "COLTER",
              "plainEnglishPurpose": "Exports board-ready financial variance packs.",
              "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
              "priceMinor": 9900,
              "verifiedEffectivePriceMinor": 9900,
              "currency": "NZD",
              "billingFrequency": "MONTHLY",
              "availability": "PUBLISHED",
              "checkoutEnabled": true,
              "commercialStatus": "ACTIVE_PRICE"
            }
        """.trimIndent()
        val suiteBundleJson = """
            {
              "productId": "colter-bundle-calder-financial-suite",
              "name": "CALDER Financial Intelligence Suite Bundle",
              "storeCategory": "BUNDLE",
              "canonicalAgentId": "calder",
              "publisher": "EXECUTIVE_CALDER",
              "plainEnglishPurpose": "Combined CALDER suite.",
              "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
              "priceMinor": 69000,
              "verifiedEffectivePriceMinor": 69000,
              "currency": "NZD",
              "billingFrequency": "MONTHLY",
              "availability": "PUBLISHED",
              "checkoutEnabled": true,
              "commercialStatus": "ACTIVE_PRICE"
            }
        """.trimIndent()
        // The free guide and included tool have no commercialStatus field; they are still expected
        // to stay PUBLISHED, so zero-price items are not downgraded by the activation filter.
        val freeGuideJson = """
            {
              "productId": "colter-agent-workspace-guide",
              "name": "COLTER Workspace Onboarding and Governance Guide",
              "storeCategory": "FREE_COLTER_AGENT",
              "canonicalAgentId": "colter",
              "publisher": "COLTER",
              "plainEnglishPurpose": "Free first-party workspace onboarding guide.",
              "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
              "priceMinor": 0,
              "verifiedEffectivePriceMinor": 0,
              "currency": "NZD",
              "billingFrequency": "FREE",
              "availability": "PUBLISHED",
              "checkoutEnabled": true
            }
        """.trimIndent()
        // checkoutEnabled is false upstream and must stay false; the route may not turn an
        // included tool into a purchasable item.
        val includedToolJson = """
            {
              "productId": "calder-tool-cashflow-variance",
              "name": "CALDER Cashflow and Budget Variance Analyser Tool",
              "storeCategory": "INCLUDED_TOOL",
              "canonicalAgentId": "calder",
              "publisher": "EXECUTIVE_CALDER",
              "plainEnglishPurpose": "Included with CALDER Executive.",
              "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
              "priceMinor": 0,
              "verifiedEffectivePriceMinor": 0,
              "currency": "NZD",
              "billingFrequency": "INCLUDED_WITH_EXECUTIVE",
              "availability": "PUBLISHED",
              "checkoutEnabled": false
            }
        """.trimIndent()
        val execCalderJson = """
            {
              "productId": "exec-calder",
              "name": "CALDER CFO Executive",
              "storeCategory": "EXECUTIVE_AGENT",
              "canonicalAgentId": "calder",
              "publisher": "EXECUTIVE_CALDER",
              "plainEnglishPurpose": "Commercially activated CFO executive.",
              "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
              "priceMinor": 29900,
              "verifiedEffectivePriceMinor": 29900,
              "currency": "NZD",
              "billingFrequency": "MONTHLY",
              "availability": "PUBLISHED",
              "checkoutEnabled": true
            }
        """.trimIndent()
        val catalogueJson =
            "[$execCalderJson,$specialistJson,$freeGuideJson,$includedToolJson,$boardPackToolJson,$suiteBundleJson]"
        // Every call the route makes has to match one of these suffixes; anything else gets a 404
        // with the URL in the message, which shows up as a failed lookup rather than a silent
        // pass.
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            when {
                request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                    HttpResponseResult(
                        200,
                        flatWorkspaceJson("ws-prod-1", "PERSONAL", "Prod Workspace", "OWNER"),
                    )
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-prod-1/agent-store/products") ->
                    HttpResponseResult(200, catalogueJson)
                // Per-product fetches are served only for the three unactivated products, which
                // are the ones the purchase and checkout-order attempts below name.
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-prod-1/agent-store/products/colter-specialist-financial-variance") ->
                    HttpResponseResult(200, specialistJson)
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-prod-1/agent-store/products/colter-tool-board-pack-exporter") ->
                    HttpResponseResult(200, boardPackToolJson)
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-prod-1/agent-store/products/colter-bundle-calder-financial-suite") ->
                    HttpResponseResult(200, suiteBundleJson)
                else -> HttpResponseResult(404, """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""")
            }
        }
        val coordinator: AccountAuthCoordinator = createCoordinator(store, executor)
        // Only "exec-calder" from this list appears in the catalogue, so it is the one product
        // expected to keep live checkout; the specialist, tool pack and bundle are left out on
        // purpose to exercise the preview downgrade.
        val prodActivated = resolveHostedCommerciallyActivatedStoreProducts(
            true,
            "exec-calder,pro",
        )

        testApplication.application {
            // The routes serialise DTOs through the test's shared json instance, so the response
            // is decoded below with the same configuration.
            install(ContentNegotiation) { json(json) }
            routing { agentStoreRoutes(coordinator, prodActivated = prodActivated) }
        }

        val listResponse = testApplication.client.get("/api/agent-store/products")
        assertEquals(HttpStatusCode.OK, listResponse.status)
        val catalogue = this.json.decodeFromString<AgentStoreCatalogueResponseDto>(listResponse.bodyAsText())
        val byId = catalogue.products.associateBy { it.productId }

        val calder = assertNotNull(byId["exec-calder"])
        assertEquals("PUBLISHED", calder.availability)
        assertTrue(calder.checkoutEnabled)
        // checkoutEnabled echoes the upstream flag while checkoutAvailable is the computed result;
        // both must be true for an activated, priced executive.
        assertTrue(calder.checkoutAvailable)
        assertFalse(calder.previewOnly)

        val freeGuide = assertNotNull(byId["colter-agent-workspace-guide"])
        assertEquals("PUBLISHED", freeGuide.availability)
        // Price is compared as a Long in minor units, so 0L matches the free guide's priceMinor of
        // 0.
        assertEquals(0L, freeGuide.priceMinor)

        val includedTool = assertNotNull(byId["calder-tool-cashflow-variance"])
        assertFalse(includedTool.checkoutEnabled)
        assertFalse(includedTool.checkoutAvailable)

        for (unactivatedId in listOf(
            "colter-specialist-financial-variance",
            "colter-tool-board-pack-exporter",
            "colter-bundle-calder-financial-suite",
        )) {
            val item = assertNotNull(byId[unactivatedId], unactivatedId)
            assertEquals("PREVIEW_ONLY", item.availability, unactivatedId)
            assertTrue(item.previewOnly, unactivatedId)
            assertFalse(item.checkoutEnabled, unactivatedId)
            assertFalse(item.checkoutAvailable, unactivatedId)
            // The upstream ACTIVE_PRICE must be reported as PROPOSED_PRICE once the product is
            // downgraded to preview, with COMMERCIAL_CHECKOUT_NOT_ACTIVATED as the gate code.
            assertEquals("PROPOSED_PRICE", item.price.commercialStatus, unactivatedId)
            assertEquals("COMMERCIAL_CHECKOUT_NOT_ACTIVATED", item.financialGateCode, unactivatedId)
            val purchaseAttempt = testApplication.client.post("/api/agent-store/purchases") {
                // Each product gets its own idempotency key, and purchases use a different prefix
                // from checkout orders, so a replayed response cannot hide a refusal.
                header("Idempotency-Key", "idem-unact-$unactivatedId")
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"$unactivatedId","devicePlatform":"PORTAL_WEB","paymentChannel":"REVOLUT_HOSTED_CHECKOUT","seatQuantity":1}""",
                )
            }
            // Both endpoints must return 422 with the same error code, so the activation check
            // runs on each of them, not only on the listing.
            assertEquals(HttpStatusCode.UnprocessableEntity, purchaseAttempt.status, unactivatedId)
            assertEquals(
                "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE",
                json.decodeFromString<ErrorResponse>(purchaseAttempt.bodyAsText()).code,
                unactivatedId,
            )
            val checkoutOrderAttempt = testApplication.client.post("/api/agent-store/checkout-orders") {
                header("Idempotency-Key", "idem-order-$unactivatedId")
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"$unactivatedId","devicePlatform":"PORTAL_WEB","paymentChannel":"REVOLUT_HOSTED_CHECKOUT","seatQuantity":1}""",
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, checkoutOrderAttempt.status, unactivatedId)
            assertEquals(
                "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE",
                json.decodeFromString<ErrorResponse>(checkoutOrderAttempt.bodyAsText()).code,
                unactivatedId,
            )
        }

        // The upstream catalogue returns only CALDER products, yet each of these agents must still
        // appear as a preview entry, so the listing route adds entries beyond what the tenant
        // catalogue returns.
        for (execId in listOf("ezra", "aria", "rhys", "juno", "orion", "soren", "axiom")) {
            // firstOrNull takes the first entry for each agent id, so one preview entry per agent
            // is enough to pass.
            val previewExec = catalogue.products.firstOrNull { it.canonicalAgentId == execId }
            assertNotNull(previewExec, execId)
            assertEquals("PREVIEW_ONLY", previewExec.availability, execId)
            assertTrue(previewExec.previewOnly, execId)
            assertFalse(previewExec.checkoutEnabled, execId)
            assertFalse(previewExec.checkoutAvailable, execId)
        }

    }
