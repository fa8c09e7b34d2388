/*
 * HTTP routes of the agent store. Most routes go through storeRoute, which registers the path
 * under both prefixes, resolves the caller's store context and role, and maps any
 * AgentStoreRefusal to an error response. Handlers then either apply local gates and forward to
 * the control plane through forward, or relay its answer. orderBody holds the gates shared by
 * purchases and checkout orders and calls product and paymentChannel. The usage-consume route is
 * registered on its own and hands the decision to AgentStoreExecutionGate.
 */
package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The agent store of the desktop: catalogue, product detail, purchases, checkout orders, restore,
 * renewal, cancellation, usage packages, seats, usage, refunds and support escalations. Each route
 * serves the signed-in account's active workspace (`/api/agent-store/...`) and, for a workspace the
 * account is a member of, `/api/tenants/{tenantId}/agent-store/...`. The control plane holds the
 * catalogue, the orders and the entitlements; the host forwards the account's calls
 * ([AccountAuthCoordinator.forwardAgentStoreRequest]) after its own gates: roles, product
 * activation, financial controls, platform licence, customer type, disclosures, seat counts and the
 * mobile stores' payment rules. Payment is the control plane's: an order stays unpaid until its
 * payment is settled there, and nothing here grants an entitlement.
 */
fun Route.agentStoreRoutes(
    agentStoreCoordinator: AccountAuthCoordinator,
    agentStoreExecutionGate: AgentStoreExecutionGate = AgentStoreExecutionGate(agentStoreCoordinator),
    prodActivated: Set<String>? = null,
) {
    // The coordinator is shared by every route and resolves each call's account and workspace.
    val coordinator = agentStoreCoordinator
    // Catalogue listings use the same routing service as the execution gate.
    val routing = agentStoreExecutionGate.modelRoutingService

    suspend fun product(context: AgentStoreContext, productId: String): AgentStoreProductDto {
        // The category is checked twice: from the id alone before any call, then from the product
        // the control plane returns.
        if (commercialCategoryOf(productId, null).isSoldElsewhere()) {
            refuse(422, "COMMERCIAL_CATEGORY_MISMATCH", "$productId is not sold in the agent store")
        }
        val answer = coordinator.forward(AgentStoreProxyMethod.GET, "/tenants/${context.workspaceId}/agent-store/products/$productId")
        // A non-object answer is a contract violation (502), not a missing product.
        val product = storeProductOf(answer.jsonOrRefuse() as? JsonObject ?: refuse(502, CONTRACT, "No product object"), prodActivated, routing)
        if (product.category.isSoldElsewhere()) refuse(422, "COMMERCIAL_CATEGORY_MISMATCH", "$productId is not sold in the agent store")
        return product
    }

    /** The gates of a purchase or checkout order, then the body the control plane gets. */
    suspend fun orderBody(call: ApplicationCall, context: AgentStoreContext, purchase: Boolean): JsonObject {
        val body = call.jsonBody()
        // A blank body parses to an empty object, so it fails here with 400.
        val product = product(context, body.str("productId") ?: refuse(400, "INVALID_REQUEST", "productId is required"))
        // The first matching branch refuses. For example, a preview-only product with checkout
        // disabled gets STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE from the first branch, not the
        // marketplace code.
        when {
            product.previewOnly || product.availability !in BUYABLE_AVAILABILITY ->
                refuse(422, "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE", "${product.productId} cannot be bought yet")
            !product.checkoutEnabled && product.category == StoreCommercialCategory.MARKETPLACE_AGENT ->
                refuse(422, "MARKETPLACE_COMMERCIAL_CHECKOUT_GATED_M12", "Marketplace checkout needs the publisher's financial controls")
            !product.checkoutEnabled -> refuse(422, "STORE_PRODUCT_NOT_AVAILABLE_FOR_PURCHASE", "${product.productId} cannot be bought")
            !product.activePlatformLicenceSatisfied ->
                refuse(422, "ADDITIONAL_PLATFORM_LICENCE_REQUIRED", product.platformLicenceWarning ?: "An active platform licence is required")
            // An empty supportedCustomerTypes list admits every workspace type.
            product.supportedCustomerTypes.isNotEmpty() && context.workspaceType.name !in product.supportedCustomerTypes ->
                refuse(403, "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE", "${product.productId} is not sold to this kind of workspace")
        }
        // The device header wins over the body's devicePlatform.
        val platform = call.request.header(DEVICE_PLATFORM_HEADER) ?: body.str("devicePlatform")
        // An order is paid if either the list price or the verified effective price is positive.
        // Free orders skip every payment-channel rule and are sent as FREE_ACTIVATION.
        val paid = product.priceMinor > 0 || product.verifiedEffectivePriceMinor > 0
        val channel = if (paid) paymentChannel(platform, body.str("paymentChannel"), body.str("verificationReceiptId")) else "FREE_ACTIVATION"
        // The disclosure acceptances are demanded only for purchases, not for checkout orders.
        if (purchase && body.bool("prerequisitesAccepted") != true) {
            refuse(422, "PREREQUISITE_DISCLOSURE_REQUIRED", "Accept the product's prerequisites first")
        }
        if (purchase && product.unsupportedUseDisclosures.isNotEmpty() && body.bool("disclosedUnsupportedUseAccepted") != true) {
            refuse(422, "UNSUPPORTED_USE_DISCLOSURE_REQUIRED", "Accept what the product does not do first")
        }
        // seatQuantity defaults to 1. For a personal workspace, 0 fails the exact-one check before
        // the at-least-one check is reached.
        val seats = body.long("seatQuantity") ?: 1
        if (context.workspaceType == StoreWorkspaceCustomerType.INDIVIDUAL && seats != 1L) {
            refuse(422, "INVALID_INDIVIDUAL_SEAT_COUNT", "A personal workspace buys exactly one seat")
        }
        if (seats < 1) refuse(422, "INVALID_SEAT_COUNT", "At least one seat is bought")
        // Idempotency-Key is preferred over X-Idempotency-Key.
        val idempotencyKey = call.request.header("Idempotency-Key") ?: call.request.header("X-Idempotency-Key")
        // The client's own fields are forwarded, with billingModel renamed to billingCycle and the
        // resolved channel, platform, key and seat count written over any values the client sent.
        return JsonObject(
            body.toMutableMap<String, JsonElement>().apply {
                remove("billingModel")?.let { put("billingCycle", it) }
                channel?.let { put("paymentChannel", JsonPrimitive(it)) }
                platform?.let { put("devicePlatform", JsonPrimitive(it)) }
                idempotencyKey?.let { put("idempotencyKey", JsonPrimitive(it)) }
                put("seatQuantity", JsonPrimitive(seats))
            },
        )
    }

    storeRoute(coordinator, HttpMethod.Get, "/products") { call, context ->
        val upstream = coordinator.forward(AgentStoreProxyMethod.GET, "/tenants/${context.workspaceId}/agent-store/products")
            .objectsOrRefuse("products")
        // Each product is kept paired with its raw JSON, because ownerWorkspaceId is read from the
        // JSON, not from the product.
        val items = upstream.map { it to storeProductOf(it, prodActivated, routing) }
        // Products sold elsewhere leave the catalogue but still appear in the boundary lists
        // below, one list for each such category even when empty.
        val sold = items.map { it.second }.filter { !it.category.isSoldElsewhere() }
        call.response.header(HttpHeaders.CacheControl, "no-store")
        call.respond(
            AgentStoreCatalogueResponseDto(
                accountId = context.accountId,
                workspaceId = context.workspaceId,
                workspaceType = context.workspaceType,
                requestedSurface = call.request.queryParameters["devicePlatform"],
                products = sold + executivePreviews(sold, routing),
                privateWorkspaceAgents = items.filter { (json, product) ->
                    product.category == StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT && json.str("ownerWorkspaceId") == context.workspaceId
                }.map { it.second },
                distinctCommercialBoundaries = SOLD_ELSEWHERE.map { category ->
                    AgentStoreCommercialBoundaryDto(category, items.map { it.second }.filter { it.category == category }.map { it.productId })
                },
            ),
        )
    }
    // The product call already refuses products sold elsewhere.
    storeRoute(coordinator, HttpMethod.Get, "/products/{productId}") { call, context ->
        val product = product(context, call.parameters["productId"]!!)
        val required = mapOf(
            "productId" to product.productId, "name" to product.name, "publisher" to product.publisher,
            "plainEnglishPurpose" to product.plainEnglishPurpose, "supportedCustomerTypes" to product.supportedCustomerTypes,
            "price" to product.price.billingFrequency, "billingFrequency" to product.billingFrequency,
            "prerequisites" to product.prerequisites, "includedTools" to product.includedTools,
            "usageLimits" to product.usageLimits.monthlyTurns, "modelCompatibility" to product.modelCompatibility,
            "integrationRequirements" to product.integrationRequirements, "licenceScope" to product.licenceScope,
            "supportPolicy" to product.supportPolicy, "productVersion" to product.productVersion, "availability" to product.availability,
        )
        // A field is missing when it is null, an empty string or an empty list. Price is judged by
        // its billing frequency, and usage limits by monthlyTurns.
        val missing = required.filterValues { it == null || it == "" || (it is List<*> && it.isEmpty()) }.keys.toList()
        call.response.header(HttpHeaders.CacheControl, "no-store")
        // The response reports how many fields were checked (16), whether all were present, and
        // the missing names.
        call.respond(AgentStoreProductDetailResponseDto(product, required.size, missing.isEmpty(), missing))
    }
    storeRoute(coordinator, HttpMethod.Get, "/purchases") { call, context ->
        val purchases = coordinator.forward(AgentStoreProxyMethod.GET, "/tenants/${context.workspaceId}/agent-store/purchases")
            .objectsOrRefuse("purchases").map(::purchaseOf)
        call.response.header(HttpHeaders.CacheControl, "no-store")
        call.respond(AgentStorePurchaseListResponseDto(context.workspaceId, purchases))
    }
    // The reply keeps the control plane's status but sends the parsed purchase record, not its raw
    // body.
    storeRoute(coordinator, HttpMethod.Post, "/purchases", BUYER_ROLES) { call, context ->
        val body = orderBody(call, context, purchase = true)
        val answer = coordinator.forward(AgentStoreProxyMethod.POST, "/tenants/${context.workspaceId}/agent-store/purchases", body)
        val record = purchaseOf(answer.jsonOrRefuse() as? JsonObject ?: refuse(502, CONTRACT, "No purchase object"))
        call.respond(HttpStatusCode.fromValue(answer.statusCode), record)
    }
    // The same gates as a purchase minus the disclosures; the answer is relayed as it came.
    storeRoute(coordinator, HttpMethod.Post, "/checkout-orders", BUYER_ROLES) { call, context ->
        val body = orderBody(call, context, purchase = false)
        call.relay(coordinator.forward(AgentStoreProxyMethod.POST, "/tenants/${context.workspaceId}/agent-store/checkout-orders", body))
    }
    // The body goes on unchecked; verifying the payment belongs to the control plane.
    storeRoute(coordinator, HttpMethod.Post, "/checkout-orders/{orderId}/verify", BUYER_ROLES) { call, context ->
        val path = "/tenants/${context.workspaceId}/agent-store/checkout-orders/${call.parameters["orderId"]}/verify"
        call.relay(coordinator.forward(AgentStoreProxyMethod.POST, path, call.jsonBody()))
    }
    // Collects the channel from the top level and from each restorable receipt. An empty list, or
    // any channel outside the app stores, refuses the whole restore; one Apple receipt beside one
    // REVOLUT receipt is refused.
    storeRoute(coordinator, HttpMethod.Post, "/purchases/restore", BUYER_ROLES) { call, context ->
        val body = call.jsonBody()
        val channels = listOfNotNull(body.str("paymentChannel")) +
            ((body["restorableReceipts"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.str("paymentChannel") })
        if (channels.isEmpty() || channels.any { it !in NATIVE_CHANNELS }) {
            refuse(403, EXTERNAL_CHECKOUT, "Only purchases from the App Store or Google Play are restored")
        }
        call.relay(coordinator.forward(AgentStoreProxyMethod.POST, "/tenants/${context.workspaceId}/agent-store/purchases/restore", body))
    }
    storeRoute(coordinator, HttpMethod.Post, "/purchases/{purchaseId}/{action}", BUYER_ROLES) { call, context ->
        val action = call.parameters["action"]!!
        // An unknown action answers 404 before the body is read.
        if (action !in setOf("renew", "cancel", "usage-packages")) refuse(404, "NOT_FOUND", "No such purchase action")
        val body = call.jsonBody()
        // Only usage packages are paid here, so only they meet the payment-channel rules; the
        // result is discarded and the body goes on unchanged.
        if (action == "usage-packages") paymentChannel(call.request.header(DEVICE_PLATFORM_HEADER) ?: body.str("devicePlatform"), body.str("paymentChannel"), body.str("verificationReceiptId"))
        val path = "/tenants/${context.workspaceId}/agent-store/purchases/${call.parameters["purchaseId"]}/$action"
        call.relay(coordinator.forward(AgentStoreProxyMethod.POST, path, body))
    }
    storeRoute(coordinator, HttpMethod.Post, "/products/{productId}/refund-revoke", BUYER_ROLES) { call, context ->
        val path = "/tenants/${context.workspaceId}/agent-store/products/${call.parameters["productId"]}/refund-revoke"
        val answer = coordinator.forward(AgentStoreProxyMethod.POST, path, call.jsonBody())
        call.respond(purchaseOf(answer.jsonOrRefuse() as? JsonObject ?: refuse(502, CONTRACT, "No purchase object")))
    }
    // Seat routes also admit AI_ADMIN.
    storeRoute(coordinator, HttpMethod.Post, "/products/{productId}/seats", SEAT_ROLES) { call, context ->
        val productId = call.parameters["productId"]!!
        val answer = coordinator.forward(AgentStoreProxyMethod.POST, "/tenants/${context.workspaceId}/agent-store/products/$productId/seats", call.jsonBody())
        call.respondSeats(productId, answer)
    }
    storeRoute(coordinator, HttpMethod.Delete, "/products/{productId}/seats/{memberAccountId}", SEAT_ROLES) { call, context ->
        val productId = call.parameters["productId"]!!
        val path = "/tenants/${context.workspaceId}/agent-store/products/$productId/seats/${call.parameters["memberAccountId"]}"
        call.respondSeats(productId, coordinator.forward(AgentStoreProxyMethod.DELETE, path))
    }
    // Registered without storeRoute, so no role check applies here; the gate resolves the
    // workspace itself from tenantId, which is null under the first prefix.
    for (prefix in listOf("/api/agent-store", "/api/tenants/{tenantId}/agent-store")) route("$prefix/products/{productId}/usage-consume", HttpMethod.Post) {
        handle {
            // A body that does not decode as a usage request answers 400 before the gate runs.
            val request = runCatching { storeJson.decodeFromString<AgentStoreUsageConsumeRequestDto>(call.receiveText()) }.getOrNull()
                ?: return@handle call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "A usage request is required"))
            when (val decision = agentStoreExecutionGate.authorizeAndConsumeForLocalWorkspace(call.parameters["productId"]!!, request, call.parameters["tenantId"])) {
                is AgentStoreGateDecision.Allowed -> call.respond(decision.usage)
                is AgentStoreGateDecision.Denied -> call.respond(HttpStatusCode.fromValue(decision.httpStatus), ErrorResponse(decision.code, decision.message))
            }
        }
    }
    storeRoute(coordinator, HttpMethod.Get, "/support-escalations") { call, context ->
        call.relay(coordinator.forward(AgentStoreProxyMethod.GET, "/tenants/${context.workspaceId}/agent-store/support-escalations"))
    }
    storeRoute(coordinator, HttpMethod.Post, "/support-escalations") { call, context ->
        call.relay(coordinator.forward(AgentStoreProxyMethod.POST, "/tenants/${context.workspaceId}/agent-store/support-escalations", call.jsonBody()))
    }
}

