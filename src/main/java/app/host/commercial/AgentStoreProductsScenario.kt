package app.host.commercial

import app.host.module.auth.HttpResponseResult
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ErrorResponse

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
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

/**
 * Drives the agent-store routes end to end against a stubbed control plane, covering the catalogue
 * list, the tenant-scoped alias, the workspace mismatch, the category boundaries and the product
 * detail, all for one signed-in personal workspace.
 */
internal suspend fun ApplicationTestBuilder.agentStoreProductsScenario(owner: AgentStoreRoutesTest) {
        val store = InMemoryCredentialStore()
        owner.seedSignedInSession(store, accountId = "acc-ind-1", workspaceId = "ws-ind-1")
        // The stub matches on method and URL suffix. Any request it does not recognise gets a 404
        // whose message names the URL, so a route that starts calling a new endpoint fails with
        // the offending path visible.
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            if (request.method == "GET" && request.endpoint.url.endsWith("/account/workspace")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = owner.flatWorkspaceJson(
                        workspaceId = "ws-ind-1",
                        tenantKind = "PERSONAL",
                        displayName = "Ada Personal Workspace",
                        callerRole = "OWNER",
                    ),
                )
            } else if (request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = owner.sampleControlPlaneCatalogueArrayJson(),
                )
            } else if (request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/discoverable")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = owner.sampleControlPlaneCatalogueArrayJson(),
                )
            } else if (request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-executive-calder")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = owner.sampleCalderProductObjectJson(),
                )
            } else {
                HttpResponseResult(
                    statusCode = 404,
                    body = """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""",
                )
            }
        }

        // The coordinator must share this store, otherwise the session seeded above would not be
        // visible to the routes.
        val coordinator = owner.createCoordinator(store, executor)
        application {
            install(ContentNegotiation) { json(owner.json) }
            routing {
                agentStoreRoutes(coordinator)
            }
        }

        val listResponse = client.get("/api/agent-store/products?devicePlatform=MACOS_DESKTOP")
        assertEquals(HttpStatusCode.OK, listResponse.status)
        // The catalogue depends on the caller, so the response must not be cached.
        assertEquals("no-store", listResponse.headers[HttpHeaders.CacheControl])
        val catalogue = owner.json.decodeFromString<AgentStoreCatalogueResponseDto>(listResponse.bodyAsText())
        assertEquals("acc-ind-1", catalogue.accountId)
        assertEquals("ws-ind-1", catalogue.workspaceId)
        // The workspace stub returns tenant kind PERSONAL, and this must surface as the INDIVIDUAL
        // customer type.
        assertEquals(StoreWorkspaceCustomerType.INDIVIDUAL, catalogue.workspaceType)
        assertEquals("MACOS_DESKTOP", catalogue.requestedSurface)
        assertTrue(catalogue.crossDeviceDiscoveryConsistent)

        val tenantAliasResponse =
            client.get("/api/tenants/ws-ind-1/agent-store/products?devicePlatform=PORTAL_WEB")
        assertEquals(HttpStatusCode.OK, tenantAliasResponse.status)

        // This tenant id differs from the session workspace, so the request is refused with 403
        // and WORKSPACE_MISMATCH. No platform parameter is needed to reach that check.
        val wrongTenantAliasResponse = client.get("/api/tenants/ws-foreign-999/agent-store/products")
        assertEquals(HttpStatusCode.Forbidden, wrongTenantAliasResponse.status)
        assertEquals(
            "WORKSPACE_MISMATCH",
            owner.json.decodeFromString<ErrorResponse>(wrongTenantAliasResponse.bodyAsText()).code,
        )

        // The catalogue holds only store products. Assessment, hosting and private-agent items
        // must not be listed; they are reported only as boundaries, checked below.
        assertTrue(
            catalogue.products.all { it.category == StoreCommercialCategory.COLTER_STORE_PRODUCT },
        )
        assertTrue(catalogue.products.all { it.publisher == "COLTER" })
        assertFalse(catalogue.products.any { it.productId.startsWith("assessment-") })
        assertFalse(catalogue.products.any { it.productId.startsWith("hosting-") })
        assertFalse(catalogue.products.any { it.productId.startsWith("private-agent-") })

        // getValue throws if a category has no boundary entry, so each of the three categories
        // must be present as well as hold its product id.
        val boundaryByCategory = catalogue.distinctCommercialBoundaries.associateBy { it.category }
        assertTrue(
            boundaryByCategory.getValue(StoreCommercialCategory.ASSESSMENT_ONE_TIME)
                .separatedProductIds
                .contains("assessment-executive-diagnostic"),
        )
        assertTrue(
            boundaryByCategory.getValue(StoreCommercialCategory.HOSTING_SUBSCRIPTION)
                .separatedProductIds
                .contains("hosting-managed-domain-suite"),
        )
        assertTrue(
            boundaryByCategory.getValue(StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT)
                .separatedProductIds
                .contains("private-agent-ops-helper"),
        )

        val calder = catalogue.products.firstOrNull { it.productId == "colter-executive-calder" }
        assertNotNull(calder)
        assertEquals("calder", calder.canonicalAgentId)
        assertEquals("EXECUTIVE_CALDER", calder.sourcePublisher)
        assertEquals("PUBLISHED", calder.availability)
        assertFalse(calder.previewOnly)
        assertTrue(calder.checkoutAvailable)
        assertTrue(calder.checkoutEnabled)
        // The verified effective price and the list price both equal 7900 minor units, so no
        // discount or adjustment applies here.
        assertEquals(7900L, calder.verifiedEffectivePriceMinor)
        assertEquals(7900L, calder.priceMinor)
        assertTrue(calder.plainEnglishPurpose.isNotBlank())
        assertTrue(calder.entitled)
        assertEquals("ENTITLED_INDIVIDUAL", calder.callerSeatStatus)
        assertNotNull(calder.remainingUsageAllowance)
        // Shows 288 of 300 monthly turns remaining for the entitled individual seat; the detail
        // below reports the 300 total.
        assertEquals(288, calder.remainingUsageAllowance?.monthlyTurnsRemaining)
        assertTrue(calder.runtimeReadiness.executiveRegistered)
        assertEquals("CALDER", calder.runtimeReadiness.executiveName)
        assertTrue(calder.runtimeReadiness.conversationSupported)
        assertTrue(calder.runtimeReadiness.modelRoutingCompatible)
        assertFalse(calder.usageLimits.unlimitedInferenceAllowed)

        // Orion is found by canonical agent id rather than product id. It must be listed as
        // preview only, with no checkout and only a proposed price.
        val orionPreview = catalogue.products.firstOrNull { it.canonicalAgentId == "orion" }
        assertNotNull(orionPreview)
        assertEquals("PREVIEW_ONLY", orionPreview.availability)
        assertTrue(orionPreview.previewOnly)
        assertFalse(orionPreview.checkoutAvailable)
        assertEquals("PROPOSED_PRICE", orionPreview.price.commercialStatus)

        val detailResponse = client.get("/api/agent-store/products/colter-executive-calder")
        assertEquals(HttpStatusCode.OK, detailResponse.status)
        val detail = owner.json.decodeFromString<AgentStoreProductDetailResponseDto>(detailResponse.bodyAsText())
        // The detail reports 16 required fields, and all of them are present. The assertions that
        // follow check that the product fields are populated.
        assertEquals(16, detail.requiredFieldCount)
        assertTrue(detail.allRequiredFieldsPresent)
        assertEquals("colter-executive-calder", detail.product.productId)
        assertEquals("calder", detail.product.canonicalAgentId)
        assertEquals("COLTER", detail.product.publisher)
        assertTrue(detail.product.purpose.isNotBlank())
        assertTrue(detail.product.plainEnglishPurpose.isNotBlank())
        assertTrue(detail.product.supportedCustomerTypes.isNotEmpty())
        assertEquals(7900L, detail.product.price.amountMinor)
        assertEquals(7900L, detail.product.verifiedEffectivePriceMinor)
        assertEquals("MONTHLY", detail.product.billingFrequency)
        assertTrue(detail.product.prerequisites.isNotEmpty())
        assertTrue(
            detail.product.includedTools.containsAll(listOf("obsidian.read", "financial.ledger.read")),
        )
        assertEquals(300, detail.product.usageLimits.monthlyTurns)
        assertEquals(2_000_000L, detail.product.usageLimits.monthlyTokenAllowance)
        assertTrue(detail.product.modelCompatibility.isNotEmpty())
        assertTrue(detail.product.integrationRequirements.isNotEmpty())
        assertTrue(detail.product.licenceScope.isNotBlank())
        assertTrue(detail.product.supportPolicy.isNotBlank())
        assertEquals("2.1.0", detail.product.productVersion)
        assertEquals("PUBLISHED", detail.product.availability)

        // An assessment product id is refused with 422 COMMERCIAL_CATEGORY_MISMATCH. The catch-all
        // stub above would return 404 for this id, so the refusal must come from the route before
        // or instead of that lookup.
        val assessmentRejected =
            client.get("/api/agent-store/products/assessment-executive-diagnostic")
        assertEquals(HttpStatusCode.UnprocessableEntity, assessmentRejected.status)
        assertEquals(
            "COMMERCIAL_CATEGORY_MISMATCH",
            owner.json.decodeFromString<ErrorResponse>(assessmentRejected.bodyAsText()).code,
        )
}
