package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.module.auth.HttpResponseResult
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Canned backend responses for the agent store routes test, chosen by request method and URL.
// Anything not matched answers 404 so unexpected calls show up in the assertions.
@Suppress("LongMethod", "CyclomaticComplexMethod")
internal fun AgentStoreRoutesTest.agentStoreFakeResponse(
    freeAgentJson: String,
    paidAgentJson: String,
    bundleProductJson: String,
    unlicensedPlatformProductJson: String,
    unactivatedM11ProductJson: String,
    req: AgentStoreRoutesTest.RecordedStoreRequest,
): HttpResponseResult {
    val url = req.endpoint.url
    return when {
        // Matching is by method first, so a request with an unexpected method on a known URL also
        // falls through to the 404 branch.
        req.method == "GET" && url.endsWith("/account/workspace") ->
            HttpResponseResult(
                200,
                flatWorkspaceJson("ws-ind-personal", "PERSONAL", "Personal Workspace", "OWNER"),
            )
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
        // Product detail routes use contains rather than endsWith, so a product URL with a query
        // string or extra path segment still gets the canned product.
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
        // This catch-all prefix match must stay below the per-product branches, since every
        // product URL also contains this prefix and the first matching branch wins.
        req.method == "GET" &&
            url.contains("/tenants/org-colter-1/agent-store/products") ->
            HttpResponseResult(
                200,
                "[$freeAgentJson, $paidAgentJson, $bundleProductJson, " +
                    "$unlicensedPlatformProductJson, " +
                    "$unactivatedM11ProductJson]",
            )
        // The purchase reply echoes the request body, so tests can check that the route forwards
        // productId, paymentChannel, billingModel, receipt and platform fields. Missing fields
        // fall back to the paid auditor, REVOLUT and MONTHLY_SUBSCRIPTION.
        req.method == "POST" &&
            url.endsWith("/tenants/org-colter-1/agent-store/purchases") -> {
            // A null body is parsed as an empty string, which is not valid JSON and throws here
            // rather than returning a response; a body that is not a JSON object also throws.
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
            // Only the free checklist product is priced at zero; every other productId, including
            // the bundle, is priced at 7900 minor units (79.00 NZD).
            val priceMinor = if (pid == "mkt-kea-free-checklist") 0L else 7900L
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
        // The checkout amount of 23700 minor units equals the 7900 unit price times the seat
        // quantity of 3 used in the purchase replies.
        req.method == "POST" &&
            url.endsWith("/tenants/org-colter-1/agent-store/checkout-orders") ->
            HttpResponseResult(
                201,
                """
                {"checkoutOrderId":"chk-m12-1","productId":"mkt-kea-paid-grid-auditor","status":"PENDING_SETTLEMENT","paymentChannel":"REVOLUT","amountMinor":23700,"currency":"NZD"}
                """.trimIndent(),
            )
        // This endsWith check is more specific than the checkout-orders branch above, which it
        // does not overlap because that branch requires the URL to end at checkout-orders.
        req.method == "POST" &&
            url.endsWith("/tenants/org-colter-1/agent-store/checkout-orders/chk-m12-1/verify") ->
            HttpResponseResult(
                200,
                """
                {"checkoutOrderId":"chk-m12-1","status":"SETTLED","purchaseId":"pur-m12-verified-1"}
                """.trimIndent(),
            )
        // Restore is matched before nothing else under purchases that could swallow it, because
        // each purchases branch uses endsWith on its full path.
        req.method == "POST" &&
            url.endsWith("/tenants/org-colter-1/agent-store/purchases/restore") ->
            HttpResponseResult(
                200,
                """
                {"restoredCount":1,"restoredPurchaseIds":["pur-m12-ios-restored-1"],"status":"RESTORED"}
                """.trimIndent(),
            )
        // Usage package, renew and cancel only answer for purchase pur-m12-1; any other purchase
        // id falls through to the 404 branch.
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
        // The refund reply reuses the purchase id built by the purchase branch for the paid
        // auditor, so tests can link the revoked purchase back to the earlier one.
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
        // GET and POST on support-escalations share one URL and are told apart only by method.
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
internal fun AgentStoreRoutesTest.configureAgentStoreTestApplication(
    application: Application,
    coordinator: AccountAuthCoordinator,
) {
    // The negotiation plugin must be installed with the same json instance the routes and the fake
    // responses use, so serialised replies match what tests parse.
    application.install(ContentNegotiation) {
        json(json)
    }
    application.routing {
        agentStoreRoutes(coordinator)
    }
}