/**
 * The device-family header read by orderBody and the usage-packages route.
 */
private const val DEVICE_PLATFORM_HEADER = "X-Colter-Device-Platform"
private const val EXTERNAL_CHECKOUT = "EXTERNAL_WEB_CHECKOUT_NOT_PERMITTED"
private const val CONTRACT = "CONTROL_PLANE_CONTRACT_VIOLATION"

/** Who may buy, refund and order for a workspace; seats may also be handed out by its AI admins. */
private val BUYER_ROLES = setOf("OWNER", "ADMIN", "ENTERPRISE_ADMIN")
/**
 * SEAT_ROLES is every buyer role plus AI_ADMIN.
 */
private val SEAT_ROLES = BUYER_ROLES + "AI_ADMIN"

/** The app stores' receipt channels and the device family each belongs to. */
private val NATIVE_CHANNELS = mapOf("NATIVE_APPLE_APP_STORE_RECEIPT" to "IOS", "NATIVE_GOOGLE_PLAY_RECEIPT" to "ANDROID")

/**
 * Categories the agent store never sells, though the catalogue still lists their product ids as
 * boundaries.
 */
private val SOLD_ELSEWHERE = listOf(
    StoreCommercialCategory.ASSESSMENT_ONE_TIME,
    StoreCommercialCategory.HOSTING_SUBSCRIPTION,
    StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT,
)

