package app.host.commercial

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
import io.ktor.server.testing.testApplication
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

internal class AgentStoreRoutesTest {

    // Runs the agent store catalogue, purchase, checkout, restore, refund and support escalation
    // routes against a recording control-plane executor.
    @Test
    fun agentStoreRoutesPersistCatalogueAndPurchaseLifecycle() =
        testApplication {
            // The allowlist checks run first so that a route missing from the control-plane
            // allowlist fails here, before the HTTP flow below hits it.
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
            // The session is seeded before the routes run because each request below is made as
            // the signed-in account acc-org-owner-1 in workspace ws-ind-personal.
            val store = InMemoryCredentialStore()
            seedSignedInSession(store, "acc-org-owner-1", "ws-ind-personal")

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
            // This product sets kind, billing model and commission only inside commercialOffer,
            // unlike the free product, so the catalogue must read them from the nested offer.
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

            // The executor serves fixed control-plane answers built from these product JSON
            // strings and records every forwarded request for the body assertions below.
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

            val coordinator = createCoordinator(store, executor)
            application {
                agentStoreRoutes(json, coordinator, config = AgentStoreApiConfig())
            }

            val catalogueRes = client.get("/api/tenants/org-acme-1/agent-store/products")
            assertEquals(HttpStatusCode.OK, catalogueRes.status)
            val catalogueDto =
                json.decodeFromString<AgentStoreCatalogueResponseDto>(catalogueRes.bodyAsText())

            val freeProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-free-checklist" },
            )
            // Kind and billing model come from top-level fields for the free product.
            assertEquals("FREE_AGENT", freeProduct.productKind)
            assertEquals("FREE", freeProduct.billingModel)
            assertTrue(freeProduct.mission12FinancialControlsPassed)
            assertTrue(freeProduct.checkoutEnabled)
            assertTrue(freeProduct.checkoutAvailable)
            assertFalse(freeProduct.unlimitedInferenceIncluded)

