package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ModelRoutingService
import app.host.module.auth.HttpResponseResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The HTTP methods the store forwards to the control plane. */
enum class AgentStoreProxyMethod { GET, POST, DELETE }

/**
 * The control-plane calls the agent store may make with the signed-in account's session: the
 * workspace and tenant lookups and the tenant's `/agent-store/...` calls. Every path segment taken
 * from a request must be a plain id, so a crafted id cannot reach another control-plane call.
 */
object AgentStoreControlPlaneAllowlist {
    /**
     * A segment must start with a letter or digit and can hold no slash, so one id matches exactly
     * one path segment. For example, "abc.1" passes, while ".x" and "a/b" fail.
     */
    private const val ID = "[A-Za-z0-9][A-Za-z0-9._~-]*"
    /**
     * Every agent-store path sits under one tenant id, so a call reaches only the store of the
     * tenant named in the path.
     */
    private const val STORE = "/tenants/$ID/agent-store"

    /**
     * Regex.matches needs the whole path to match. A trailing segment or a query string therefore
     * refuses the call, and a new control-plane call needs its own entry here.
     */
    private val allowed: Map<AgentStoreProxyMethod, List<Regex>> = mapOf(
        AgentStoreProxyMethod.GET to listOf(
            "/account/workspace", "/tenants/$ID", "$STORE/products", "$STORE/products/$ID", "$STORE/purchases",
            "$STORE/products/$ID/seats", "$STORE/support-escalations",
        ),
        AgentStoreProxyMethod.POST to listOf(
            "$STORE/purchases", "$STORE/checkout-orders", "$STORE/checkout-orders/$ID/verify", "$STORE/purchases/restore",
            "$STORE/purchases/$ID/(renew|cancel|usage-packages)", "$STORE/products/$ID/(usage-consume|seats|refund-revoke)",
            "$STORE/support-escalations",
        ),
        AgentStoreProxyMethod.DELETE to listOf("$STORE/products/$ID/seats/$ID"),
    ).mapValues { (_, paths) -> paths.map(::Regex) }

    /**
     * The id pattern allows dots, so a segment such as "a..b" would pass the regexes; any path
     * containing ".." is refused first. getValue cannot fail because every method has an entry in
     * the map.
     */
    fun allows(method: AgentStoreProxyMethod, path: String): Boolean =
        !path.contains("..") && allowed.getValue(method).any { it.matches(path) }
}

/**
 * The store's settings. [prodActivated] are the paid COLTER products whose checkout is switched on
 * for this host; null means the control plane's word alone decides (a local host).
 */
data class AgentStoreApiConfig(val prodActivated: Set<String>? = null)

/**
 * The commercially activated products of a hosted host, from a comma-separated setting
 * (`COLTER_STORE_ACTIVATED_PRODUCTS`). A hosted host without the setting activates nothing; a
 * local host has no such list.
 */
fun resolveHostedCommerciallyActivatedStoreProducts(hosted: Boolean, activatedProductIds: String?): Set<String>? =
    if (!hosted) null
    else activatedProductIds.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

/** A store call refused, by the host's own gates or by the control plane. */
internal class AgentStoreRefusal(val status: Int, val code: String, override val message: String) : RuntimeException(message)

/** Who asks, in which workspace, with which role there. */
internal data class AgentStoreContext(
    val accountId: String,
    val workspaceId: String,
    val workspaceType: StoreWorkspaceCustomerType,
    val role: String,
)

/**
 * Unknown control-plane fields are ignored, so added fields do not break decoding of seats and
 * allowances.
 */
internal val storeJson = Json { ignoreUnknownKeys = true }

/**
 * These readers return null for a missing key, a JSON null or a non-primitive value. A quoted "12"
 * or "true" still reads as a long or a boolean.
 */