private fun StoreCommercialCategory.isSoldElsewhere() = this in SOLD_ELSEWHERE

/**
 * Matches by substring after uppercasing, so "ios_phone" gives IOS, and any platform naming
 * neither IOS nor ANDROID gives null.
 */
private fun deviceFamily(platform: String?): String? = platform?.uppercase()?.let { p ->
    when {
        "IOS" in p -> "IOS"
        "ANDROID" in p -> "ANDROID"
        else -> null
    }
}

/**
 * The payment channel of a paid order from [platform]: on a phone only that phone's app store, with
 * a receipt to verify; elsewhere the channel asked for, a plain Revolut payment being the merchant
 * subscription.
 */
private fun paymentChannel(platform: String?, channel: String?, receiptId: String?): String? {
    val family = deviceFamily(platform)
    val nativeFamily = NATIVE_CHANNELS[channel]
    // A phone may pay only through a store receipt channel: on Android, REVOLUT gets 403.
    if (family != null && nativeFamily == null) refuse(403, EXTERNAL_CHECKOUT, "On a phone, pay through its app store")
    if (nativeFamily != null) {
        // A receipt channel must come from its own device family: an Apple receipt from a desktop
        // (family null) or an Android phone gets 422.
        if (family != nativeFamily) refuse(422, "INVALID_NATIVE_STORE_RECEIPT_PLATFORM", "$channel receipts come from $nativeFamily devices")
        if (receiptId.isNullOrBlank()) refuse(422, "NATIVE_RECEIPT_VERIFICATION_REQUIRED", "A store receipt is required")
    }
    // Without a phone and without a channel the result is null. Any channel other than the two
    // receipt channels passes through unchecked, and REVOLUT is renamed.
    return if (channel == "REVOLUT") "REVOLUT_MERCHANT_SUBSCRIPTION" else channel
}