            val paidProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-paid-grid-auditor" },
            )
            assertEquals("PAID_AGENT", paidProduct.productKind)
            assertEquals("MONTHLY_SUBSCRIPTION", paidProduct.billingModel)
            assertTrue(paidProduct.mission12FinancialControlsPassed)
            assertTrue(paidProduct.checkoutEnabled)
            // requiresActivePlatformLicence is set inside commercialOffer and
            // hasActivePlatformLicence at the top level; the DTO exposes them as
            // requiresActivePlatformLicence and activePlatformLicenceSatisfied.
            assertTrue(paidProduct.requiresActivePlatformLicence)
            assertTrue(paidProduct.activePlatformLicenceSatisfied)
            assertFalse(paidProduct.unlimitedInferenceIncluded)
            assertEquals("BOUNDED_INCLUDED_ALLOWANCE", paidProduct.aiInferenceCostResponsibility)
            assertEquals("CUSTOMER_BYO_KEY", paidProduct.thirdPartyApiCostResponsibility)
            // The JSON field is optionalUsagePackEnabled but the DTO property is
            // optionalUsagePackageEnabled.
            assertTrue(paidProduct.optionalUsagePackageEnabled)
            assertEquals(1900L, paidProduct.usagePackPriceMinor)
            assertEquals(100, paidProduct.usagePackExtraTurns)
            assertEquals(500_000L, paidProduct.usagePackExtraTokens)
            assertEquals("nz.co.acme.mkt.kea.auditor.monthly", paidProduct.appleAppStoreSku)
            assertEquals("mkt_kea_auditor_monthly", paidProduct.googlePlayProductId)
            assertEquals("support@kea.example.nz", paidProduct.publisherSupportEmail)
            // commissionBps is filled from the offer's effectiveCommissionBps; 2000 basis points
            // is 20 percent.
            assertEquals(2000, paidProduct.commissionBps)

            val bundleProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-bundle-compliance-suite" },
            )
            assertEquals("TOOL_BUNDLE", bundleProduct.productKind)
            assertEquals("ANNUAL_SUBSCRIPTION", bundleProduct.billingModel)
            assertTrue(bundleProduct.checkoutEnabled)

            val licenceGatedProduct = assertNotNull(
                catalogueDto.products.find { it.productId == "mkt-kea-licence-gated-agent" },
            )
            assertTrue(licenceGatedProduct.requiresActivePlatformLicence)
            // A product that requires a licence the workspace lacks still appears in the
            // catalogue, carrying the warning text rather than being hidden.
            assertFalse(licenceGatedProduct.activePlatformLicenceSatisfied)
            assertEquals(
                "Active ACME Enterprise platform licence required before purchasing this agent.",
                licenceGatedProduct.platformLicenceWarning,
            )

            // The unactivated product is gated on both the purchases and checkout-orders routes
            // with the same code, so the gate cannot be bypassed by choosing the other route.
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

            // The licence-gated product arrives from the control plane with
            // activePlatformLicenceSatisfied false, and both purchase routes must refuse it with
            // 422 before any payment step.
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

            // A free agent needs no idempotency key or payment channel, and the record is expected
            // to carry FREE_ACTIVATION as its channel.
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
            val forwardedRequest = executor.requests.last {
                it.method == "POST" && it.endpoint.url.endsWith("/agent-store/purchases")
            }
            // The forwarded body is read from the last POST to the purchases endpoint, so the paid
            // web purchase must be the most recent such call at this point; moving another
            // purchase above it would make these assertions inspect the wrong request.
            val forwardedWebBody = json.parseToJsonElement(forwardedRequest.body ?: "").jsonObject
            // The client sent "REVOLUT" but the control plane receives
            // "REVOLUT_MERCHANT_SUBSCRIPTION", so the route normalises the short channel name
            // before forwarding.
            assertEquals("REVOLUT_MERCHANT_SUBSCRIPTION", forwardedWebBody["paymentChannel"]?.jsonPrimitive?.contentOrNull)
            // The client field is "billingModel" while the forwarded field is "billingCycle"; the
            // route renames it on the way through.
            assertEquals("MONTHLY_SUBSCRIPTION", forwardedWebBody["billingCycle"]?.jsonPrimitive?.contentOrNull)
            assertEquals("WEB", forwardedWebBody["devicePlatform"]?.jsonPrimitive?.contentOrNull)
            assertEquals("2.1.0", forwardedWebBody["expectedProductVersion"]?.jsonPrimitive?.contentOrNull)
            // The idempotency key arrives as the X-Idempotency-Key header and is expected inside
            // the forwarded JSON body, not only as a header.
            assertEquals("idem-web-paid-1", forwardedWebBody["idempotencyKey"]?.jsonPrimitive?.contentOrNull)
            assertEquals("grp-grid-ops", forwardedWebBody["targetGroupId"]?.jsonPrimitive?.contentOrNull)
            assertEquals("dept-compliance", forwardedWebBody["targetDepartmentId"]?.jsonPrimitive?.contentOrNull)
            // Both assigned member ids must survive forwarding; the count of 2 matches the two ids
            // in the request body.
            assertEquals(2, forwardedWebBody["assignedMemberIds"]?.jsonArray?.size)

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

            val createOrderRes =
                client.post("/api/tenants/org-acme-1/agent-store/checkout-orders") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"productId":"mkt-kea-paid-grid-auditor","seatQuantity":3,"paymentChannel":"REVOLUT","devicePlatform":"WEB"}""",
                    )
                }
            assertEquals(HttpStatusCode.Created, createOrderRes.status)

            // The path id chk-m12-1 is the id the recording executor's control-plane responses use
            // for the order created just above.
            val verifyOrderRes =
                client.post("/api/tenants/org-acme-1/agent-store/checkout-orders/chk-m12-1/verify") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"revolutOrderId":"rev-ord-999"}""")
                }
            assertEquals(HttpStatusCode.OK, verifyOrderRes.status)

            // Each mobile spelling, including store-qualified and hyphenated variants, must be
            // treated as mobile; an unrecognised variant falling through to web would let an
            // external Revolut checkout succeed.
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

                // This checkout-order request has no seatQuantity, so the platform denial must
                // happen before, or regardless of, seat validation for the expected 403 to appear.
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

            // On iOS a paid product may only use a native store receipt; free activation and other
            // hosted channels are refused with the same code as external web checkout.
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

            // Header IOS with body ANDROID and a Google Play receipt gives a receipt platform
            // mismatch rather than a success, which shows the receipt is checked against the
            // header platform.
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
            // This is the same code as a body-only IOS request with a Google Play receipt, so the
            // header and body paths must reach the same receipt-platform check.
            assertEquals(
                "INVALID_NATIVE_STORE_RECEIPT_PLATFORM",
                json.decodeFromString<ErrorResponse>(crossMobileHeaderBodyRes.bodyAsText()).code,
            )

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

            // A native App Store channel without verificationReceiptId is refused, so a native
            // purchase cannot be recorded without a receipt to verify.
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
            // The receipt id sent by the client is echoed back on the record, which the restore
            // step below relies on by submitting the same id.
            assertEquals(HttpStatusCode.Created, iosIapPurchaseRes.status)
            val iosPurchaseRecord = json.decodeFromString<AgentStorePurchaseRecordDto>(iosIapPurchaseRes.bodyAsText())
            assertEquals("NATIVE_APPLE_APP_STORE_RECEIPT", iosPurchaseRecord.paymentChannel)
            assertEquals("apple-jws-receipt-2026-001", iosPurchaseRecord.verificationReceiptId)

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

            // Restore succeeds only because this receipt id matches the iOS purchase made above;
            // reordering these steps would restore a receipt that has not been issued.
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

            // Restoring an external Revolut subscription receipt is refused with the external web
            // checkout code, so restore only accepts native store receipts.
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

            val usagePackTopUpRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/pur-m12-1/usage-packages") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"quantity":1,"paymentChannel":"REVOLUT","devicePlatform":"WEB"}""")
                }
            assertEquals(HttpStatusCode.OK, usagePackTopUpRes.status)
            val extraTurns = json.parseToJsonElement(usagePackTopUpRes.bodyAsText())
                .jsonObject["extraTurnsPurchased"]?.jsonPrimitive?.intOrNull
            // One pack adds 100 extra turns, matching usagePackExtraTurns in the paid product's
            // commercial offer, so quantity 1 gives 100.
            assertEquals(100, extraTurns)

            val renewRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/pur-m12-1/renew") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"settlementReference":"rev-renew-001"}""")
                }
            assertEquals(HttpStatusCode.OK, renewRes.status)

            val cancelRes =
                client.post("/api/tenants/org-acme-1/agent-store/purchases/pur-m12-1/cancel") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"reason":"Customer requested cancellation"}""")
                }
            assertEquals(HttpStatusCode.OK, cancelRes.status)
            val cancelStatus = json.parseToJsonElement(cancelRes.bodyAsText())
                .jsonObject["status"]?.jsonPrimitive?.contentOrNull
            // Cancelling keeps access until the period ends, so the status is pending rather than
            // revoked; refund-revoke below is the path that ends access at once.
            assertEquals("CANCELLED_PENDING_PERIOD_END", cancelStatus)

            val refundRevokeRes =
                client.post("/api/tenants/org-acme-1/agent-store/products/mkt-kea-paid-grid-auditor/refund-revoke") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"reason":"Governed refund and immediate entitlement revocation"}""")
                }
            assertEquals(HttpStatusCode.OK, refundRevokeRes.status)
            val refundedRecord =
                json.decodeFromString<AgentStorePurchaseRecordDto>(refundRevokeRes.bodyAsText())
            // Refund-revoke is addressed by product id, not purchase id, and returns the full
            // purchase record with status REVOKED_REFUNDED.
            assertEquals("REVOKED_REFUNDED", refundedRecord.status)

            val createEscalationRes =
                client.post("/api/tenants/org-acme-1/agent-store/support-escalations") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        """{"productId":"mkt-kea-paid-grid-auditor","purchaseId":"pur-m12-1","category":"TECHNICAL_SUPPORT","summary":"Checklist citation mismatch"}""",
                    )
                }
            assertEquals(HttpStatusCode.Created, createEscalationRes.status)

            val listEscalationsRes =
                client.get("/api/tenants/org-acme-1/agent-store/support-escalations")
            assertEquals(HttpStatusCode.OK, listEscalationsRes.status)
            val escalationCount = json.parseToJsonElement(listEscalationsRes.bodyAsText())
                .jsonObject["escalations"]
                ?.jsonArray
                ?.size
            // Exactly one escalation is expected because only one was created in this test; any
            // further escalation created earlier would change this count.
            assertEquals(1, escalationCount)
        }
}