internal fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.bool(name: String): Boolean? = (this[name] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.obj(name: String): JsonObject? = this[name] as? JsonObject
/**
 * Non-primitive and null entries are dropped; a missing or non-array field gives an empty list.
 */
internal fun JsonObject.strings(name: String): List<String> =
    (this[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/**
 * Returning Nothing lets callers write refuse(...) after ?: and in expression branches.
 */
internal fun refuse(status: Int, code: String, message: String): Nothing = throw AgentStoreRefusal(status, code, message)

/** The control plane's answer, or its refusal (or the coordinator's) as an [AgentStoreRefusal]. */
internal fun AccountAuthControlPlaneResult<HttpResponseResult>.orRefuse(): HttpResponseResult = when (this) {
    is AccountAuthControlPlaneResult.Success -> value
    is AccountAuthControlPlaneResult.Failure -> refuse(status, code, message)
}

/** A successful answer's JSON; a refusal keeps the control plane's status and code. */
internal fun HttpResponseResult.jsonOrRefuse(): kotlinx.serialization.json.JsonElement {
    // The body is parsed before the status is checked so that an error answer's own code and
    // message can be passed on. An unparseable body becomes null instead of throwing.
    val parsed = runCatching { storeJson.parseToJsonElement(body) }.getOrNull()
    if (!isSuccess) {
        val error = parsed as? JsonObject
        // With no JSON error object, a 409 becomes code "CONTROL_PLANE_HTTP_409" with status 409.
        refuse(statusCode, error?.str("code") ?: "CONTROL_PLANE_HTTP_$statusCode", error?.str("message") ?: "The account service answered $statusCode")
    }
    // A successful status whose body is not JSON is reported as 502.
    return parsed ?: refuse(502, "CONTROL_PLANE_CONTRACT_VIOLATION", "The account service answered no JSON")
}

/** The objects of a list answer: a bare array or an object holding it under [key]. */
internal fun HttpResponseResult.objectsOrRefuse(key: String): List<JsonObject> {
    val parsed = jsonOrRefuse()
    // A list missing under key, or an answer of another shape, gives an empty list rather than a
    // refusal. Non-object elements are dropped.
    val array = parsed as? JsonArray ?: (parsed as? JsonObject)?.get(key) as? JsonArray ?: JsonArray(emptyList())
    return array.filterIsInstance<JsonObject>()
}

/**
 * A missing type counts as INDIVIDUAL, and the match ignores case. Any other value, such as
 * "BUSINESS", is ORGANISATION.
 */
internal fun customerTypeOf(type: String?): StoreWorkspaceCustomerType =
    if (type == null || type.uppercase() in setOf("PERSONAL", "INDIVIDUAL")) StoreWorkspaceCustomerType.INDIVIDUAL
    else StoreWorkspaceCustomerType.ORGANISATION

/**
 * The caller's context for [tenantId] (the active workspace when null): the control plane's
 * workspace lookup for the active workspace, its tenant lookup (the caller's membership) for any
 * other. A tenant the caller is no member of is refused as a workspace mismatch.
 */
internal suspend fun AccountAuthCoordinator.agentStoreContext(tenantId: String?): AgentStoreContext {
    // Without a signed-in identity, nothing reaches the control plane.
    val (accountId, sessionWorkspace) = agentStoreIdentity() ?: refuse(401, "UNAUTHENTICATED", "Sign in to your account first")
    if (tenantId == null || tenantId == sessionWorkspace) {
        val workspace = accountWorkspace().orRefuse().jsonOrRefuse() as? JsonObject
            ?: refuse(502, "CONTROL_PLANE_CONTRACT_VIOLATION", "The workspace lookup answered no object")
        // If the lookup leaves out workspaceId, the session's workspace is used.
        val workspaceId = workspace.str("workspaceId") ?: sessionWorkspace
        // The session may name a workspace the control plane no longer reports as active; then the
        // request is refused.
        if (tenantId != null && workspaceId != tenantId) refuse(403, "WORKSPACE_MISMATCH", "This is not your active workspace")
        return AgentStoreContext(accountId, workspaceId, customerTypeOf(workspace.str("workspaceType")), workspace.str("role").orEmpty())
    }
    val answer = forwardAgentStoreRequest(AgentStoreProxyMethod.GET, "/tenants/$tenantId")
    // Only 401 and 503 pass through with their own status. Every other failure, such as 404, falls
    // into the same 403 as a tenant the caller does not belong to.
    if (answer is AccountAuthControlPlaneResult.Failure && answer.status in setOf(401, 503)) answer.orRefuse()
    val found = (answer as? AccountAuthControlPlaneResult.Success)?.value?.takeIf { it.isSuccess }
    // runCatching drops the refusal from a body that is not JSON, so that case also ends as a
    // workspace mismatch.
    val tenant = found?.let { runCatching { it.jsonOrRefuse() as? JsonObject }.getOrNull() }
    val membership = tenant?.obj("callerMembership")
    // The membership must belong to the signed-in account, not merely exist in the answer.
    if (membership == null || membership.str("accountId") != accountId) {
        refuse(403, "WORKSPACE_MISMATCH", "You are not a member of this workspace")
    }
    // Only the exact status "ACTIVE" passes; a missing status is refused.
    if (membership.str("status") != "ACTIVE") refuse(403, "TENANT_MEMBERSHIP_INACTIVE", "Your membership of this workspace is not active")
    // The requested tenantId becomes the workspace id here. A missing role becomes an empty
    // string.
    return AgentStoreContext(accountId, tenantId, customerTypeOf(tenant?.obj("tenant")?.str("tenantType")), membership.str("role").orEmpty())
}

/** Which kind of sale an item is, by its store category or, where that is missing, its id. */
internal fun commercialCategoryOf(productId: String, storeCategory: String?): StoreCommercialCategory {
    // Order decides ties: the assessment rule runs before hosting, and an id prefix such as
    // "assessment-" wins over a category such as MARKETPLACE_AGENT.
    val category = storeCategory.orEmpty().uppercase()
    return when {
        category.startsWith("ASSESSMENT") || productId.startsWith("assessment-") -> StoreCommercialCategory.ASSESSMENT_ONE_TIME
        category.startsWith("HOSTING") || productId.startsWith("hosting-") -> StoreCommercialCategory.HOSTING_SUBSCRIPTION
        category == "PRIVATE_WORKSPACE_AGENT" || productId.startsWith("private-agent-") -> StoreCommercialCategory.PRIVATE_WORKSPACE_AGENT
        // A marketplace agent is recognised only by its exact category, never by its id. Anything
        // unrecognised, such as "EXECUTIVE_AGENT", is a COLTER store product.
        category == "MARKETPLACE_AGENT" -> StoreCommercialCategory.MARKETPLACE_AGENT
        else -> StoreCommercialCategory.COLTER_STORE_PRODUCT
    }
}

internal val BUYABLE_AVAILABILITY = setOf("PUBLISHED", "AVAILABLE")

/**
 * "monthlyTokens" is read only when "monthlyTokenAllowance" is missing. unlimitedInferenceAllowed
 * keeps its default of false.
 */
internal fun usageLimitsOf(limits: JsonObject?): AgentStoreUsageLimitsDto = AgentStoreUsageLimitsDto(
    monthlyTurns = limits?.long("monthlyTurns")?.toInt(),
    monthlyTokenAllowance = limits?.long("monthlyTokenAllowance") ?: limits?.long("monthlyTokens"),
    maxMonthlySpendMinor = limits?.long("maxMonthlySpendMinor"),
)

/**
 * An allowance that does not decode gives null instead of failing the whole product.
 */
internal fun allowanceOf(allowance: JsonObject?): AgentStoreUsageAllowanceDto? =
    allowance?.let { runCatching { storeJson.decodeFromJsonElement<AgentStoreUsageAllowanceDto>(it) }.getOrNull() }

/**
 * A control-plane product as the store shows it. Fields may sit on the product or in its
 * `commercialOffer`. The host's own gates come on top of the control plane's flags: a paid COLTER
 * product outside [activated] is only a preview, and a marketplace agent is not sold until its
 * publisher passed the financial controls. COLTER's own products are published as COLTER.
 */
internal fun storeProductOf(p: JsonObject, activated: Set<String>?, routing: ModelRoutingService): AgentStoreProductDto {
    val offer = p.obj("commercialOffer")
    // A field set on the product wins over the same field in commercialOffer.
    fun text(name: String) = p.str(name) ?: offer?.str(name)
    fun flag(name: String) = p.bool(name) ?: offer?.bool(name)
    fun number(name: String) = p.long(name) ?: offer?.long(name)
    val productId = p.str("productId").orEmpty()
    val category = commercialCategoryOf(productId, p.str("storeCategory"))
    val firstParty = category == StoreCommercialCategory.COLTER_STORE_PRODUCT
    // The price is read only from the product, never from the offer, and a missing price counts as
    // 0.
    val priceMinor = p.long("priceMinor") ?: 0
    val financialControlsPassed = flag("mission12FinancialControlsPassed") ?: false
    val gateCode = when {
        // The activation gate is checked first and applies only to priced first-party products
        // when a list exists. A free product, or any product on a local host, is never gated by
        // it.
        firstParty && activated != null && priceMinor > 0 && productId !in activated -> "COMMERCIAL_CHECKOUT_NOT_ACTIVATED"
        category == StoreCommercialCategory.MARKETPLACE_AGENT && !financialControlsPassed -> "MISSION_12_FINANCIAL_CONTROLS_REQUIRED"
        else -> null
    }
    // The activation gate forces PREVIEW_ONLY whatever availability the control plane sent; a
    // missing availability is a preview too.
    val availability = if (gateCode == "COMMERCIAL_CHECKOUT_NOT_ACTIVATED") "PREVIEW_ONLY" else p.str("availability") ?: "PREVIEW_ONLY"
    val previewOnly = availability == "PREVIEW_ONLY"
    // An explicit false in checkoutEnabled is not null, so commercialSalesActivated is then never
    // consulted.
    val checkoutEnabled = (flag("checkoutEnabled") ?: flag("commercialSalesActivated") ?: false) && !previewOnly && gateCode == null
    val requiresLicence = flag("requiresActivePlatformLicence") ?: false
    // A product that needs no licence always counts as satisfied.
    val licenceSatisfied = !requiresLicence || (flag("activePlatformLicenceSatisfied") ?: flag("hasActivePlatformLicence") ?: false)
    val currency = p.str("currency") ?: "NZD"
    val billingFrequency = p.str("billingFrequency").orEmpty()
    val agentId = p.str("canonicalAgentId")
    val manifest = agentId?.let { CanonicalExecutiveRuntimeRegistry.definition(it)?.manifest }
    val purpose = p.str("plainEnglishPurpose") ?: p.str("purpose").orEmpty()
    // A first-party product's publisher is always shown as COLTER, with the raw value kept in
    // sourcePublisher. A preview's price status is always PROPOSED_PRICE. checkoutAvailable also
    // needs a buyable availability and a satisfied licence. A routing call that throws counts as
    // incompatible.
    return AgentStoreProductDto(
        productId = productId,
        name = p.str("name").orEmpty(),
        storeCategory = p.str("storeCategory").orEmpty(),
        category = category,
        canonicalAgentId = agentId,
        publisher = if (firstParty) "COLTER" else p.str("publisher").orEmpty(),
        sourcePublisher = p.str("publisher").orEmpty(),
        publisherType = p.str("publisherType"),
        purpose = p.str("purpose") ?: purpose,
        plainEnglishPurpose = purpose,
        supportedCustomerTypes = p.strings("supportedCustomerTypes"),
        price = AgentStorePriceDto(
            amountMinor = priceMinor,
            currency = currency,
            billingFrequency = billingFrequency,
            commercialStatus = if (previewOnly) "PROPOSED_PRICE" else p.str("commercialStatus") ?: if (priceMinor == 0L) "FREE" else "ACTIVE_PRICE",
        ),
        priceMinor = priceMinor,
        verifiedEffectivePriceMinor = p.long("verifiedEffectivePriceMinor") ?: priceMinor,
        currency = currency,
        billingFrequency = billingFrequency,
        prerequisites = p.strings("prerequisites"),
        includedTools = p.strings("includedTools"),
        bundledAgentProductIds = p.strings("bundledAgentProductIds"),
        usageLimits = usageLimitsOf(p.obj("usageLimits")),
        modelCompatibility = p.strings("modelCompatibility"),
        integrationRequirements = p.strings("integrationRequirements"),
        licenceScope = p.str("licenceScope").orEmpty(),
        supportPolicy = p.str("supportPolicy").orEmpty(),
        productVersion = p.str("productVersion").orEmpty(),
        availability = availability,
        previewOnly = previewOnly,
        checkoutEnabled = checkoutEnabled,
        checkoutAvailable = checkoutEnabled && availability in BUYABLE_AVAILABILITY && licenceSatisfied,
        financialGateCode = gateCode,
        productKind = text("productKind"),
        billingModel = text("billingModel"),
        mission12FinancialControlsPassed = financialControlsPassed,
        requiresActivePlatformLicence = requiresLicence,
        activePlatformLicenceSatisfied = licenceSatisfied,
        platformLicenceWarning = text("platformLicenceWarning"),
        unlimitedInferenceIncluded = flag("unlimitedInferenceIncluded") ?: false,
        aiInferenceCostResponsibility = text("aiInferenceCostResponsibility"),
        thirdPartyApiCostResponsibility = text("thirdPartyApiCostResponsibility"),
        optionalUsagePackageEnabled = flag("optionalUsagePackEnabled") ?: false,
        usagePackPriceMinor = number("usagePackPriceMinor"),
        usagePackExtraTurns = number("usagePackExtraTurns")?.toInt(),
        usagePackExtraTokens = number("usagePackExtraTokens"),
        appleAppStoreSku = text("appleAppStoreSku"),
        googlePlayProductId = text("googlePlayProductId"),
        publisherSupportEmail = text("publisherSupportEmail"),
        commissionBps = (p.long("commissionBps") ?: offer?.long("effectiveCommissionBps"))?.toInt(),
        unsupportedUseDisclosures = p.strings("unsupportedUseDisclosures"),
        entitled = p.bool("entitled") ?: false,
        callerSeatStatus = p.str("callerSeatStatus") ?: "NOT_PURCHASED",
        remainingUsageAllowance = allowanceOf(p.obj("remainingUsageAllowance")),
        runtimeReadiness = AgentStoreRuntimeReadinessDto(
            executiveRegistered = manifest != null,
            executiveName = manifest?.name,
            conversationSupported = manifest != null,
            modelRoutingCompatible = agentId != null && runCatching { routing.route(agentId) }.getOrNull() != null,
        ),
    )
}

/**
 * Every canonical executive without a product in [listed] is shown as a preview, so a customer
 * sees the whole team on every device while only activated products can be bought.
 */
internal fun executivePreviews(listed: List<AgentStoreProductDto>, routing: ModelRoutingService): List<AgentStoreProductDto> =
    CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest }
        .filter { manifest -> listed.none { it.canonicalAgentId == manifest.id } }
        .map { manifest ->
            storeProductOf(
                buildJsonObject {
                    // The id is derived from the manifest. For an executive with id "x", it is
                    // "colter-executive-x", unlike any product the control plane lists for it.
                    put("productId", "colter-executive-${manifest.id}")
                    put("name", "${manifest.name} ${manifest.title}")
                    // This category maps to COLTER_STORE_PRODUCT, so the shown publisher becomes
                    // COLTER. The value below survives only as sourcePublisher.
                    put("storeCategory", "EXECUTIVE_AGENT")
                    put("canonicalAgentId", manifest.id)
                    put("publisher", "EXECUTIVE_${manifest.name}")
                    put("plainEnglishPurpose", "${manifest.name}, ${manifest.title}: not yet offered in the store.")
                    putJsonArray("supportedCustomerTypes") { add("INDIVIDUAL"); add("ORGANISATION") }
                    // With no price and a null activation list, no gate applies; PREVIEW_ONLY
                    // alone keeps checkout off.
                    put("availability", "PREVIEW_ONLY")
                },
                null,
                routing,
            )
        }

/** A purchase as the control plane answered it: the record itself or wrapped as `purchase`. */
internal fun purchaseOf(answer: JsonObject): AgentStorePurchaseRecordDto {
    // Whether the record is wrapped under "purchase" or sent bare, it is read the same way.
    val r = answer.obj("purchase") ?: answer
    return AgentStorePurchaseRecordDto(
        purchaseId = r.str("purchaseId").orEmpty(),
        tenantId = r.str("tenantId"),
        accountId = r.str("accountId") ?: r.str("purchasedByAccountId"),
        workspaceType = (r.str("workspaceType") ?: r.str("customerType"))?.let(::customerTypeOf),
        productId = r.str("productId").orEmpty(),
        storeCategory = r.str("storeCategory"),
        productKind = r.str("productKind"),
        billingModel = r.str("billingModel"),
        paymentChannel = r.str("paymentChannel"),
        verificationReceiptId = r.str("verificationReceiptId"),
        devicePlatform = r.str("devicePlatform"),
        productVersion = r.str("productVersion") ?: r.str("purchasedProductVersion"),
        purchasedProductVersion = r.str("purchasedProductVersion") ?: r.str("productVersion"),
        purchasedBundleVersion = r.str("purchasedBundleVersion"),
        licenceScope = r.str("licenceScope"),
        seatQuantity = r.long("seatQuantity")?.toInt() ?: 1,
        verifiedPriceMinor = r.long("verifiedPriceMinor") ?: 0,
        currency = r.str("currency"),
        billingFrequency = r.str("billingFrequency"),
        unlockedToolIds = r.strings("unlockedToolIds").ifEmpty { r.strings("includedTools") },
        unlockedAgentProductIds = r.strings("unlockedAgentProductIds"),
        usageLimitsSnapshot = usageLimitsOf(r.obj("usageLimitsSnapshot") ?: r.obj("usageLimits")),
        usedMonthlyTurns = r.long("usedMonthlyTurns")?.toInt(),
        usedMonthlyTokens = r.long("usedMonthlyTokens"),
        status = r.str("status").orEmpty(),
        settlementReference = r.str("settlementReference"),
        createdAt = r.str("createdAt"),
        revokedAt = r.str("revokedAt"),
        revokedReason = r.str("revokedReason"),
    )
}

/**
 * Decoding throws when memberAccountId or status is missing, because they have no defaults.
 */
internal fun seatOf(seat: JsonObject): AgentStoreSeatDto = storeJson.decodeFromJsonElement(seat)