/**
 * Every forwarded call passes through orRefuse before a handler sees the answer.
 */
private suspend fun AccountAuthCoordinator.forward(method: AgentStoreProxyMethod, path: String, body: JsonObject? = null): HttpResponseResult =
    forwardAgentStoreRequest(method, path, body?.toString()).orRefuse()

private suspend fun ApplicationCall.jsonBody(): JsonObject {
    val text = receiveText()
    // A blank body becomes an empty object, so the handlers' own checks report what is missing.
    if (text.isBlank()) return JsonObject(emptyMap())
    // Valid JSON that is not an object, such as an array, is refused the same way as unparsable
    // text.
    return runCatching { storeJson.parseToJsonElement(text) as JsonObject }.getOrNull()
        ?: refuse(400, "INVALID_REQUEST", "The body must be a JSON object")
}

/** Relays the control plane's answer, success or refusal, as it came. */
private suspend fun ApplicationCall.relay(answer: HttpResponseResult) =
    respondText(answer.body, ContentType.Application.Json, HttpStatusCode.fromValue(answer.statusCode))

/**
 * Accepts a bare array, an object with assignedSeats, or one seat object. Non-object elements are
 * dropped, and the control plane's status is kept.
 */
private suspend fun ApplicationCall.respondSeats(productId: String, answer: HttpResponseResult) {
    val parsed = answer.jsonOrRefuse()
    val seats = (parsed as? JsonArray ?: ((parsed as? JsonObject)?.get("assignedSeats") as? JsonArray) ?: JsonArray(listOf(parsed)))
        .filterIsInstance<JsonObject>().map(::seatOf)
    respond(HttpStatusCode.fromValue(answer.statusCode), AgentStoreSeatListResponseDto(productId, seats))
}

