package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.account.EntraHostConfig
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ModelRoutingService
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.host.module.auth.formEncode
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal class AgentStoreRoutesTest {

    // Runs the agent store catalogue, purchase, checkout, restore, refund and support escalation
    // routes against a recording control-plane executor.
    @Test
    fun agentStoreRoutesPersistCatalogueAndPurchaseLifecycle() =
        testApplication {
            // Before any HTTP traffic, the test asks the proxy allowlist directly about the eight
            // tenant-scoped method and path pairs it drives later. These are checkout order
            // creation and verification, restore, renew, cancel, usage packages, and the GET and
            // POST forms of support escalations. The paths use tenant org-acme-1 and the fixed ids
            // chk-m12-1 and pur-m12-1, the same ids the stub control plane answers for further
            // down.
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.POST,
                    "/tenants/org-acme-1/agent-store/checkout-orders",
                ),
            )
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.POST,
                    "/tenants/org-acme-1/agent-store/checkout-orders/chk-m12-1/verify",
                ),
            )
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.POST,
                    "/tenants/org-acme-1/agent-store/purchases/restore",
                ),
            )
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.POST,
                    "/tenants/org-acme-1/agent-store/purchases/pur-m12-1/renew",
                ),
            )
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.POST,
                    "/tenants/org-acme-1/agent-store/purchases/pur-m12-1/cancel",
                ),
            )
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.POST,
                    "/tenants/org-acme-1/agent-store/purchases/pur-m12-1/usage-packages",
                ),
            )
            // Support escalations are checked under both GET and POST. The same path is used later
            // both to list escalations and to create one, and the allowlist is keyed by method as
            // well as path.
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.GET,
                    "/tenants/org-acme-1/agent-store/support-escalations",
                ),
            )
            assertTrue(
                AgentStoreControlPlaneAllowlist.allows(
                    AgentStoreProxyMethod.POST,
                    "/tenants/org-acme-1/agent-store/support-escalations",
                ),
            )
            // The session is for account acc-org-owner-1 with personal workspace ws-ind-personal,
            // yet every request below names tenant org-acme-1. The stub's tenant reply reports
            // this account as an ACTIVE OWNER of the organisation. The enterprise role test shows
            // that OWNER is the role allowed to purchase and refund.
            val store = InMemoryCredentialStore()
            seedSignedInSession(store, "acc-org-owner-1", "ws-ind-personal")

            // Free marketplace agent: priceMinor 0, productKind FREE_AGENT, billing FREE, with the
            // financial-controls flag and checkoutEnabled both true at the top level. The test
            // later installs it with no payment channel and no device platform. It expects the
            // record to come back as FREE_AGENT over FREE_ACTIVATION.
            val freeAgentJson =
                """
                {
                  "productId": "mkt-kea-free-checklist",
                  "name": "Kea Free Checklist Agent",
                  "storeCategory": "MARKETPLACE_AGENT",
                  "productKind": "FREE_AGENT",
                  "billingModel": "FREE",
                  "publisher": "Kea Systems Ltd",
                  "publisherType": "THIRD_PARTY_DEVELOPER",
                  "plainEnglishPurpose": "Free NZ checklist helper with bounded monthly allowance.",
                  "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
                  "priceMinor": 0,
                  "verifiedEffectivePriceMinor": 0,
                  "currency": "NZD",
                  "billingFrequency": "FREE",
                  "prerequisites": ["Active verified workspace"],
                  "includedTools": ["knowledge.search"],
                  "usageLimits": {
                    "monthlyTurns": 50,
                    "monthlyTokenAllowance": 250000
                  },
                  "modelCompatibility": ["cheapest-capable-default"],
                  "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
                  "licenceScope": "WORKSPACE_ENTITLEMENT",
                  "supportPolicy": "Kea Systems Free Support Policy v1",
                  "productVersion": "1.0.0",
                  "availability": "AVAILABLE",
                  "mission12FinancialControlsPassed": true,
                  "checkoutEnabled": true,
                  "unlimitedInferenceIncluded": false,
                  "aiInferenceCostResponsibility": "BOUNDED_INCLUDED_ALLOWANCE",
                  "thirdPartyApiCostResponsibility": "PUBLISHER_ABSORBED",
                  "publisherSupportEmail": "support@kea.example.nz",
                  "commissionBps": 0,
                  "unsupportedUseDisclosures": ["No autonomous actions."]
                }
                """.trimIndent()
            // Paid agent whose commercial terms sit only inside commercialOffer: productKind,
            // billingModel, the financial-controls flag, the usage-pack price and sizes, the store
            // SKUs, and the commission as effectiveCommissionBps. The catalogue assertions expect
            // these to appear as flat fields of the listed product, for example commissionBps 2000
            // and usagePackPriceMinor 1900. They also expect top-level hasActivePlatformLicence
            // true to appear as activePlatformLicenceSatisfied, and checkoutEnabled to be true
            // although the fixture has no such key.
            val paidAgentJson =
                """
                {
                  "productId": "mkt-kea-paid-grid-auditor",
                  "name": "Kea Paid Grid Auditor",
                  "storeCategory": "MARKETPLACE_AGENT",
                  "publisher": "Kea Systems Ltd",
                  "publisherType": "THIRD_PARTY_DEVELOPER",
                  "plainEnglishPurpose": "Paid NZ electricity compliance auditor with optional usage packs.",
                  "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
                  "priceMinor": 7900,
                  "verifiedEffectivePriceMinor": 7900,
                  "currency": "NZD",
                  "billingFrequency": "MONTHLY",
                  "prerequisites": ["Active verified workspace"],
                  "includedTools": ["knowledge.search", "document.summarise", "citation.verify"],
                  "usageLimits": {
                    "monthlyTurns": 300,
                    "monthlyTokens": 1500000,
                    "maxMonthlySpendMinor": 25000
                  },
                  "modelCompatibility": ["cheapest-capable-default"],
                  "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
                  "licenceScope": "ASSIGNED_SEATS",
                  "supportPolicy": "Kea Systems Commercial Support Policy v1",
                  "productVersion": "2.1.0",
                  "availability": "AVAILABLE",
                  "hasActivePlatformLicence": true,
                  "optionalUsagePackEnabled": true,
                  "publisherSupportEmail": "support@kea.example.nz",
                  "commercialOffer": {
                    "commercialSalesActivated": true,
                    "mission12FinancialControlsPassed": true,
                    "productKind": "PAID_AGENT",
                    "billingModel": "MONTHLY_SUBSCRIPTION",
                    "requiresActivePlatformLicence": true,
                    "unlimitedInferenceIncluded": false,
                    "aiInferenceCostResponsibility": "BOUNDED_INCLUDED_ALLOWANCE",
                    "thirdPartyApiCostResponsibility": "CUSTOMER_BYO_KEY",
                    "optionalUsagePackEnabled": true,
                    "usagePackPriceMinor": 1900,
                    "usagePackExtraTurns": 100,
                    "usagePackExtraTokens": 500000,
                    "appleAppStoreSku": "nz.co.acme.mkt.kea.auditor.monthly",
                    "googlePlayProductId": "mkt_kea_auditor_monthly",
                    "cancellationPolicy": "Cancel anytime; access continues until end of billing period.",
                    "refundPolicy": "14-day governed refund window with immediate entitlement revocation.",
                    "effectiveCommissionBps": 2000
                  },
                  "unsupportedUseDisclosures": ["Does not execute live grid switching."]
                }
                """.trimIndent()
            // Annual TOOL_BUNDLE offered to organisations only. It lists the free and paid agents
            // above by id in bundledAgentProductIds and carries a separate bundleVersion. It is
            // bought later with five seats from MACOS_DESKTOP over REVOLUT.
            val bundleProductJson =
                """
                {
                  "productId": "mkt-kea-bundle-compliance-suite",
                  "name": "Kea Compliance Tool Bundle",
                  "storeCategory": "MARKETPLACE_AGENT",
                  "productKind": "TOOL_BUNDLE",
                  "billingModel": "ANNUAL_SUBSCRIPTION",
                  "publisher": "Kea Systems Ltd",
                  "publisherType": "THIRD_PARTY_DEVELOPER",
                  "plainEnglishPurpose": "Annual compliance agent and tool bundle.",
                  "supportedCustomerTypes": ["ORGANISATION"],
                  "priceMinor": 49900,
                  "verifiedEffectivePriceMinor": 49900,
                  "currency": "NZD",
                  "billingFrequency": "ANNUAL",
                  "prerequisites": ["Active verified workspace"],
                  "includedTools": ["knowledge.search", "report.generate_markdown"],
                  "bundledAgentProductIds": ["mkt-kea-free-checklist", "mkt-kea-paid-grid-auditor"],
                  "usageLimits": {
                    "monthlyTurns": 600,
                    "monthlyTokenAllowance": 3000000
                  },
                  "modelCompatibility": ["cheapest-capable-default"],
                  "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
                  "licenceScope": "ORGANISATION_ASSIGNED_SEAT",
                  "supportPolicy": "Kea Systems Enterprise Bundle Support v1",
                  "productVersion": "1.4.0",
                  "bundleVersion": "2026.11",
                  "availability": "AVAILABLE",
                  "mission12FinancialControlsPassed": true,
                  "checkoutEnabled": true,
                  "unsupportedUseDisclosures": ["Advisory compliance bundle only."]
                }
                """.trimIndent()
            // Paid agent that needs an active platform licence, which is reported as not
            // satisfied, together with a warning text. The test expects the catalogue to pass the
            // warning through word for word. It also expects the purchase and checkout-order
            // routes to refuse the agent with ADDITIONAL_PLATFORM_LICENCE_REQUIRED.
            val unlicensedPlatformProductJson =
                """
                {
                  "productId": "mkt-kea-licence-gated-agent",
                  "name": "Kea Platform-Licence-Gated Agent",
                  "storeCategory": "MARKETPLACE_AGENT",
                  "productKind": "PAID_AGENT",
                  "billingModel": "MONTHLY_SUBSCRIPTION",
                  "publisher": "Kea Systems Ltd",
                  "publisherType": "THIRD_PARTY_DEVELOPER",
                  "plainEnglishPurpose": "Requires an active platform licence.",
                  "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
                  "priceMinor": 3900,
                  "verifiedEffectivePriceMinor": 3900,
                  "currency": "NZD",
                  "billingFrequency": "MONTHLY",
                  "prerequisites": ["Active platform licence"],
                  "includedTools": ["knowledge.search"],
                  "usageLimits": {
                    "monthlyTurns": 100,
                    "monthlyTokenAllowance": 500000
                  },
                  "modelCompatibility": ["cheapest-capable-default"],
                  "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
                  "licenceScope": "ASSIGNED_SEATS",
                  "supportPolicy": "Kea Support Policy v1",
                  "productVersion": "1.0.0",
                  "availability": "AVAILABLE",
                  "mission12FinancialControlsPassed": true,
                  "checkoutEnabled": true,
                  "requiresActivePlatformLicence": true,
                  "activePlatformLicenceSatisfied": false,
                  "platformLicenceWarning": "Active ACME Enterprise platform licence required before purchasing this agent.",
                  "unsupportedUseDisclosures": ["Advisory only."]
                }
                """.trimIndent()
            // Product with mission12FinancialControlsPassed and checkoutEnabled both false. It is
            // used to show that a purchase and a checkout order both fail with 422
            // MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12, even with prerequisites and disclosures
            // accepted.
            val unactivatedM11ProductJson =
                """
                {
                  "productId": "mkt-kea-unactivated-m11",
                  "name": "Kea Unactivated M11 Agent",
                  "storeCategory": "MARKETPLACE_AGENT",
                  "publisher": "Kea Systems Ltd",
                  "publisherType": "THIRD_PARTY_DEVELOPER",
                  "plainEnglishPurpose": "Not yet activated for Mission 12 sales.",
                  "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
                  "priceMinor": 2900,
                  "verifiedEffectivePriceMinor": 2900,
                  "currency": "NZD",
                  "billingFrequency": "MONTHLY",
                  "prerequisites": ["Active workspace"],
                  "includedTools": ["knowledge.search"],
                  "usageLimits": {
                    "monthlyTurns": 100,
                    "monthlyTokenAllowance": 500000
                  },
                  "modelCompatibility": ["cheapest-capable-default"],
                  "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
                  "licenceScope": "ASSIGNED_SEATS",
                  "supportPolicy": "Kea Support Policy v1",
                  "productVersion": "1.0.0",
                  "availability": "AVAILABLE",
                  "mission12FinancialControlsPassed": false,
                  "checkoutEnabled": false,
                  "unsupportedUseDisclosures": ["Advisory only."]
                }
                """.trimIndent()

            // Every upstream call is appended to executor.requests and then answered by
            // storeControlPlaneResponse, which rewrites org-acme-1 to org-colter-1 before
            // matching. record stores the request before the responder runs. The recorded list
            // therefore keeps the original org-acme-1 URLs, which the forwarded-body check below
            // relies on only through a suffix match.
            val executor = RecordingStoreHttpExecutor { request ->
                storeControlPlaneResponse(
                    request,
                    freeAgentJson,
                    paidAgentJson,
                    bundleProductJson,
                    unlicensedPlatformProductJson,
                    unactivatedM11ProductJson,
                )
            }

            // The coordinator reads the seeded session from store and sends all control-plane
            // traffic through executor, so the routes see the stub as their backend.
            val coordinator = createCoordinator(store, executor)
            application {
                // Inside application this resolves to the Application extension at the end of this
                // class. That extension installs content negotiation with the given json and then
                // the routes, passing prodActivated from a default AgentStoreApiConfig.
                agentStoreRoutes(json, coordinator, config = AgentStoreApiConfig())
            }

            // The catalogue is served by the stub's list branch, which returns all five fixtures
            // in one array. Products are looked up by id below, so their order in the reply does
            // not matter.
            val catalogueRes = client.get("/api/tenants/org-acme-1/agent-store/products")
            assertEquals(HttpStatusCode.OK, catalogueRes.status)
            val catalogueDto =
                json.decodeFromString<AgentStoreCatalogueResponseDto>(catalogueRes.bodyAsText())

            val freeProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-free-checklist" },
            )
            // A free product is expected to stay purchasable: checkoutAvailable is true because
            // both the financial-controls flag and checkoutEnabled are true in its fixture, and
            // inference is bounded rather than unlimited.
            assertEquals("FREE_AGENT", freeProduct.productKind)
            assertEquals("FREE", freeProduct.billingModel)
            assertTrue(freeProduct.mission12FinancialControlsPassed)
            assertTrue(freeProduct.checkoutEnabled)
            assertTrue(freeProduct.checkoutAvailable)
            assertFalse(freeProduct.unlimitedInferenceIncluded)

            val paidProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-paid-grid-auditor" },
            )
            // These values exist only inside commercialOffer in the fixture. Each passing
            // assertion shows the catalogue reading the nested offer, with usage-pack sizes and
            // SKUs mapped to the listed product's own field names.
            assertEquals("PAID_AGENT", paidProduct.productKind)
            assertEquals("MONTHLY_SUBSCRIPTION", paidProduct.billingModel)
            assertTrue(paidProduct.mission12FinancialControlsPassed)
            assertTrue(paidProduct.checkoutEnabled)
            assertTrue(paidProduct.requiresActivePlatformLicence)
            assertTrue(paidProduct.activePlatformLicenceSatisfied)
            assertFalse(paidProduct.unlimitedInferenceIncluded)
            assertEquals("BOUNDED_INCLUDED_ALLOWANCE", paidProduct.aiInferenceCostResponsibility)
            assertEquals("CUSTOMER_BYO_KEY", paidProduct.thirdPartyApiCostResponsibility)
            // The fixture spells the flag optionalUsagePackEnabled, both at the top level and in
            // the offer. The listed product exposes it as optionalUsagePackageEnabled.
            assertTrue(paidProduct.optionalUsagePackageEnabled)
            assertEquals(1900L, paidProduct.usagePackPriceMinor)
            assertEquals(100, paidProduct.usagePackExtraTurns)
            assertEquals(500_000L, paidProduct.usagePackExtraTokens)
            assertEquals("nz.co.acme.mkt.kea.auditor.monthly", paidProduct.appleAppStoreSku)
            assertEquals("mkt_kea_auditor_monthly", paidProduct.googlePlayProductId)
            assertEquals("support@kea.example.nz", paidProduct.publisherSupportEmail)
            assertEquals(2000, paidProduct.commissionBps)

            val bundleProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-bundle-compliance-suite" },
            )
            assertEquals("TOOL_BUNDLE", bundleProduct.productKind)
            assertEquals("ANNUAL_SUBSCRIPTION", bundleProduct.billingModel)
            assertTrue(bundleProduct.checkoutEnabled)

            // The licence-gated product is still listed, with activePlatformLicenceSatisfied false
            // and its warning text intact, so a client can show why it cannot be bought.
            val licenceGatedProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-licence-gated-agent" },
            )
            assertTrue(licenceGatedProduct.requiresActivePlatformLicence)
            assertFalse(licenceGatedProduct.activePlatformLicenceSatisfied)
            assertEquals(
                "Active ACME Enterprise platform licence required before purchasing this agent.",
                licenceGatedProduct.platformLicenceWarning,
            )

            // The unactivated product is refused on both the purchase and the checkout-order route
            // with the same 422 code. The financial-controls gate is therefore expected in front
            // of both ways into checkout.
            val unactivatedPurchaseRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"mkt-kea-unactivated-m11","seatQuantity":1,"prerequisitesAccepted":true,"disclosedUnsupportedUseAccepted":true}""",
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, unactivatedPurchaseRes.status)
            assertEquals(
                "MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12",
                json.decodeFromString<ErrorResponse>(unactivatedPurchaseRes.bodyAsText()).code,
            )

            // The checkout-order body has no prerequisites or disclosures fields. The gate code
            // still comes back, so this refusal does not depend on those acceptances.
            val unactivatedCheckoutOrderRes =
                client.post("/api/tenants/org-acme-1/agent-store/checkout-orders") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"productId":"mkt-kea-unactivated-m11","seatQuantity":1,"devicePlatform":"WEB"}""",
                    )
                }
            assertEquals(HttpStatusCode.UnprocessableEntity, unactivatedCheckoutOrderRes.status)
            assertEquals(
                "MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12",
                json.decodeFromString<ErrorResponse>(unactivatedCheckoutOrderRes.bodyAsText()).code,
            )

            // The purchase carries every acceptance, so the 422 can only come from the platform
            // licence being reported unsatisfied. The checkout-order attempt that follows expects
            // the same code.
            val missingPlatformLicenceRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"mkt-kea-licence-gated-agent","seatQuantity":1,"prerequisitesAccepted":true,"disclosedUnsupportedUseAccepted":true}""",
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, missingPlatformLicenceRes.status)
            assertEquals(
                "ADDITIONAL_PLATFORM_LICENCE_REQUIRED",
                json.decodeFromString<ErrorResponse>(missingPlatformLicenceRes.bodyAsText()).code,
            )

            val missingPlatformLicenceOrderRes =
                client.post("/api/tenants/org-acme-1/agent-store/checkout-orders") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"productId":"mkt-kea-licence-gated-agent","seatQuantity":1,"devicePlatform":"WEB"}""",
                    )
                }
            assertEquals(HttpStatusCode.UnprocessableEntity, missingPlatformLicenceOrderRes.status)
            assertEquals(
                "ADDITIONAL_PLATFORM_LICENCE_REQUIRED",
                json.decodeFromString<ErrorResponse>(missingPlatformLicenceOrderRes.bodyAsText()).code,
            )

            // The install sends no payment channel. The stub prices mkt-kea-free-checklist at 0
            // and so sets productKind FREE_AGENT and billingFrequency FREE in its reply. The
            // route's answer is expected to report the FREE_ACTIVATION channel.
            val freeInstallRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"mkt-kea-free-checklist","seatQuantity":1,"prerequisitesAccepted":true,"disclosedUnsupportedUseAccepted":true}""",
                )
            }
            assertEquals(HttpStatusCode.Created, freeInstallRes.status)
            val freeRecord = json.decodeFromString<AgentStorePurchaseRecordDto>(freeInstallRes.bodyAsText())
            assertEquals("FREE_AGENT", freeRecord.productKind)
            assertEquals("FREE_ACTIVATION", freeRecord.paymentChannel)

            // Paid purchase from the web with three seats, two assigned members, a target group
            // and a department. The idempotency key travels in the X-Idempotency-Key header, not
            // in the body.
            val paidWebPurchaseRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                header("X-Idempotency-Key", "idem-web-paid-1")
                setBody(
                    """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 3,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "paymentChannel": "REVOLUT",
                      "devicePlatform": "WEB",
                      "expectedProductVersion": "2.1.0",
                      "billingModel": "MONTHLY_SUBSCRIPTION",
                      "targetGroupId": "grp-grid-ops",
                      "targetDepartmentId": "dept-compliance",
                      "assignedMemberIds": ["acc-org-owner-1", "acc-org-eng-2"]
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.Created, paidWebPurchaseRes.status)
            // The lookup takes the newest recorded POST whose URL ends in /agent-store/purchases.
            // The earlier free install also matches, which is why last is used. The lookup must
            // run before the bundle purchase below, which would otherwise be the newest match.
            val forwardedRequest = executor.requests.last {
                it.method == "POST" && it.endpoint.url.endsWith("/agent-store/purchases")
            }
            // The forwarded body shows the host's rewrite of the client request. REVOLUT becomes
            // REVOLUT_MERCHANT_SUBSCRIPTION, billingModel is sent as billingCycle, and the header
            // key becomes idempotencyKey. The group, department and both member ids are passed on.
            val forwardedWebBody = json.parseToJsonElement(forwardedRequest.body ?: "").jsonObject
            assertEquals("REVOLUT_MERCHANT_SUBSCRIPTION", forwardedWebBody["paymentChannel"]?.jsonPrimitive?.contentOrNull)
            assertEquals("MONTHLY_SUBSCRIPTION", forwardedWebBody["billingCycle"]?.jsonPrimitive?.contentOrNull)
            assertEquals("WEB", forwardedWebBody["devicePlatform"]?.jsonPrimitive?.contentOrNull)
            assertEquals("2.1.0", forwardedWebBody["expectedProductVersion"]?.jsonPrimitive?.contentOrNull)
            assertEquals("idem-web-paid-1", forwardedWebBody["idempotencyKey"]?.jsonPrimitive?.contentOrNull)
            assertEquals("grp-grid-ops", forwardedWebBody["targetGroupId"]?.jsonPrimitive?.contentOrNull)
            assertEquals("dept-compliance", forwardedWebBody["targetDepartmentId"]?.jsonPrimitive?.contentOrNull)
            assertEquals(2, forwardedWebBody["assignedMemberIds"]?.jsonArray?.size)

            // The bundle is bought from a desktop platform over REVOLUT with five seats and an
            // annual billing model. The stub answers every such purchase POST with 201, so this
            // checks that the host lets the request through to the stub.
            val bundlePurchaseRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "mkt-kea-bundle-compliance-suite",
                      "seatQuantity": 5,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "paymentChannel": "REVOLUT",
                      "devicePlatform": "MACOS_DESKTOP",
                      "billingModel": "ANNUAL_SUBSCRIPTION"
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.Created, bundlePurchaseRes.status)

            // The stub answers every checkout-order POST for the tenant with id chk-m12-1 and
            // status PENDING_SETTLEMENT. That is the id the verify call next uses, so the two
            // requests must run in this order.
            val createOrderRes =
                client.post("/api/tenants/org-acme-1/agent-store/checkout-orders") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"productId":"mkt-kea-paid-grid-auditor","seatQuantity":3,"paymentChannel":"REVOLUT","devicePlatform":"WEB"}""",
                    )
                }
            assertEquals(HttpStatusCode.Created, createOrderRes.status)

            // Verification sends only a revolutOrderId. The stub replies SETTLED with a new
            // purchase id, and the test checks only the 200.
            val verifyOrderRes =
                client.post("/api/tenants/org-acme-1/agent-store/checkout-orders/chk-m12-1/verify") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"revolutOrderId":"rev-ord-999"}""")
                }
            assertEquals(HttpStatusCode.OK, verifyOrderRes.status)

            // Five mobile platform spellings, including the store-qualified forms and IOS-IPHONE,
            // are each refused for REVOLUT on both the purchase and the checkout-order route with
            // 403 EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED. The checkout-order body here carries no
            // seat count.
            for (mobilePlatform in listOf("IOS", "ANDROID", "IOS_APP_STORE", "ANDROID_PLAY_STORE", "IOS-IPHONE")) {
                val mobileRevolutPurchaseDenied = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "$mobilePlatform",
                      "paymentChannel": "REVOLUT"
                    }
                    """.trimIndent(),
                    )
                }
                assertEquals(HttpStatusCode.Forbidden, mobileRevolutPurchaseDenied.status)
                assertEquals(
                    "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                    json.decodeFromString<ErrorResponse>(mobileRevolutPurchaseDenied.bodyAsText()).code,
                )

                val mobileCheckoutOrderDenied =
                    client.post("/api/tenants/org-acme-1/agent-store/checkout-orders") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"productId":"mkt-kea-paid-grid-auditor","devicePlatform":"$mobilePlatform","paymentChannel":"REVOLUT"}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, mobileCheckoutOrderDenied.status)
                assertEquals(
                    "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                    json.decodeFromString<ErrorResponse>(mobileCheckoutOrderDenied.bodyAsText()).code,
                )
            }

            // On IOS, the free channels, PADDLE and HOSTED_CHECKOUT are refused for the paid agent
            // with the same 403 as Revolut. The only mobile purchases this test expects to succeed
            // are the native receipt ones further down.
            for (forbiddenMobileChannel in listOf("FREE", "FREE_ACTIVATION", "PADDLE", "HOSTED_CHECKOUT")) {
                val paidIosForbiddenChannelRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "IOS",
                      "paymentChannel": "$forbiddenMobileChannel"
                    }
                    """.trimIndent(),
                    )
                }
                assertEquals(HttpStatusCode.Forbidden, paidIosForbiddenChannelRes.status)
                assertEquals(
                    "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                    json.decodeFromString<ErrorResponse>(paidIosForbiddenChannelRes.bodyAsText()).code,
                )
            }

            // The device platform header wins over a body that claims to be on the web.
            val headerVsBodySpoofRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                // The body names the full REVOLUT_MERCHANT_SUBSCRIPTION channel rather than the
                // REVOLUT alias, so the refusal does not rest on the short spelling being mapped.
                header("X-Colter-Device-Platform", "IOS")
                setBody(
                    """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "WEB",
                      "paymentChannel": "REVOLUT_MERCHANT_SUBSCRIPTION"
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.Forbidden, headerVsBodySpoofRes.status)
            assertEquals(
                "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                json.decodeFromString<ErrorResponse>(headerVsBodySpoofRes.bodyAsText()).code,
            )

            // The header says IOS while the body says ANDROID and offers a Google Play receipt.
            // Body platform and channel agree with each other, so the expected 422
            // INVALID_NATIVE_STORE_RECEIPT_PLATFORM can only come from matching the receipt
            // against the header's IOS.
            val crossMobileHeaderBodyRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                header("X-Colter-Device-Platform", "IOS")
                setBody(
                    """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "ANDROID",
                      "paymentChannel": "NATIVE_GOOGLE_PLAY_RECEIPT",
                      "verificationReceiptId": "gpa.1234"
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, crossMobileHeaderBodyRes.status)
            assertEquals(
                "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                json.decodeFromString<ErrorResponse>(crossMobileHeaderBodyRes.bodyAsText()).code,
            )

            // The same mismatch without a header: the body says IOS but the receipt channel is
            // Google Play, and the same 422 code is expected.
            val mismatchedPlatformReceiptRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "IOS",
                      "paymentChannel": "NATIVE_GOOGLE_PLAY_RECEIPT",
                      "verificationReceiptId": "gpa.1234"
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, mismatchedPlatformReceiptRes.status)
            assertEquals(
                "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                json.decodeFromString<ErrorResponse>(mismatchedPlatformReceiptRes.bodyAsText()).code,
            )

            // An Apple receipt channel on IOS with no verificationReceiptId is refused with 422
            // NATIVE_RECEIPT_VERIFICATION_REQUIRED before any purchase record exists.
            val missingReceiptIdRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "IOS",
                      "paymentChannel": "NATIVE_APPLE_APP_STORE_RECEIPT"
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, missingReceiptIdRes.status)
            assertEquals(
                "NATIVE_RECEIPT_VERIFICATION_REQUIRED",
                json.decodeFromString<ErrorResponse>(missingReceiptIdRes.bodyAsText()).code,
            )

            // The stub copies the forwarded paymentChannel and verificationReceiptId into its
            // purchase reply. These checks therefore pass when the host forwards both unchanged
            // and returns them in the record.
            val iosIapPurchaseRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "IOS",
                      "paymentChannel": "NATIVE_APPLE_APP_STORE_RECEIPT",
                      "verificationReceiptId": "apple-jws-receipt-2026-001"
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.Created, iosIapPurchaseRes.status)
            val iosPurchaseRecord = json.decodeFromString<AgentStorePurchaseRecordDto>(iosIapPurchaseRes.bodyAsText())
            assertEquals("NATIVE_APPLE_APP_STORE_RECEIPT", iosPurchaseRecord.paymentChannel)
            assertEquals("apple-jws-receipt-2026-001", iosPurchaseRecord.verificationReceiptId)

            // The Android counterpart: ANDROID with a Google Play receipt id is accepted with 201,
            // and the record carries the channel and token as sent.
            val androidIapPurchaseRes = client.post("/api/tenants/org-acme-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """
                    {
                      "productId": "mkt-kea-paid-grid-auditor",
                      "seatQuantity": 1,
                      "prerequisitesAccepted": true,
                      "disclosedUnsupportedUseAccepted": true,
                      "devicePlatform": "ANDROID",
                      "paymentChannel": "NATIVE_GOOGLE_PLAY_RECEIPT",
                      "verificationReceiptId": "google-play-token-2026-002"
                    }
                    """.trimIndent(),
                )
            }
            assertEquals(HttpStatusCode.Created, androidIapPurchaseRes.status)
            val androidPurchaseRecord =
                json.decodeFromString<AgentStorePurchaseRecordDto>(androidIapPurchaseRes.bodyAsText())
            assertEquals("NATIVE_GOOGLE_PLAY_RECEIPT", androidPurchaseRecord.paymentChannel)
            assertEquals("google-play-token-2026-002", androidPurchaseRecord.verificationReceiptId)

            // Restore names IOS, the Apple receipt channel and one receipt id. The stub answers
            // any restore POST with status RESTORED, so the check covers the route passing the
            // request through.
            val restoreRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/restore") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"devicePlatform":"IOS","paymentChannel":"NATIVE_APPLE_APP_STORE_RECEIPT","receiptIds":["apple-jws-receipt-2026-001"]}""",
                    )
                }
            assertEquals(HttpStatusCode.OK, restoreRes.status)
            val restoreStatus = json.parseToJsonElement(restoreRes.bodyAsText())
                .jsonObject["status"]?.jsonPrimitive?.contentOrNull
            assertEquals("RESTORED", restoreStatus)

            // This restore lists a Revolut merchant subscription receipt and names no device
            // platform. The test expects 403 EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED, so restore
            // refuses web-checkout receipts even without a mobile platform.
            val restoreExternalDeniedRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/restore") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"restorableReceipts":[{"receiptId":"rev-ord-1","paymentChannel":"REVOLUT_MERCHANT_SUBSCRIPTION"}]}""",
                    )
                }
            assertEquals(HttpStatusCode.Forbidden, restoreExternalDeniedRes.status)
            assertEquals(
                "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED",
                json.decodeFromString<ErrorResponse>(restoreExternalDeniedRes.bodyAsText()).code,
            )

            // The top-up targets the fixed purchase pur-m12-1 with quantity 1. The stub replies
            // with 100 extra turns, the same figure as usagePackExtraTurns for one pack of the
            // paid agent.
            val usagePackTopUpRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/pur-m12-1/usage-packages") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"quantity":1,"paymentChannel":"REVOLUT","devicePlatform":"WEB"}""")
                }
            assertEquals(HttpStatusCode.OK, usagePackTopUpRes.status)
            val extraTurns = json.parseToJsonElement(usagePackTopUpRes.bodyAsText())
                .jsonObject["extraTurnsPurchased"]?.jsonPrimitive?.intOrNull
            assertEquals(100, extraTurns)

            // Renew sends only a settlement reference. The stub's reply names the next period, and
            // the test checks the 200 only.
            val renewRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/pur-m12-1/renew") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"settlementReference":"rev-renew-001"}""")
                }
            assertEquals(HttpStatusCode.OK, renewRes.status)

            // The stub replies with status CANCELLED_PENDING_PERIOD_END. The check shows the route
            // returns the control plane's status rather than its own.
            val cancelRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/pur-m12-1/cancel") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"reason":"Customer requested cancellation"}""")
                }
            assertEquals(HttpStatusCode.OK, cancelRes.status)
            val cancelStatus = json.parseToJsonElement(cancelRes.bodyAsText())
                .jsonObject["status"]?.jsonPrimitive?.contentOrNull
            assertEquals("CANCELLED_PENDING_PERIOD_END", cancelStatus)

            // The refund is addressed by product id, not purchase id. The stub nests the record
            // under a purchase key, while the test decodes the route's answer as a bare purchase
            // record with status REVOKED_REFUNDED.
            val refundRevokeRes =
                client.post("/api/tenants/org-acme-1/agent-store/products/mkt-kea-paid-grid-auditor/refund-revoke") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"reason":"Governed refund and immediate entitlement revocation"}""")
                }
            assertEquals(HttpStatusCode.OK, refundRevokeRes.status)
            val refundedRecord =
                json.decodeFromString<AgentStorePurchaseRecordDto>(refundRevokeRes.bodyAsText())
            assertEquals("REVOKED_REFUNDED", refundedRecord.status)

            // Creating an escalation names the product, the purchase, a category and a summary.
            // The stub answers 201 regardless of the body.
            val createEscalationRes =
                client.post("/api/tenants/org-acme-1/agent-store/support-escalations") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"productId":"mkt-kea-paid-grid-auditor","purchaseId":"pur-m12-1","category":"TECHNICAL_SUPPORT","summary":"Checklist citation mismatch"}""",
                    )
                }
            assertEquals(HttpStatusCode.Created, createEscalationRes.status)

            // The stub's list reply always holds exactly one escalation, so the count of 1 does
            // not depend on the create call above.
            val listEscalationsRes =
                client.get("/api/tenants/org-acme-1/agent-store/support-escalations")
            assertEquals(HttpStatusCode.OK, listEscalationsRes.status)
            val escalationCount = json.parseToJsonElement(listEscalationsRes.bodyAsText())
                .jsonObject["escalations"]
                ?.jsonArray
                ?.size
            assertEquals(1, escalationCount)
        }

    /** An organisation member uses a bundle through an assigned seat; seats are assigned and revoked by member id. */
    @Test
    fun organisationSeatUsageAndSeatChangesRelayTheControlPlane() = testApplication {
        // The session's workspace is the organisation ws-org-1 itself, so the untenanted
        // /api/agent-store paths used below resolve to the stub's /tenants/ws-org-1 replies.
        val store = InMemoryCredentialStore()
        seedSignedInSession(store, accountId = "acc-org-assigned", workspaceId = "ws-org-1")
        // The stub plays organisation workspace ws-org-1, where acc-org-assigned is ADMIN. It has
        // one ACTIVE five-seat bundle purchase unlocking six tools and two agents, and one seat
        // held by acc-org-assigned. It also answers seat assignment, seat revocation and usage
        // consumption on that bundle. Anything else gets 404.
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            when {
                // The workspace reply reports type BUSINESS and role ADMIN. The catalogue
                // assertion below expects BUSINESS to surface as the ORGANISATION workspace type.
                request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                    HttpResponseResult(
                        statusCode = 200,
                        body = flatWorkspaceJson("ws-org-1", "BUSINESS", "Colter Holdings Ltd", "ADMIN"),
                    )
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-org-1/agent-store/products") ->
                    HttpResponseResult(200, sampleControlPlaneCatalogueArrayJson())
                // The purchase list carries unlockedToolIds and a usage limits snapshot of 500
                // turns, 5,000,000 tokens and 50000 minor units of spend. The consume assertions
                // below compare the unlocked tools and allowances against these.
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
                // The seat list holds a single ACTIVE seat for acc-org-assigned. A caller whose
                // account id is absent from this list has no seat on the bundle.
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
                    // Assertions inside a responder run on the executor call. A wrong
                    // memberAccountId or licenceRole throws out of the route's upstream call
                    // rather than from the test body.
                    val forwarded = json.parseToJsonElement(requireNotNull(request.body)).jsonObject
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
                // Revocation is addressed by member id in the URL path. The reply is the same seat
                // with status REVOKED and a revokedAt time.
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
                    // The forwarded consume body must carry turns 1, tokens 4000, spendMinor 120
                    // and the tool id. The client's canonicalAgentId and
                    // generalWorkspaceSeatActive are not checked here.
                    val forwarded = json.parseToJsonElement(requireNotNull(request.body)).jsonObject
                    assertEquals(1, forwarded["turns"]?.jsonPrimitive?.intOrNull)
                    assertEquals(4000, forwarded["tokens"]?.jsonPrimitive?.intOrNull)
                    assertEquals(120L, forwarded["spendMinor"]?.jsonPrimitive?.longOrNull)
                    assertEquals("calder.xero.reconcile", forwarded["toolId"]?.jsonPrimitive?.content)
                    // The remaining figures are consistent with their limits. Turns: 500 − 13 =
                    // 487. Tokens: 5,000,000 − 28,000 = 4,972,000. Spend: 50000 − 1320 = 48680.
                    // The route assertions below read used and remaining turns and tokens from
                    // here.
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
        val coordinator = createCoordinator(store, executor)

        application {
            // This test installs content negotiation and routing itself instead of using the
            // helper extension, with the same json and no prodActivated argument.
            install(ContentNegotiation) {
                json(json)
            }
            routing {
                agentStoreRoutes(coordinator)
            }
        }

        // The sample catalogue includes private-agent-ops-helper owned by ws-ind-1, not ws-org-1.
        // The test expects privateWorkspaceAgents to be empty for this organisation.
        val orgCatalogueResp = client.get("/api/tenants/ws-org-1/agent-store/products")
        assertEquals(HttpStatusCode.OK, orgCatalogueResp.status)
        val orgCatalogue =
            json.decodeFromString<AgentStoreCatalogueResponseDto>(orgCatalogueResp.bodyAsText())
        assertEquals(StoreWorkspaceCustomerType.ORGANISATION, orgCatalogue.workspaceType)
        assertTrue(orgCatalogue.privateWorkspaceAgents.isEmpty())

        // Consumption uses the untenanted path. The expected answer identifies account
        // acc-org-assigned in workspace ws-org-1 under licence mode
        // ORGANISATION_BUNDLE_ASSIGNED_SEAT.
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
        // Used and remaining counts come from the stub's remainingAllowance: 13 turns used leave
        // 487, and 28,000 tokens used leave 4,972,000. unlimitedInferenceGranted stays false.
        val allowed =
            json.decodeFromString<AgentStoreUsageConsumeResponseDto>(assignedResponse.bodyAsText())
        assertTrue(allowed.allowed)
        assertEquals("usage-entry-1", allowed.usageEntryId)
        assertEquals("acc-org-assigned", allowed.accountId)
        assertEquals("ws-org-1", allowed.workspaceId)
        assertEquals("ORGANISATION_BUNDLE_ASSIGNED_SEAT", allowed.licenceMode)
        assertTrue(allowed.unlockedTools.containsAll(listOf("calder.forecast.model", "calder.xero.reconcile", "calder.cashflow.stress")))
        assertEquals(13, allowed.usedMonthlyTurns)
        assertEquals(487, allowed.remainingMonthlyTurns)
        assertEquals(28_000L, allowed.usedMonthlyTokens)
        assertEquals(4_972_000L, allowed.remainingMonthlyTokens)
        assertNotNull(allowed.remainingAllowance)
        assertEquals(487, allowed.remainingAllowance?.monthlyTurnsRemaining)
        assertFalse(allowed.unlimitedInferenceGranted)

        // unlicensed.root.shell is not among the bundle's six unlocked tools, so the expected
        // refusal is 403 STORE_TOOL_NOT_UNLOCKED even though the caller holds a seat.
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
        assertEquals("STORE_TOOL_NOT_UNLOCKED", json.decodeFromString<ErrorResponse>(lockedToolResponse.bodyAsText()).code)

        // Seeding again overwrites the session's account id with acc-org-unassigned-employee in
        // the same workspace. The stub's seat list names only acc-org-assigned, so this caller is
        // expected to get 403 ASSIGNED_STORE_SEAT_REQUIRED, even with generalWorkspaceSeatActive
        // true.
        seedSignedInSession(store, accountId = "acc-org-unassigned-employee", workspaceId = "ws-org-1")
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
            json.decodeFromString<ErrorResponse>(unassignedResponse.bodyAsText()).code,
        )

        // Switches the session back to the seat holder before the seat changes below.
        seedSignedInSession(store, accountId = "acc-org-assigned", workspaceId = "ws-org-1")
        // The assignment is answered with a seat list DTO built from the stub's single created
        // seat, so exactly one assigned seat is expected, for acc-org-new-member and ACTIVE.
        val assignSeatResponse = client.post("/api/agent-store/products/colter-bundle-calder-financial-suite/seats") {
            contentType(ContentType.Application.Json)
            setBody("""{"memberAccountId":"acc-org-new-member","licenceRole":"AGENT_ASSIGNED_USER"}""")
        }
        assertEquals(HttpStatusCode.Created, assignSeatResponse.status)
        val seatList = json.decodeFromString<AgentStoreSeatListResponseDto>(assignSeatResponse.bodyAsText())
        assertEquals(1, seatList.assignedSeats.size)
        assertEquals("acc-org-new-member", seatList.assignedSeats.first().memberAccountId)
        assertEquals("ACTIVE", seatList.assignedSeats.first().status)

        // The DELETE names the member in the path. The answer is decoded as a seat list whose
        // first entry now carries status REVOKED.
        val deleteSeatResponse = client.delete(
            "/api/agent-store/products/colter-bundle-calder-financial-suite/seats/acc-org-new-member",
        )
        assertEquals(HttpStatusCode.OK, deleteSeatResponse.status)
        val revokedSeatList =
            json.decodeFromString<AgentStoreSeatListResponseDto>(deleteSeatResponse.bodyAsText())
        assertEquals("REVOKED", revokedSeatList.assignedSeats.first().status)
    }

    /** A marketplace agent whose publisher has not passed the financial controls is listed but cannot be bought, live or sandbox. */
    @Test
    fun marketplaceCheckoutStaysGatedUntilFinancialControlsPass() = testApplication {
        // The fixture sets checkoutEnabled true but has no mission12FinancialControlsPassed key.
        // The listing is expected to show checkoutEnabled false and gate code
        // MISSION_12_FINANCIAL_CONTROLS_REQUIRED, so an absent flag counts as not passed.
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
        seedSignedInSession(store, "acc-org-owner-1", "ws-ind-personal")
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { req ->
            val url = req.endpoint.url
            when {
                // The session's own workspace is personal. Requests for tenant org-colter-1 are
                // answered by the tenant reply below, which gives the caller an ACTIVE OWNER
                // membership with an assigned licence.
                req.method == "GET" && url.endsWith("/account/workspace") ->
                    HttpResponseResult(
                        statusCode = 200,
                        body = flatWorkspaceJson(
                            workspaceId = "ws-ind-personal",
                            workspaceType = "PERSONAL",
                            workspaceName = "Personal Workspace",
                            workspaceRole = "OWNER",
                        ),
                    )
                req.method == "GET" && url.endsWith("/tenants/org-colter-1") ->
                    HttpResponseResult(
                        statusCode = 200,
                        body = """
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
                req.method == "GET" && url.endsWith("/tenants/org-colter-1/memberships") ->
                    HttpResponseResult(
                        statusCode = 200,
                        body = "[{\"membershipId\":\"mem-1\",\"accountId\":\"acc-org-owner-1\",\"role\":\"OWNER\",\"status\":\"ACTIVE\"}]",
                    )
                // The detail branch must come before the list branch. Both use contains, and the
                // detail URL contains the list path, so the reverse order would answer a detail
                // request with the whole array.
                req.method == "GET" && url.contains("/tenants/org-colter-1/agent-store/products/mkt-kea-grid-compliance-assistant") ->
                    HttpResponseResult(statusCode = 200, body = marketplaceProductJson)
                // The list reply adds a PRIVATE_WORKSPACE_AGENT item. The test expects it to be
                // kept out of the products list.
                req.method == "GET" && url.contains("/tenants/org-colter-1/agent-store/products") ->
                    HttpResponseResult(
                        statusCode = 200,
                        body = "[$marketplaceProductJson, {\"productId\":\"private-custom-1\",\"storeCategory\":\"PRIVATE_WORKSPACE_AGENT\",\"publisher\":\"Cust\"}]",
                    )
                else ->
                    HttpResponseResult(statusCode = 404, body = """{"code":"NOT_FOUND","message":"Unexpected $url"}""")
            }
        }
        val coordinator = createCoordinator(store, executor)
        application {
            // The receiver-qualified name picks the test's json property explicitly inside the
            // ContentNegotiation block.
            install(ContentNegotiation) { json(this@AgentStoreRoutesTest.json) }
            routing { agentStoreRoutes(coordinator) }
        }

        val catalogueRes = client.get("/api/tenants/org-colter-1/agent-store/products")
        assertEquals(HttpStatusCode.OK, catalogueRes.status)
        val catalogueDto = json.decodeFromString<AgentStoreCatalogueResponseDto>(catalogueRes.bodyAsText())
        assertFalse(catalogueDto.products.any { it.productId == "private-custom-1" })
        val mktProduct = assertNotNull(catalogueDto.products.firstOrNull { it.productId == "mkt-kea-grid-compliance-assistant" })
        assertEquals("mkt-kea-grid-compliance-assistant", mktProduct.productId)
        assertEquals("MARKETPLACE_AGENT", mktProduct.storeCategory)
        assertEquals("Kea Systems Ltd", mktProduct.publisher)
        assertEquals("THIRD_PARTY_DEVELOPER", mktProduct.publisherType)
        assertEquals("AVAILABLE", mktProduct.availability)
        assertFalse(mktProduct.checkoutEnabled)
        assertFalse(mktProduct.checkoutAvailable)
        assertEquals("MISSION_12_FINANCIAL_CONTROLS_REQUIRED", mktProduct.financialGateCode)
        assertFalse(mktProduct.mission12FinancialControlsPassed)

        // Both a live and a sandbox purchase are refused with the same 422 code, so the
        // sandboxPurchase flag does not bypass the financial-controls gate.
        for (sandbox in listOf(false, true)) {
            val gated = client.post("/api/tenants/org-colter-1/agent-store/purchases") {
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
            assertEquals(HttpStatusCode.UnprocessableEntity, gated.status)
            val err = json.decodeFromString<ErrorResponse>(gated.bodyAsText())
            assertEquals("MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12", err.code)
        }
        // Gated purchases must never reach the upstream purchase endpoint.
        assertTrue(executor.requests.none { it.method == "POST" && it.endpoint.url.endsWith("/purchases") })
    }

    /** The same catalogue on every surface; usage within, at and over the allowance; a refunded or revoked purchase stops execution. */
    @Test
    fun usageAllowanceRefundAndRevocationGateStoreExecution() = testApplication {
        // The session is an individual account acc-ind-1 in personal workspace ws-ind-1. Each
        // untenanted route call below resolves to the stub's /tenants/ws-ind-1 URLs.
        val credentialStore = InMemoryCredentialStore()
        seedSignedInSession(credentialStore, accountId = "acc-ind-1", workspaceId = "ws-ind-1")

        // Control-plane state served by the recording executor; changed between requests below.
        var cpPurchaseStatus = "ACTIVE"
        // The purchase starts one turn below its 300-turn limit and 5,000 tokens below its
        // 2,000,000-token allowance, so the first consume of 1 turn lands exactly on the turn
        // limit.
        var cpPurchaseUsedTurns = 299
        var cpPurchaseUsedTokens = 1_995_000L
        // When true, the consume branch answers 422 ALLOWANCE_EXCEEDED whatever the counters say,
        // standing in for the control plane's own denial.
        var cpRejectAllowanceExceeded = false

        // Kotlin lambdas capture local vars by reference, so each reply is built from the values
        // these vars hold at the moment of that upstream call, not when the executor was created.
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            when {
                request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") -> {
                    HttpResponseResult(
                        statusCode = HttpStatusCode.OK.value,
                        body = flatWorkspaceJson(
                            workspaceId = "ws-ind-1",
                            workspaceType = "PERSONAL",
                            workspaceName = "Ada Personal",
                            workspaceRole = "OWNER"
                        )
                    )
                }
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products") -> {
                    HttpResponseResult(HttpStatusCode.OK.value, sampleControlPlaneCatalogueArrayJson())
                }
                // Status and used counters are interpolated from the captured vars. Changing them
                // between requests changes what the host sees on its next purchase lookup.
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/purchases") -> {
                    HttpResponseResult(
                        statusCode = HttpStatusCode.OK.value,
                        body =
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
                    // The denial text names the 300-turn limit. The test only reads the code,
                    // ALLOWANCE_EXCEEDED, from the route's answer.
                    if (cpRejectAllowanceExceeded) {
                        HttpResponseResult(
                            statusCode = HttpStatusCode.UnprocessableEntity.value,
                            body =
                                "{\"code\":\"ALLOWANCE_EXCEEDED\",\"message\":\"ALLOWANCE_EXCEEDED: monthlyTurns limit (300) exceeded for colter-executive-calder\"}"
                        )
                    } else {
                        // This reply is shaped for the boundary call. Turns are 299 + 1 = 300 of
                        // 300, leaving 0. Tokens are 1,995,000 + 4,000 = 1,999,000 of 2,000,000,
                        // leaving 1,000.
                        HttpResponseResult(
                            statusCode = HttpStatusCode.OK.value,
                            body =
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
                    // The refund branch flips the captured status, so every later purchase lookup
                    // reports REVOKED_REFUNDED until the test sets another value.
                    cpPurchaseStatus = "REVOKED_REFUNDED"
                    HttpResponseResult(
                        statusCode = HttpStatusCode.OK.value,
                        body =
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
                    body = """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}"""
                )
            }
        }
        val coordinator = createCoordinator(credentialStore, executor)
        // The gate gets the coordinator and a ModelRoutingService that looks up a canonical agent
        // id in CanonicalExecutiveRuntimeRegistry and yields its manifest, or null for an unknown
        // id. The same gate instance goes to the routes and is also called directly after the
        // refund.
        val storeGate = AgentStoreExecutionGate(
            coordinator = coordinator,
            modelRoutingService = ModelRoutingService { agentId ->
                CanonicalExecutiveRuntimeRegistry.definition(agentId)?.manifest
            }
        )
        application {
            install(ContentNegotiation) { json(json) }
            routing {
                agentStoreRoutes(
                    agentStoreCoordinator = coordinator,
                    agentStoreExecutionGate = storeGate
                )
            }
        }

        // The catalogue is fetched once per surface. Each product is reduced to an
        // id@version:availability key, and every surface's key list must equal the PORTAL_WEB list
        // in the same order.
        val platformSurfaces = listOf("PORTAL_WEB", "MACOS_DESKTOP", "IOS_MOBILE", "ANDROID_MOBILE")
        val discoveredProductIdsBySurface = linkedMapOf<String, List<String>>()
        for (surface in platformSurfaces) {
            val discoveryResponse = client.get("/api/agent-store/products?devicePlatform=$surface")
            assertEquals(HttpStatusCode.OK, discoveryResponse.status)
            val discoveryBody = discoveryResponse.bodyAsText()
            val parsed = json.decodeFromString(AgentStoreCatalogueResponseDto.serializer(), discoveryBody)
            // requestedSurface must echo the query parameter, so the response tells which surface
            // asked even though its products are the same.
            assertEquals(surface, parsed.requestedSurface)
            discoveredProductIdsBySurface[surface] =
                parsed.products.map { "${it.productId}@${it.productVersion}:${it.availability}" }
        }
        val baselineProducts = discoveredProductIdsBySurface.getValue("PORTAL_WEB")
        for (surface in platformSurfaces) {
            assertEquals(
                baselineProducts,
                discoveredProductIdsBySurface.getValue(surface)
            )
        }

        // Boundary case: with 299 turns used, one more turn is accepted with 200, and the answer
        // reports 0 turns and 1,000 tokens remaining, as traced in the stub reply above.
        val allowanceConsumeBoundary = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":4000}""")
        }
        assertEquals(HttpStatusCode.OK, allowanceConsumeBoundary.status)
        val boundaryBody = json.decodeFromString(
            AgentStoreUsageConsumeResponseDto.serializer(),
            allowanceConsumeBoundary.bodyAsText()
        )
        assertEquals(0, boundaryBody.remainingMonthlyTurns)
        assertEquals(1_000L, boundaryBody.remainingMonthlyTokens)

        // Now 300 of 300 turns are used, so one more turn would make 301. The stub would still
        // answer the consume POST with 200 here, so the expected 429 ALLOWANCE_EXCEEDED has to
        // come from the host side.
        cpPurchaseUsedTurns = 300
        cpPurchaseUsedTokens = 1_999_000L
        val allowanceExceededConsume = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500}""")
        }
        assertEquals(HttpStatusCode.TooManyRequests, allowanceExceededConsume.status)
        assertEquals(
            "ALLOWANCE_EXCEEDED",
            json.decodeFromString(ErrorResponse.serializer(), allowanceExceededConsume.bodyAsText()).code
        )

        // The counters now show plenty of room, 10 of 300 turns. The stub rejects with 422, and
        // the test expects the host to pass that denial on as 429 with the control plane's code.
        cpPurchaseUsedTurns = 10
        cpPurchaseUsedTokens = 10_000L
        cpRejectAllowanceExceeded = true
        val cpAuthoritativeDenial = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500}""")
        }
        assertEquals(HttpStatusCode.TooManyRequests, cpAuthoritativeDenial.status)
        assertEquals(
            "ALLOWANCE_EXCEEDED",
            json.decodeFromString(ErrorResponse.serializer(), cpAuthoritativeDenial.bodyAsText()).code
        )
        // The flag is reset so the remaining calls are not refused by the stub's forced denial.
        cpRejectAllowanceExceeded = false

        // With room left on the counters and the stub no longer forcing a denial, a request for
        // unlimited inference is still expected to be refused with 429 ALLOWANCE_EXCEEDED.
        val unlimitedDeniedResponse = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500,"requestUnlimitedInference":true}""")
        }
        assertEquals(HttpStatusCode.TooManyRequests, unlimitedDeniedResponse.status)
        assertEquals(
            "ALLOWANCE_EXCEEDED",
            json.decodeFromString(ErrorResponse.serializer(), unlimitedDeniedResponse.bodyAsText()).code
        )

        // Refund through the route. The stub flips the captured status to REVOKED_REFUNDED as a
        // side effect, which the direct gate call below depends on.
        val refundRevokeResponse = client.post("/api/agent-store/products/colter-executive-calder/refund-revoke") {
            contentType(ContentType.Application.Json)
            setBody("""{"reason":"Customer requested refund"}""")
        }
        assertEquals(HttpStatusCode.OK, refundRevokeResponse.status)
        val refundedReceipt = json.decodeFromString(
            AgentStorePurchaseRecordDto.serializer(),
            refundRevokeResponse.bodyAsText()
        )
        assertEquals("REVOKED_REFUNDED", refundedReceipt.status)

        // The gate is called directly, without HTTP, for the session's local workspace. It must
        // return a Denied decision that carries both the HTTP status (403) and the code
        // STORE_ENTITLEMENT_REFUNDED.
        val refundedConsumeAttempt = AgentStoreUsageConsumeRequestDto(
            turns = 1,
            tokens = 500,
            canonicalAgentId = "calder"
        )
        val refundedDecision = storeGate.authorizeAndConsumeForLocalWorkspace(
            productId = "colter-executive-calder",
            request = refundedConsumeAttempt
        )
        assertIs<AgentStoreGateDecision.Denied>(refundedDecision)
        assertEquals(HttpStatusCode.Forbidden.value, refundedDecision.httpStatus)
        assertEquals("STORE_ENTITLEMENT_REFUNDED", refundedDecision.code)

        // A plain REVOKED status gives a different code from a refund: STORE_ENTITLEMENT_REVOKED,
        // also at 403.
        cpPurchaseStatus = "REVOKED"
        val revokedConsumeAttempt = client.post("/api/agent-store/products/colter-executive-calder/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody("""{"canonicalAgentId":"calder","turns":1,"tokens":500}""")
        }
        assertEquals(HttpStatusCode.Forbidden, revokedConsumeAttempt.status)
        assertEquals(
            "STORE_ENTITLEMENT_REVOKED",
            json.decodeFromString(ErrorResponse.serializer(), revokedConsumeAttempt.bodyAsText()).code
        )

    }

    /** Per-role gate matrix of an organisation: who may read, buy, assign seats and refund; a suspended membership reads nothing. */
    @Test
    fun enterpriseRolesGateStorePurchasesSeatsAndRefunds() = testApplication {
        // ---------- Per-role gate matrix (coordinator-level, via real routes) ---------------------

        val store = InMemoryCredentialStore()
        // The caller's account, role and membership status live in captured vars. The stub's
        // tenant and purchase replies interpolate them on every call, so changing one of these
        // vars moves the next request into another row of the role matrix.
        var currentCallerAccountId = "acc-emp-1"
        var currentCallerRole = "EMPLOYEE"
        var currentMembershipStatus = "ACTIVE"
        // Only the account id is seeded here. The role and membership status the routes see come
        // from the tenant reply, not from the session.
        seedSignedInSession(store, currentCallerAccountId, "ws-ind-personal")

        // Stubbed control plane; the tenant and purchase replies reflect the current caller's account, role and membership status.
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            when {
                request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                    HttpResponseResult(200, flatWorkspaceJson("ws-ind-personal", "PERSONAL", "Personal Workspace", "OWNER"))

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
                    HttpResponseResult(200, sampleControlPlaneCatalogueArrayJson())

                // The detail reply reuses the organisation-only fixture with its product id
                // replaced, so the bundle's detail reports ORGANISATION as the only supported
                // customer type.
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite") ->
                    HttpResponseResult(200, sampleOrgOnlyProductDetailJson().replace("colter-org-board-suite", "colter-bundle-calder-financial-suite"))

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

        val coordinator = createCoordinator(store, executor)

        application {
            install(ContentNegotiation) { json(json) }
            routing { agentStoreRoutes(coordinator) }
        }

        // The catalogue is read as EMPLOYEE. It reports workspace org-colter-1 as an ORGANISATION,
        // even though the session's own workspace is personal.
        val empCatalogueResp = client.get("/api/tenants/org-colter-1/agent-store/products")
        assertEquals(HttpStatusCode.OK, empCatalogueResp.status)
        val empCatalogue = json.decodeFromString<AgentStoreCatalogueResponseDto>(empCatalogueResp.bodyAsText())
        assertEquals("org-colter-1", empCatalogue.workspaceId)
        assertEquals(StoreWorkspaceCustomerType.ORGANISATION, empCatalogue.workspaceType)

        // --- EMPLOYEE / READ_ONLY_ANALYST / DEPARTMENT_MANAGER: purchase + seats + refund all denied at 403.

        for (nonAdminRole in listOf("EMPLOYEE", "READ_ONLY_ANALYST", "DEPARTMENT_MANAGER")) {
            // Setting the role var before the calls changes the tenant reply the next request
            // sees. All three requests in each pass are expected to be refused with 403
            // INSUFFICIENT_ENTERPRISE_ROLE.
            currentCallerRole = nonAdminRole
            val purchaseDenied = client.post("/api/tenants/org-colter-1/agent-store/purchases") {
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"colter-bundle-calder-financial-suite","seatQuantity":5,"prerequisitesAccepted":true}""",
                )
            }
            assertEquals(HttpStatusCode.Forbidden, purchaseDenied.status)
            assertEquals(
                "INSUFFICIENT_ENTERPRISE_ROLE",
                json.decodeFromString<ErrorResponse>(purchaseDenied.bodyAsText()).code,
            )

            val seatDenied = client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats") {
                contentType(ContentType.Application.Json)
                setBody("""{"memberAccountId":"acc-emp-1","licenceRole":"AGENT_ASSIGNED_USER"}""")
            }
            assertEquals(HttpStatusCode.Forbidden, seatDenied.status)
            assertEquals("INSUFFICIENT_ENTERPRISE_ROLE", json.decodeFromString<ErrorResponse>(seatDenied.bodyAsText()).code)

            val refundDenied = client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/refund-revoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"reason":"Unauthorized attempt"}""")
            }
            assertEquals(HttpStatusCode.Forbidden, refundDenied.status)
            assertEquals("INSUFFICIENT_ENTERPRISE_ROLE", json.decodeFromString<ErrorResponse>(refundDenied.bodyAsText()).code)
        }

        // --- AI_ADMIN: purchase + refund denied (403); seat assign + revoke allowed.

        currentCallerAccountId = "acc-ai-admin-1"
        currentCallerRole = "AI_ADMIN"
        seedSignedInSession(store, currentCallerAccountId, "ws-ind-personal")

        val aiAdminPurchaseDenied = client.post("/api/tenants/org-colter-1/agent-store/purchases") {
            contentType(ContentType.Application.Json)
            setBody(
                """{"productId":"colter-bundle-calder-financial-suite","seatQuantity":5,"prerequisitesAccepted":true}""",
            )
        }
        assertEquals(HttpStatusCode.Forbidden, aiAdminPurchaseDenied.status)

        // The stub's seat reply always names acc-emp-1, matching the member in this request and
        // the DELETE path that follows.
        val aiAdminSeatAssigned = client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats") {
            contentType(ContentType.Application.Json)
            setBody("""{"memberAccountId":"acc-emp-1","licenceRole":"AGENT_ASSIGNED_USER"}""")
        }
        assertEquals(HttpStatusCode.Created, aiAdminSeatAssigned.status)

        val aiAdminSeatRevoked = client.delete("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/seats/acc-emp-1")
        assertEquals(HttpStatusCode.OK, aiAdminSeatRevoked.status)

        val aiAdminRefundDenied = client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/refund-revoke") {
            contentType(ContentType.Application.Json)
            setBody("""{"reason":"AI admin cannot refund"}""")
        }
        assertEquals(HttpStatusCode.Forbidden, aiAdminRefundDenied.status)

        // --- ENTERPRISE_ADMIN and OWNER: purchase + refund allowed.

        for (execAdminRole in listOf("ENTERPRISE_ADMIN", "OWNER")) {
            currentCallerAccountId = "acc-admin-1"
            currentCallerRole = execAdminRole
            seedSignedInSession(store, currentCallerAccountId, "ws-ind-personal")

            val adminPurchased = client.post("/api/tenants/org-colter-1/agent-store/purchases") {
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

            val adminRefunded = client.post("/api/tenants/org-colter-1/agent-store/products/colter-bundle-calder-financial-suite/refund-revoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"reason":"Admin refund"}""")
            }
            assertEquals(HttpStatusCode.OK, adminRefunded.status)
        }

        // --- suspended membership: the catalogue is refused at 403.

        currentMembershipStatus = "SUSPENDED"
        // After the admin loop, the role is still OWNER. Only the membership status has changed,
        // so the 403 TENANT_MEMBERSHIP_INACTIVE comes from the SUSPENDED status alone.
        val suspendedDenied = client.get("/api/tenants/org-colter-1/agent-store/products")
        assertEquals(HttpStatusCode.Forbidden, suspendedDenied.status)
        assertEquals(
            "TENANT_MEMBERSHIP_INACTIVE",
            json.decodeFromString<ErrorResponse>(suspendedDenied.bodyAsText()).code,
        )
    }

    /** A personal workspace buys only an available product for individuals, with its disclosures accepted and one seat. */
    @Test
    fun individualPurchaseChecksDisclosureCustomerTypeAvailabilityAndSeats() = testApplication {
        // Individual account acc-ind-1 in personal workspace ws-ind-1. Every purchase below goes
        // through the untenanted path and so resolves to /tenants/ws-ind-1.
        val individualStore = InMemoryCredentialStore()
        seedSignedInSession(individualStore, accountId = "acc-ind-1", workspaceId = "ws-ind-1")
        val individualExecutor =
            AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
                when {
                    request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                        HttpResponseResult(
                            statusCode = 200,
                            body = flatWorkspaceJson(
                                workspaceId = "ws-ind-1",
                                workspaceType = "PERSONAL",
                                workspaceName = "Ada Personal",
                                workspaceRole = "OWNER",
                            ),
                        )

                    request.method == "GET" &&
                        request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-executive-calder") ->
                        HttpResponseResult(
                            statusCode = 200,
                            body = sampleCalderProductObjectJson(),
                        )

                    request.method == "GET" &&
                        request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-org-board-suite") ->
                        HttpResponseResult(
                            statusCode = 200,
                            body = sampleOrgOnlyProductDetailJson(),
                        )

                    request.method == "GET" &&
                        request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-executive-orion") ->
                        HttpResponseResult(
                            statusCode = 200,
                            body = samplePreviewOnlyProductDetailJson(),
                        )

                    request.method == "POST" &&
                        request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/purchases") -> {
                        // Only the last, valid purchase should reach this branch. Its forwarded
                        // body must carry the product, accepted prerequisites, one seat, the
                        // settlement reference and sandboxPurchase false. Any mismatch throws from
                        // inside the upstream call.
                        val forwarded = json.parseToJsonElement(requireNotNull(request.body)).jsonObject
                        assertEquals("colter-executive-calder", forwarded["productId"]?.jsonPrimitive?.content)
                        assertEquals(true, forwarded["prerequisitesAccepted"]?.jsonPrimitive?.booleanOrNull)
                        assertEquals(1, forwarded["seatQuantity"]?.jsonPrimitive?.intOrNull)
                        assertEquals("revolut-settle-001", forwarded["settlementReference"]?.jsonPrimitive?.content)
                        assertEquals(false, forwarded["sandboxPurchase"]?.jsonPrimitive?.booleanOrNull)
                        // The reply uses purchasedProductVersion and purchasedByAccountId. The
                        // assertions at the end expect the route's record to expose them as
                        // productVersion and accountId, with customerType INDIVIDUAL as the
                        // workspace type.
                        HttpResponseResult(
                            statusCode = 201,
                            body =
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
                        body = """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""",
                    )
                }
            }
        val coordinator =
            createCoordinator(individualStore, individualExecutor)
        // Content negotiation uses the same json instance that decodes the responses, so
        // both sides serialise with matching settings.
        application {
            install(ContentNegotiation) {
                json(json)
            }
            routing {
                agentStoreRoutes(coordinator)
            }
        }

        // prerequisitesAccepted false is refused with 422 PREREQUISITE_DISCLOSURE_REQUIRED, which
        // names the missing acceptance rather than any product problem.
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
        assertEquals(HttpStatusCode.UnprocessableEntity, missingDisclosure.status)
        assertEquals(
            "PREREQUISITE_DISCLOSURE_REQUIRED",
            json.decodeFromString<ErrorResponse>(
                missingDisclosure.bodyAsText(),
            ).code,
        )

        // The organisation-only product is refused for a personal workspace with 403
        // UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE, though every acceptance is given.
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
        assertEquals(HttpStatusCode.Forbidden, unsupportedType.status)
        assertEquals(
            "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
            json.decodeFromString<ErrorResponse>(
                unsupportedType.bodyAsText(),
            ).code,
        )

        // The ORION fixture is PREVIEW_ONLY with checkout disabled and a proposed price. Buying it
        // is refused with 422 STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE.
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
        assertEquals(HttpStatusCode.UnprocessableEntity, previewRejected.status)
        assertEquals(
            "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE",
            json.decodeFromString<ErrorResponse>(
                previewRejected.bodyAsText(),
            ).code,
        )

        // An individual may hold only one seat. Asking for 3 of an otherwise purchasable product
        // is refused with 422 INVALID_INDIVIDUAL_SEAT_COUNT.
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
            json.decodeFromString<ErrorResponse>(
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
        // The record's 7900 price and unlocked calder.forecast.model come from the stub's purchase
        // reply, not from the request.
        assertEquals(HttpStatusCode.Created, purchased.status)
        val purchaseRecord = json.decodeFromString<AgentStorePurchaseRecordDto>(purchased.bodyAsText())
        assertEquals("pur-ind-calder-1", purchaseRecord.purchaseId)
        assertEquals("ws-ind-1", purchaseRecord.tenantId)
        assertEquals("acc-ind-1", purchaseRecord.accountId)
        assertEquals(StoreWorkspaceCustomerType.INDIVIDUAL, purchaseRecord.workspaceType)
        assertEquals("2.1.0", purchaseRecord.productVersion)
        assertEquals("2.1.0", purchaseRecord.purchasedProductVersion)
        assertEquals(1, purchaseRecord.seatQuantity)
        assertEquals(7900L, purchaseRecord.verifiedPriceMinor)
        assertTrue(purchaseRecord.unlockedToolIds.contains("calder.forecast.model"))
    }

    /** Checks that the store listing downgrades every product outside the activation set to preview and refuses buying it. */
    @Test
    fun unactivatedProductsAreListedAsPreviewAndRefused() = testApplication {
        // A personal production workspace whose catalogue mixes one activated executive with
        // first-party products outside the activation list.
        val store = InMemoryCredentialStore()
        seedSignedInSession(store, "acc-prod-1", "ws-prod-1")
        // The specialist, tool pack and bundle fixtures are PUBLISHED with an ACTIVE_PRICE and
        // checkout enabled. The test expects the listing to overrule all three because none of
        // them is in the activation list.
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
        // The free guide has no commercialStatus and a price of 0. It is not in the activation
        // list either, yet it is expected to stay PUBLISHED.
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
        // An included tool with checkout disabled; it is expected to stay not purchasable.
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
        // The stub's list reply. The three downgraded products also have their own detail replies,
        // which the purchase and checkout-order attempts below may request.
        val catalogueJson =
            "[$execCalderJson,$specialistJson,$freeGuideJson,$includedToolJson,$boardPackToolJson,$suiteBundleJson]"
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            when {
                request.method == "GET" && request.endpoint.url.endsWith("/account/workspace") ->
                    HttpResponseResult(
                        200,
                        flatWorkspaceJson("ws-prod-1", "PERSONAL", "Prod Workspace", "OWNER"),
                    )
                request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-prod-1/agent-store/products") ->
                    HttpResponseResult(200, catalogueJson)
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
        // The flag and the comma-separated id list give the commercially activated set. Of the
        // stub's products, only exec-calder appears in that list.
        val prodActivated = resolveHostedCommerciallyActivatedStoreProducts(
            true,
            "exec-calder,pro",
        )

        application {
            install(ContentNegotiation) { json(json) }
            // prodActivated is handed to the routes, so the listing and purchase gates apply the
            // activation set computed above.
            routing { agentStoreRoutes(coordinator, prodActivated = prodActivated) }
        }

        val listResponse = client.get("/api/agent-store/products")
        assertEquals(HttpStatusCode.OK, listResponse.status)
        val catalogue = json.decodeFromString<AgentStoreCatalogueResponseDto>(listResponse.bodyAsText())
        val byId = catalogue.products.associateBy { it.productId }

        // The activated executive keeps its PUBLISHED state and checkout, and it is not marked
        // preview.
        val calder = assertNotNull(byId["exec-calder"])
        assertEquals("PUBLISHED", calder.availability)
        assertTrue(calder.checkoutEnabled)
        assertTrue(calder.checkoutAvailable)
        assertFalse(calder.previewOnly)

        val freeGuide = assertNotNull(byId["colter-agent-workspace-guide"])
        assertEquals("PUBLISHED", freeGuide.availability)
        assertEquals(0L, freeGuide.priceMinor)

        val includedTool = assertNotNull(byId["calder-tool-cashflow-variance"])
        assertFalse(includedTool.checkoutEnabled)
        assertFalse(includedTool.checkoutAvailable)

        // Each product outside the activation set is expected to list as PREVIEW_ONLY with
        // checkout off and its price downgraded to PROPOSED_PRICE. Its gate code is
        // COMMERCIAL_CHECKOUT_NOT_ACTIVATED. Both the purchase and checkout-order routes must
        // refuse it with 422.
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
            assertEquals("PROPOSED_PRICE", item.price.commercialStatus, unactivatedId)
            assertEquals("COMMERCIAL_CHECKOUT_NOT_ACTIVATED", item.financialGateCode, unactivatedId)
            // Each attempt carries its own idempotency key built from the product id, so the
            // attempts in the loop never share a key.
            val purchaseAttempt = client.post("/api/agent-store/purchases") {
                header("Idempotency-Key", "idem-unact-$unactivatedId")
                contentType(ContentType.Application.Json)
                setBody(
                    """{"productId":"$unactivatedId","devicePlatform":"PORTAL_WEB","paymentChannel":"REVOLUT_HOSTED_CHECKOUT","seatQuantity":1}""",
                )
            }
            assertEquals(HttpStatusCode.UnprocessableEntity, purchaseAttempt.status, unactivatedId)
            assertEquals(
                "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE",
                json.decodeFromString<ErrorResponse>(purchaseAttempt.bodyAsText()).code,
                unactivatedId,
            )
            val checkoutOrderAttempt = client.post("/api/agent-store/checkout-orders") {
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

        // The stub catalogue has no product for these seven canonical agents. The listing is
        // expected to supply a preview entry for each, with checkout off.
        for (execId in listOf("ezra", "aria", "rhys", "juno", "orion", "soren", "axiom")) {
            val previewExec = catalogue.products.firstOrNull { it.canonicalAgentId == execId }
            assertNotNull(previewExec, execId)
            assertEquals("PREVIEW_ONLY", previewExec.availability, execId)
            assertTrue(previewExec.previewOnly, execId)
            assertFalse(previewExec.checkoutEnabled, execId)
            assertFalse(previewExec.checkoutAvailable, execId)
        }

    }

    /** The catalogue list, the tenant-scoped alias, the workspace mismatch, the category boundaries and the product detail of one personal workspace. */
    @Test
    fun tenantFormUsageConsumeGatesTheNamedTenant() = testApplication {
        // Tenant-form consumption for org-1, where the caller is an ACTIVE MEMBER.
        val store = InMemoryCredentialStore()
        seedSignedInSession(store, accountId = "acc-ind-1", workspaceId = "ws-ind-1")
        // These stub branches match on URL only, for any method. The purchase list for org-1 is
        // empty, and no /account/workspace branch exists, so such a call would get 404.
        val executor = RecordingStoreHttpExecutor { request ->
            when {
                request.endpoint.url.endsWith("/tenants/org-1") -> HttpResponseResult(
                    200, """{"tenant":{"tenantId":"org-1","tenantType":"ORGANISATION"},"callerMembership":{"accountId":"acc-ind-1","role":"MEMBER","status":"ACTIVE"}}""",
                )
                request.endpoint.url.endsWith("/tenants/org-1/agent-store/purchases") -> HttpResponseResult(200, "[]")
                else -> HttpResponseResult(404, """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""")
            }
        }
        application { configureAgentStoreTestApplication(this, createCoordinator(store, executor)) }
        // With no purchase for the named tenant, consumption is refused with 403
        // STORE_ENTITLEMENT_REQUIRED, though the session's own workspace is ws-ind-1.
        val response = client.post("/api/tenants/org-1/agent-store/products/colter-executive-calder/usage-consume") {
            contentType(ContentType.Application.Json)
            setBody("""{"turns":1,"tokens":10}""")
        }
        assertEquals(HttpStatusCode.Forbidden, response.status)
        assertEquals("STORE_ENTITLEMENT_REQUIRED", json.decodeFromString(ErrorResponse.serializer(), response.bodyAsText()).code)
    }

    @Test
    fun catalogueListsStoreProductsWithBoundariesAndDetail() = testApplication {
        // Personal workspace ws-ind-1. The stub serves the same sample catalogue for both the
        // products and the discoverable paths, plus the CALDER detail.
        val store = InMemoryCredentialStore()
        seedSignedInSession(store, accountId = "acc-ind-1", workspaceId = "ws-ind-1")
        val executor = AgentStoreRoutesTest.RecordingStoreHttpExecutor { request ->
            if (request.method == "GET" && request.endpoint.url.endsWith("/account/workspace")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = flatWorkspaceJson(
                        workspaceId = "ws-ind-1",
                        workspaceType = "PERSONAL",
                        workspaceName = "Ada Personal Workspace",
                        workspaceRole = "OWNER",
                    ),
                )
            } else if (request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = sampleControlPlaneCatalogueArrayJson(),
                )
            } else if (request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/discoverable")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = sampleControlPlaneCatalogueArrayJson(),
                )
            } else if (request.method == "GET" && request.endpoint.url.endsWith("/tenants/ws-ind-1/agent-store/products/colter-executive-calder")) {
                HttpResponseResult(
                    statusCode = 200,
                    body = sampleCalderProductObjectJson(),
                )
            } else {
                HttpResponseResult(
                    statusCode = 404,
                    body = """{"code":"NOT_FOUND","message":"unhandled ${request.endpoint.url}"}""",
                )
            }
        }

        val coordinator = createCoordinator(store, executor)
        application {
            install(ContentNegotiation) { json(json) }
            routing {
                agentStoreRoutes(coordinator)
            }
        }

        val listResponse = client.get("/api/agent-store/products?devicePlatform=MACOS_DESKTOP")
        assertEquals(HttpStatusCode.OK, listResponse.status)
        // The listing must be sent with Cache-Control no-store, since it carries per-caller
        // entitlement and allowance data.
        assertEquals("no-store", listResponse.headers[HttpHeaders.CacheControl])
        val catalogue = json.decodeFromString<AgentStoreCatalogueResponseDto>(listResponse.bodyAsText())
        assertEquals("acc-ind-1", catalogue.accountId)
        assertEquals("ws-ind-1", catalogue.workspaceId)
        assertEquals(StoreWorkspaceCustomerType.INDIVIDUAL, catalogue.workspaceType)
        // The surface requested as a query parameter is echoed back, and the response states that
        // discovery is consistent across devices.
        assertEquals("MACOS_DESKTOP", catalogue.requestedSurface)
        assertTrue(catalogue.crossDeviceDiscoveryConsistent)

        val tenantAliasResponse =
            client.get("/api/tenants/ws-ind-1/agent-store/products?devicePlatform=PORTAL_WEB")
        assertEquals(HttpStatusCode.OK, tenantAliasResponse.status)

        // A tenant id other than the session's workspace is refused with 403 WORKSPACE_MISMATCH.
        // The stub is never asked for that tenant, so the check happens before any control-plane
        // lookup.
        val wrongTenantAliasResponse = client.get("/api/tenants/ws-foreign-999/agent-store/products")
        assertEquals(HttpStatusCode.Forbidden, wrongTenantAliasResponse.status)
        assertEquals(
            "WORKSPACE_MISMATCH",
            json.decodeFromString<ErrorResponse>(wrongTenantAliasResponse.bodyAsText()).code,
        )

        // Assessment, hosting and private-agent items are left out of products, so every remaining
        // product is a COLTER store product from publisher COLTER.
        assertTrue(
            catalogue.products.all { it.category == StoreCommercialCategory.COLTER_STORE_PRODUCT },
        )
        assertTrue(catalogue.products.all { it.publisher == "COLTER" })
        assertFalse(catalogue.products.any { it.productId.startsWith("assessment-") })
        assertFalse(catalogue.products.any { it.productId.startsWith("hosting-") })
        assertFalse(catalogue.products.any { it.productId.startsWith("private-agent-") })

        // Each excluded item is reported under distinctCommercialBoundaries by category, with its
        // product id listed as separated. getValue throws if a category is missing entirely.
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
        // The fixture's publisher EXECUTIVE_CALDER is kept as sourcePublisher, while publisher is
        // reported as COLTER.
        assertEquals("EXECUTIVE_CALDER", calder.sourcePublisher)
        assertEquals("PUBLISHED", calder.availability)
        assertFalse(calder.previewOnly)
        assertTrue(calder.checkoutAvailable)
        assertTrue(calder.checkoutEnabled)
        assertEquals(7900L, calder.verifiedEffectivePriceMinor)
        assertEquals(7900L, calder.priceMinor)
        assertTrue(calder.plainEnglishPurpose.isNotBlank())
        assertTrue(calder.entitled)
        assertEquals("ENTITLED_INDIVIDUAL", calder.callerSeatStatus)
        assertNotNull(calder.remainingUsageAllowance)
        // 288 remaining follows from the fixture's allowance: 300 monthly turns minus 12 consumed.
        assertEquals(288, calder.remainingUsageAllowance?.monthlyTurnsRemaining)
        assertTrue(calder.runtimeReadiness.executiveRegistered)
        assertEquals("CALDER", calder.runtimeReadiness.executiveName)
        assertTrue(calder.runtimeReadiness.conversationSupported)
        assertTrue(calder.runtimeReadiness.modelRoutingCompatible)
        assertFalse(calder.usageLimits.unlimitedInferenceAllowed)

        // The sample catalogue has no ORION entry, so this preview with a proposed price comes
        // from the listing itself.
        val orionPreview = catalogue.products.firstOrNull { it.canonicalAgentId == "orion" }
        assertNotNull(orionPreview)
        assertEquals("PREVIEW_ONLY", orionPreview.availability)
        assertTrue(orionPreview.previewOnly)
        assertFalse(orionPreview.checkoutAvailable)
        assertEquals("PROPOSED_PRICE", orionPreview.price.commercialStatus)

        val detailResponse = client.get("/api/agent-store/products/colter-executive-calder")
        assertEquals(HttpStatusCode.OK, detailResponse.status)
        val detail = json.decodeFromString<AgentStoreProductDetailResponseDto>(detailResponse.bodyAsText())
        // The detail response counts 16 required fields and confirms they are all present for
        // CALDER. The assertions below check the individual fields.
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

        // An assessment product requested through the store's detail path is refused with 422
        // COMMERCIAL_CATEGORY_MISMATCH rather than being served.
        val assessmentRejected =
            client.get("/api/agent-store/products/assessment-executive-diagnostic")
        assertEquals(HttpStatusCode.UnprocessableEntity, assessmentRejected.status)
        assertEquals(
            "COMMERCIAL_CATEGORY_MISMATCH",
            json.decodeFromString<ErrorResponse>(assessmentRejected.bodyAsText()).code,
        )
    }

    // Canned backend responses for the agent store routes test, chosen by request method and URL.
    // Anything not matched answers 404 so unexpected calls show up in the assertions.
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun agentStoreFakeResponse(
        freeAgentJson: String,
        paidAgentJson: String,
        bundleProductJson: String,
        unlicensedPlatformProductJson: String,
        unactivatedM11ProductJson: String,
        req: AgentStoreRoutesTest.RecordedStoreRequest,
    ): HttpResponseResult {
        val url = req.endpoint.url
        // Branches are tried in order, and the first match wins. Each product-detail branch uses
        // contains on a URL that also contains the list path, so every detail branch must stay
        // above the list branch. Otherwise, a detail request would get the whole array.
        return when {
            req.method == "GET" && url.endsWith("/account/workspace") ->
                HttpResponseResult(
                    200,
                    flatWorkspaceJson("ws-ind-personal", "PERSONAL", "Personal Workspace", "OWNER"),
                )
            // The exact endsWith check answers only the tenant record itself, giving
            // acc-org-owner-1 an ACTIVE OWNER membership with an assigned licence. Longer tenant
            // paths fall through to the branches below.
            req.method == "GET" && url.endsWith("/tenants/org-colter-1") ->
                HttpResponseResult(
                    200,
                    """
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
            req.method == "GET" &&
                url.contains("/tenants/org-colter-1/agent-store/products/mkt-kea-free-checklist") ->
                HttpResponseResult(200, freeAgentJson)
            req.method == "GET" &&
                url.contains("/tenants/org-colter-1/agent-store/products/mkt-kea-paid-grid-auditor") ->
                HttpResponseResult(200, paidAgentJson)
            req.method == "GET" &&
                url.contains("/tenants/org-colter-1/agent-store/products/mkt-kea-bundle-compliance-suite") ->
                HttpResponseResult(200, bundleProductJson)
            req.method == "GET" &&
                url.contains("/tenants/org-colter-1/agent-store/products/mkt-kea-licence-gated-agent") ->
                HttpResponseResult(200, unlicensedPlatformProductJson)
            req.method == "GET" &&
                url.contains("/tenants/org-colter-1/agent-store/products/mkt-kea-unactivated-m11") ->
                HttpResponseResult(200, unactivatedM11ProductJson)
            // The list reply is the five fixtures in one JSON array, in a fixed order.
            req.method == "GET" &&
                url.contains("/tenants/org-colter-1/agent-store/products") ->
                HttpResponseResult(
                    200,
                    "[$freeAgentJson, $paidAgentJson, $bundleProductJson, " +
                        "$unlicensedPlatformProductJson, " +
                        "$unactivatedM11ProductJson]",
                )
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/purchases") -> {
                // Every field the purchase reply echoes is read from the forwarded body. productId
                // defaults to the paid agent, paymentChannel to REVOLUT and billingModel to
                // MONTHLY_SUBSCRIPTION when absent.
                val bodyObj = json.parseToJsonElement(req.body ?: "").jsonObject
                val pid = bodyObj["productId"]?.jsonPrimitive?.contentOrNull
                    ?: "mkt-kea-paid-grid-auditor"
                val channel =
                    bodyObj["paymentChannel"]?.jsonPrimitive?.contentOrNull
                        ?: "REVOLUT"
                val receiptId =
                    bodyObj["verificationReceiptId"]?.jsonPrimitive?.contentOrNull
                val platform = bodyObj["devicePlatform"]?.jsonPrimitive?.contentOrNull
                val billing =
                    bodyObj["billingModel"]?.jsonPrimitive?.contentOrNull
                        ?: "MONTHLY_SUBSCRIPTION"
                // Only the free checklist is priced at 0, which makes the reply FREE_AGENT with
                // billingFrequency FREE. Every other product, including the bundle, gets 7900 and
                // PAID_AGENT.
                val priceMinor = if (pid == "mkt-kea-free-checklist") 0L else 7900L
                // verificationReceiptId and devicePlatform are spliced in only when the forwarded
                // body had them. Each is written with a trailing comma, which stays valid because
                // the canonicalAgentId field always follows. The seat quantity is fixed at 3
                // whatever was asked.
                HttpResponseResult(
                    201,
                    """
                            {
                              "purchase": {
                                "purchaseId": "pur-m12-$pid",
                                "tenantId": "org-colter-1",
                                "accountId": "acc-org-owner-1",
                                "workspaceType": "ORGANISATION",
                                "productId": "$pid",
                                "storeCategory": "MARKETPLACE_AGENT",
                                "productKind": "${if (priceMinor == 0L) "FREE_AGENT" else "PAID_AGENT"}",
                                "billingModel": "$billing",
                                "paymentChannel": "$channel",
                                ${receiptId?.let { "\"verificationReceiptId\": \"$it\"," } ?: ""}
                                ${platform?.let { "\"devicePlatform\": \"$it\"," } ?: ""}
                                "canonicalAgentId": "kea-auditor",
                                "productVersion": "2.1.0",
                                "status": "ACTIVE",
                                "seatQuantity": 3,
                                "verifiedPriceMinor": $priceMinor,
                                "currency": "NZD",
                                "billingFrequency": "${if (priceMinor == 0L) "FREE" else "MONTHLY"}",
                                "includedTools": ["knowledge.search"],
                                "usageLimits": {
                                  "monthlyTurns": 300,
                                  "monthlyTokenAllowance": 1500000
                                }
                              }
                            }
                            """.trimIndent(),
                )
            }
            // Every checkout-order POST gets the same order id chk-m12-1, which is the only id the
            // verify branch below answers.
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/checkout-orders") ->
                HttpResponseResult(
                    201,
                    """
                    {"checkoutOrderId":"chk-m12-1","productId":"mkt-kea-paid-grid-auditor","status":"PENDING_SETTLEMENT","paymentChannel":"REVOLUT","amountMinor":23700,"currency":"NZD"}
                    """.trimIndent(),
                )
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/checkout-orders/chk-m12-1/verify") ->
                HttpResponseResult(
                    200,
                    """
                    {"checkoutOrderId":"chk-m12-1","status":"SETTLED","purchaseId":"pur-m12-verified-1"}
                    """.trimIndent(),
                )
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/purchases/restore") ->
                HttpResponseResult(
                    200,
                    """
                    {"restoredCount":1,"restoredPurchaseIds":["pur-m12-ios-restored-1"],"status":"RESTORED"}
                    """.trimIndent(),
                )
            // Only purchase pur-m12-1 has top-up, renew and cancel branches; another purchase id
            // falls through to the 404 at the end.
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/purchases/pur-m12-1/usage-packages") ->
                HttpResponseResult(
                    200,
                    """
                    {"purchaseId":"pur-m12-1","optionalUsagePackagesPurchased":1,"extraTurnsPurchased":100,"extraTokensPurchased":500000,"status":"ACTIVE"}
                    """.trimIndent(),
                )
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/purchases/pur-m12-1/renew") ->
                HttpResponseResult(
                    200,
                    """
                    {"purchaseId":"pur-m12-1","status":"ACTIVE","renewedPeriodKey":"2026-12"}
                    """.trimIndent(),
                )
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/purchases/pur-m12-1/cancel") ->
                HttpResponseResult(
                    200,
                    """
                    {"purchaseId":"pur-m12-1","status":"CANCELLED_PENDING_PERIOD_END","cancellationReason":"Customer requested cancellation"}
                    """.trimIndent(),
                )
            // The refund is matched on the paid agent's product path. Its reply nests the revoked
            // record under purchase, like the purchase reply.
            req.method == "POST" &&
                url.endsWith(
                    "/tenants/org-colter-1/agent-store/products/" +
                        "mkt-kea-paid-grid-auditor/refund-revoke",
                ) ->
                HttpResponseResult(
                    200,
                    """
                    {
                      "purchase": {
                        "purchaseId": "pur-m12-mkt-kea-paid-grid-auditor",
                        "tenantId": "org-colter-1",
                        "accountId": "acc-org-owner-1",
                        "workspaceType": "ORGANISATION",
                        "productId": "mkt-kea-paid-grid-auditor",
                        "storeCategory": "MARKETPLACE_AGENT",
                        "canonicalAgentId": "kea-auditor",
                        "productVersion": "2.1.0",
                        "status": "REVOKED_REFUNDED",
                        "seatQuantity": 3,
                        "verifiedPriceMinor": 7900,
                        "currency": "NZD",
                        "billingFrequency": "MONTHLY",
                        "includedTools": ["knowledge.search"],
                        "usageLimits": {
                          "monthlyTurns": 300,
                          "monthlyTokenAllowance": 1500000
                        },
                        "revokedReason": "Governed refund and immediate entitlement revocation"
                      }
                    }
                    """.trimIndent(),
                )
            // The list reply always holds one OPEN escalation, whatever has been created.
            req.method == "GET" &&
                url.endsWith("/tenants/org-colter-1/agent-store/support-escalations") ->
                HttpResponseResult(
                    200,
                    """
                    {"escalations":[{"escalationId":"esc-m12-1","productId":"mkt-kea-paid-grid-auditor","status":"OPEN"}]}
                    """.trimIndent(),
                )
            req.method == "POST" &&
                url.endsWith("/tenants/org-colter-1/agent-store/support-escalations") ->
                HttpResponseResult(
                    201,
                    """
                    {"escalationId":"esc-m12-1","productId":"mkt-kea-paid-grid-auditor","status":"OPEN","summary":"Checklist citation mismatch"}
                    """.trimIndent(),
                )
            else ->
                HttpResponseResult(
                    404,
                    """{"code":"NOT_FOUND","message":"Unexpected $url"}""",
                )
        }
    }

    // Installs JSON content negotiation and the agent store routes on the test application.
    private fun configureAgentStoreTestApplication(
        application: Application,
        coordinator: AccountAuthCoordinator,
    ) {
        // JSON negotiation uses the test's json instance, so requests and responses are encoded
        // with the settings the assertions decode with.
        application.install(ContentNegotiation) {
            json(json)
        }
        application.routing {
            // Routes are installed with the coordinator only, which leaves prodActivated at the
            // routes' own default.
            agentStoreRoutes(coordinator)
        }
    }

    /** The JSON of these tests and of the routes under test: unknown keys ignored, defaults written. */
    val json = Json {
        // Decoding route answers into the DTOs does not fail on keys those DTOs lack.
        ignoreUnknownKeys = true
        // Properties left at their default values are still written when this instance encodes.
        encodeDefaults = true
    }

    /** One call the stand-in control plane saw. */
    data class RecordedStoreRequest(
        val method: String,
        val endpoint: TrustedEndpoint,
        val headers: Map<String, String>,
        val body: String?,
    )

    /** The control plane of a test: records every call and answers it with [responder]. */
    class RecordingStoreHttpExecutor(
        private val responder: (RecordedStoreRequest) -> HttpResponseResult,
    ) : HttpExecutor {
        /**
         * CopyOnWriteArrayList lets a test read or search the list while request handling may
         * still be appending to it.
         */
        val requests: MutableList<RecordedStoreRequest> = CopyOnWriteArrayList()

        /**
         * The request is stored before the responder runs. A call whose responder throws, for
         * example on a failed assertion, is therefore still in the list.
         */
        private fun record(request: RecordedStoreRequest): HttpResponseResult {
            requests += request
            return responder(request)
        }

        /**
         * GET and DELETE carry no body, so body is null for them in the record.
         */
        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
            record(RecordedStoreRequest("GET", endpoint, extraHeaders, null))

        /**
         * Form posts are recorded as their encoded string and under the same POST method as JSON
         * posts. Responders therefore cannot tell the two apart by method.
         */
        override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
            record(RecordedStoreRequest("POST", endpoint, extraHeaders, formEncode(formBody)))

        /**
         * The JSON body is recorded as sent, so tests can parse it back to check what the routes
         * forwarded.
         */
        override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
            record(RecordedStoreRequest("POST", endpoint, extraHeaders, jsonBody))

        /**
         * The member or resource id of a DELETE is visible only in the endpoint URL, which is what
         * the revocation branches match on.
         */
        override suspend fun delete(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
            record(RecordedStoreRequest("DELETE", endpoint, extraHeaders, null))
    }

    /**
     * Leaves [store] as a completed sign-in of [accountId] leaves it, with [workspaceId] as the
     * session's workspace; seeding again switches the account the routes act for.
     */
    fun seedSignedInSession(store: SecureCredentialStore, accountId: String, workspaceId: String) {
        // Eight session keys are written. The token, refresh, display-name and session-family
        // values are derived from accountId, so seeding another account overwrites each of them in
        // place. The device id and expiry stay the same across calls.
        mapOf(
            AccountAuthCoordinator.ACCESS_KEY to "access-$accountId",
            AccountAuthCoordinator.REFRESH_KEY to "refresh-$accountId",
            AccountAuthCoordinator.ACCOUNT_ID_KEY to accountId,
            AccountAuthCoordinator.DISPLAY_NAME_KEY to "$accountId@example.test",
            AccountAuthCoordinator.PERSONAL_WORKSPACE_KEY to workspaceId,
            AccountAuthCoordinator.EXPIRY_KEY to "9999999",
            AccountAuthCoordinator.SESSION_FAMILY_KEY to "family-$accountId",
            AccountAuthCoordinator.DEVICE_ID_KEY to "device-1",
        ).forEach { (key, value) -> store.store(key, value) }
    }

    /** A coordinator over [store] whose control plane is [executor]; its clock stands at 1_000 ms. */
    fun createCoordinator(store: SecureCredentialStore, executor: HttpExecutor): AccountAuthCoordinator =
        AccountAuthCoordinator(
            EntraHostConfig("https://tenant.ciamlogin.com/tenant", "desktop-client", "https://control-plane.example.test"),
            store,
            executor,
            openBrowser = {},
            clock = { 1_000L },
            startBackgroundWork = false,
        )

    /** The control plane's `/account/workspace` answer: the active workspace and the caller's role there. */
    fun flatWorkspaceJson(workspaceId: String, workspaceType: String, workspaceName: String, workspaceRole: String): String =
        buildJsonObject {
            // buildJsonObject escapes the values, so names with quotes still give valid JSON. The
            // parameter workspaceName is written under the key displayName.
            put("workspaceId", workspaceId)
            put("workspaceType", workspaceType)
            put("displayName", workspaceName)
            put("role", workspaceRole)
        }.toString()

    /** Installs the store on [this] application with the test's JSON, the way a host would with [config]. */
    fun Application.agentStoreRoutes(json: Json, coordinator: AccountAuthCoordinator, config: AgentStoreApiConfig) {
        // The json parameter shadows the class property inside this extension; in its only call,
        // the two are the same instance.
        install(ContentNegotiation) { json(json) }
        // This call passes prodActivated by name, which this Application extension has no
        // parameter for, so it resolves to the routes' own function on the routing receiver and
        // not back into this method.
        routing { agentStoreRoutes(coordinator, prodActivated = config.prodActivated) }
    }

    /**
     * The control plane of [agentStoreRoutesPersistCatalogueAndPurchaseLifecycle]: the answers of
     * [agentStoreFakeResponse], which knows the organisation as org-colter-1, for its tenant org-acme-1.
     */
    private fun storeControlPlaneResponse(
        request: RecordedStoreRequest,
        freeAgentJson: String,
        paidAgentJson: String,
        bundleProductJson: String,
        unlicensedPlatformProductJson: String,
        unactivatedM11ProductJson: String,
    ): HttpResponseResult =
        agentStoreFakeResponse(
            freeAgentJson, paidAgentJson, bundleProductJson, unlicensedPlatformProductJson, unactivatedM11ProductJson,
            request.copy(endpoint = TrustedEndpoint(request.endpoint.url.replace("/tenants/org-acme-1", "/tenants/org-colter-1"))),
        )

    /** COLTER's CALDER executive as the control plane lists it for an entitled individual. */
    fun sampleCalderProductObjectJson(): String =
        """
        {
          "productId": "colter-executive-calder",
          "name": "CALDER Chief Financial Officer",
          "storeCategory": "EXECUTIVE_AGENT",
          "canonicalAgentId": "calder",
          "publisher": "EXECUTIVE_CALDER",
          "publisherType": "FIRST_PARTY",
          "plainEnglishPurpose": "Keeps your spend, runway and forecasts truthful.",
          "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
          "priceMinor": 7900,
          "verifiedEffectivePriceMinor": 7900,
          "currency": "NZD",
          "billingFrequency": "MONTHLY",
          "prerequisites": ["Active verified workspace"],
          "includedTools": ["obsidian.read", "financial.ledger.read", "calder.forecast.model"],
          "usageLimits": {"monthlyTurns": 300, "monthlyTokenAllowance": 2000000, "maxMonthlySpendMinor": 25000},
          "modelCompatibility": ["cheapest-capable-default"],
          "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
          "licenceScope": "WORKSPACE_ENTITLEMENT",
          "supportPolicy": "COLTER Standard Support v1",
          "productVersion": "2.1.0",
          "availability": "PUBLISHED",
          "checkoutEnabled": true,
          "commercialStatus": "ACTIVE_PRICE",
          "entitled": true,
          "callerSeatStatus": "ENTITLED_INDIVIDUAL",
          "remainingUsageAllowance": {"periodKey": "2026-11", "monthlyTurnsLimit": 300, "monthlyTurnsConsumed": 12, "monthlyTurnsRemaining": 288},
          "unsupportedUseDisclosures": ["Does not move money."]
        }
        """.trimIndent()

    /** A bundle sold to organisations only. */
    fun sampleOrgOnlyProductDetailJson(): String =
        """
        {
          "productId": "colter-org-board-suite",
          "name": "COLTER Board Suite",
          "storeCategory": "BUNDLE",
          "canonicalAgentId": "calder",
          "publisher": "COLTER",
          "plainEnglishPurpose": "Board packs and financial oversight for an organisation.",
          "supportedCustomerTypes": ["ORGANISATION"],
          "priceMinor": 29900,
          "verifiedEffectivePriceMinor": 29900,
          "currency": "NZD",
          "billingFrequency": "MONTHLY",
          "prerequisites": ["Active verified organisation"],
          "includedTools": ["obsidian.read"],
          "usageLimits": {"monthlyTurns": 1000, "monthlyTokenAllowance": 10000000},
          "modelCompatibility": ["cheapest-capable-default"],
          "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
          "licenceScope": "ASSIGNED_SEATS",
          "supportPolicy": "COLTER Enterprise Support v1",
          "productVersion": "1.0.0",
          "availability": "PUBLISHED",
          "checkoutEnabled": true,
          "unsupportedUseDisclosures": ["Advisory only."]
        }
        """.trimIndent()

    /** ORION as a preview: listed with a proposed price, not for sale. */
    fun samplePreviewOnlyProductDetailJson(): String =
        """
        {
          "productId": "colter-executive-orion",
          "name": "ORION Executive",
          "storeCategory": "EXECUTIVE_AGENT",
          "canonicalAgentId": "orion",
          "publisher": "EXECUTIVE_ORION",
          "plainEnglishPurpose": "Not yet offered.",
          "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"],
          "priceMinor": 9900,
          "verifiedEffectivePriceMinor": 9900,
          "currency": "NZD",
          "billingFrequency": "MONTHLY",
          "productVersion": "0.9.0",
          "availability": "PREVIEW_ONLY",
          "checkoutEnabled": false,
          "commercialStatus": "PROPOSED_PRICE"
        }
        """.trimIndent()

    /**
     * The control plane's catalogue: CALDER, and one item each of the sales kept apart from the
     * store (an assessment, hosting, and a private agent of workspace ws-ind-1).
     */
    fun sampleControlPlaneCatalogueArrayJson(): String =
        """
        [
          ${sampleCalderProductObjectJson()},
          {"productId": "assessment-executive-diagnostic", "name": "Executive Diagnostic", "storeCategory": "ASSESSMENT",
           "publisher": "COLTER", "priceMinor": 150000, "currency": "NZD", "billingFrequency": "ONE_TIME", "availability": "PUBLISHED"},
          {"productId": "hosting-managed-domain-suite", "name": "Managed Domain Suite", "storeCategory": "HOSTING_SUBSCRIPTION",
           "publisher": "COLTER", "priceMinor": 2500, "currency": "NZD", "billingFrequency": "MONTHLY", "availability": "PUBLISHED"},
          {"productId": "private-agent-ops-helper", "name": "Ops Helper", "storeCategory": "PRIVATE_WORKSPACE_AGENT",
           "publisher": "Ada", "ownerWorkspaceId": "ws-ind-1", "priceMinor": 0, "availability": "PUBLISHED"}
        ]
        """.trimIndent()
}