/**
 * One store route under both prefixes: the caller's context first (401 signed out, 403 for another
 * workspace or an inactive membership, 403 `INSUFFICIENT_ENTERPRISE_ROLE` outside [roles]), then
 * [handler]; a refusal on the way answers its status and code.
 */
private fun Route.storeRoute(
    coordinator: AccountAuthCoordinator,
    method: HttpMethod,
    path: String,
    roles: Set<String>? = null,
    handler: suspend (ApplicationCall, AgentStoreContext) -> Unit,
) {
    // Registers the same handler under both prefixes, so tenantId is null under the first one.
    for (prefix in listOf("/api/agent-store", "/api/tenants/{tenantId}/agent-store")) {
        route(prefix + path, method) {
            handle {
                try {
                    val context = coordinator.agentStoreContext(call.parameters["tenantId"])
                    // Roles are compared uppercased, so "owner" passes BUYER_ROLES.
                    if (roles != null && context.role.uppercase() !in roles) {
                        refuse(403, "INSUFFICIENT_ENTERPRISE_ROLE", "Your role in this workspace cannot do this")
                    }
                    handler(call, context)
                } catch (refusal: AgentStoreRefusal) {
                    // A refusal from context resolution, the role check or any gate in the handler
                    // answers its own status and code.
                    call.respond(HttpStatusCode.fromValue(refusal.status), ErrorResponse(refusal.code, refusal.message))
                }
            }
        }
    }
}
