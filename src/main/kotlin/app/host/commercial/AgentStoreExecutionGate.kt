/*
 * Decides one use of a purchased product and, when every check passes, books it with the control
 * plane. consume runs its checks in a fixed order: the agent's model route, the workspace's
 * matching purchase and its status, the requested tool, a seat for seat licences, the ban on
 * unlimited inference and the local monthly allowance. Only then does it POST the usage and build
 * the response from the booking. Each refusal on that path is an AgentStoreRefusal, which
 * authorizeAndConsumeForLocalWorkspace turns into a Denied value instead of letting it escape.
 */
package app.host.commercial

import app.host.account.AccountAuthCoordinator
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ModelRoutingService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The store gate's answer to one use of a purchased product. */
sealed interface AgentStoreGateDecision {
    /**
     * Carries the full usage response built from the control plane's booking.
     */
    data class Allowed(val usage: AgentStoreUsageConsumeResponseDto) : AgentStoreGateDecision
    /**
     * The HTTP status, code and message of the first refusal met, ready for the route to answer
     * with.
     */
    data class Denied(val httpStatus: Int, val code: String, val message: String) : AgentStoreGateDecision
}

/**
 * Lets a purchased store product run in the signed-in account's workspace and books the use with
 * the control plane. The host checks first what it can see (a live, not refunded or revoked
 * purchase, the unlocked tool, an assigned seat for an organisation's seat licence, the monthly
 * allowance, never unlimited inference); the control plane's booking is the final word, and its
 * refusal of the allowance stays a refusal even where the host's counts had room.
 */
class AgentStoreExecutionGate(
    private val coordinator: AccountAuthCoordinator,
    val modelRoutingService: ModelRoutingService = ModelRoutingService { CanonicalExecutiveRuntimeRegistry.definition(it)?.manifest },
) {
    /** The use of [productId] in the active workspace, or in [tenantId] when the store route names one. */
    suspend fun authorizeAndConsumeForLocalWorkspace(
        productId: String,
        request: AgentStoreUsageConsumeRequestDto,
        tenantId: String? = null,
    ): AgentStoreGateDecision = try {
        // consume either returns a booked usage or throws at the first failed check, so Allowed is
        // only built after the booking succeeded.
        AgentStoreGateDecision.Allowed(consume(productId, request, tenantId))
    } catch (refusal: AgentStoreRefusal) {
        AgentStoreGateDecision.Denied(refusal.status, refusal.code, refusal.message)
    }

    private suspend fun consume(productId: String, request: AgentStoreUsageConsumeRequestDto, tenantId: String?): AgentStoreUsageConsumeResponseDto {
        // A null tenantId resolves to the account's active workspace; every later store call is
        // made under this context's workspace.
        val context = coordinator.agentStoreContext(tenantId)
        val store = "/tenants/${context.workspaceId}/agent-store"
        // A route lookup that throws counts the same as one that finds no route, because
        // runCatching turns both into null.
        request.canonicalAgentId?.let { agentId ->
            if (runCatching { modelRoutingService.route(agentId) }.getOrNull() == null) {
                refuse(403, "STORE_AGENT_NOT_ROUTABLE", "No model route serves $agentId")
            }
        }
        // Keeps purchases of the product itself and those that unlock it, so a bundle purchase can
        // authorise one of its agents.
        val purchases = coordinator.forwardAgentStoreRequest(AgentStoreProxyMethod.GET, "$store/purchases")
            .orRefuse().objectsOrRefuse("purchases").map(::purchaseOf)
            .filter { it.productId == productId || productId in it.unlockedAgentProductIds }
        // A live purchase wins. Otherwise the first match is kept so its status gives a specific
        // refusal; for example, [REVOKED, ACTIVE] picks ACTIVE, and [REVOKED] alone refuses as
        // revoked.
        val purchase = purchases.firstOrNull { it.status in LIVE } ?: purchases.firstOrNull()
            ?: refuse(403, "STORE_ENTITLEMENT_REQUIRED", "This workspace has not purchased $productId")
        when (purchase.status) {
            in LIVE -> Unit
            "REVOKED_REFUNDED" -> refuse(403, "STORE_ENTITLEMENT_REFUNDED", "The purchase was refunded")
            "REVOKED" -> refuse(403, "STORE_ENTITLEMENT_REVOKED", "The purchase was revoked")
            else -> refuse(403, "STORE_ENTITLEMENT_INACTIVE", "The purchase is ${purchase.status.ifEmpty { "not active" }}")
        }
        // The tool check applies only when the request names a tool.
        if (request.toolId != null && request.toolId !in purchase.unlockedToolIds) {
            refuse(403, "STORE_TOOL_NOT_UNLOCKED", "The purchase does not unlock ${request.toolId}")
        }
        // The purchase is an organisation's if either the purchase or the current workspace says
        // so.
        val organisation = purchase.workspaceType == StoreWorkspaceCustomerType.ORGANISATION ||
            context.workspaceType == StoreWorkspaceCustomerType.ORGANISATION
        // A licence scope containing SEAT also needs a seat, even in a personal workspace.
        val seatLicence = organisation || purchase.licenceScope.orEmpty().contains("SEAT")
        if (seatLicence) {
            // Seats are read for the purchase's own product, which differs from productId when a
            // bundle unlocked it.
            val seats = coordinator.forwardAgentStoreRequest(AgentStoreProxyMethod.GET, "$store/products/${purchase.productId}/seats")
                .orRefuse().objectsOrRefuse("assignedSeats").map(::seatOf)
            if (seats.none { it.memberAccountId == context.accountId && it.status == "ACTIVE" }) {
                refuse(403, "ASSIGNED_STORE_SEAT_REQUIRED", "You hold no seat of this purchase")
            }
        }
        if (request.requestUnlimitedInference) refuse(429, ALLOWANCE_EXCEEDED, "Unlimited inference is never granted")
        val limits = purchase.usageLimitsSnapshot
        // A missing limit skips the local check, and a missing used count counts as 0. With
        // monthlyTurns 100 and 98 used, a request of 3 turns gives 101 > 100 and is refused, while
        // 2 turns gives 100 and passes.
        val turnsOver = limits.monthlyTurns?.let { (purchase.usedMonthlyTurns ?: 0) + request.turns > it } ?: false
        val tokensOver = limits.monthlyTokenAllowance?.let { (purchase.usedMonthlyTokens ?: 0) + request.tokens > it } ?: false
        if (turnsOver || tokensOver) refuse(429, ALLOWANCE_EXCEEDED, "The monthly allowance of $productId is used up")
        val booked = try {
            coordinator.forwardAgentStoreRequest(
                AgentStoreProxyMethod.POST,
                "$store/products/${purchase.productId}/usage-consume",
                buildJsonObject {
                    put("purchaseId", purchase.purchaseId)
                    put("accountId", context.accountId)
                    request.canonicalAgentId?.let { put("canonicalAgentId", it) }
                    request.toolId?.let { put("toolId", it) }
                    put("turns", request.turns)
                    put("tokens", request.tokens)
                    put("spendMinor", request.spendMinor)
                }.toString(),
            ).orRefuse().jsonOrRefuse() as? kotlinx.serialization.json.JsonObject
                ?: refuse(502, "CONTROL_PLANE_CONTRACT_VIOLATION", "The usage booking answered no object")
        } catch (refusal: AgentStoreRefusal) {
            // An allowance refusal from the booking is always answered as 429 with the control
            // plane's message; any other refusal passes on unchanged.
            if (refusal.code == ALLOWANCE_EXCEEDED) refuse(429, ALLOWANCE_EXCEEDED, refusal.message) else throw refusal
        }
        // Without a remainingAllowance object, allowance is null and every used and remaining
        // field of the response is null.
        val allowance = allowanceOf(booked.obj("remainingAllowance"))
        return AgentStoreUsageConsumeResponseDto(
            allowed = true,
            usageEntryId = booked.str("usageEntryId"),
            accountId = booked.str("accountId") ?: context.accountId,
            workspaceId = context.workspaceId,
            productId = purchase.productId,
            licenceMode = when {
                // The bundle check has to come before the plain seat case, or bundles would never
                // get their own mode.
                seatLicence && purchase.storeCategory == "BUNDLE" -> "ORGANISATION_BUNDLE_ASSIGNED_SEAT"
                seatLicence -> "ORGANISATION_ASSIGNED_SEAT"
                else -> "INDIVIDUAL_WORKSPACE_ENTITLEMENT"
            },
            unlockedTools = purchase.unlockedToolIds,
            usedMonthlyTurns = allowance?.monthlyTurnsConsumed,
            remainingMonthlyTurns = allowance?.monthlyTurnsRemaining,
            usedMonthlyTokens = allowance?.monthlyTokensConsumed,
            remainingMonthlyTokens = allowance?.monthlyTokensRemaining,
            remainingAllowance = allowance,
            unlimitedInferenceGranted = false,
        )
    }

    // Shared by every call; the statuses here decide which purchases count as usable.
    private companion object {
        const val ALLOWANCE_EXCEEDED = "ALLOWANCE_EXCEEDED"

        /** A cancelled purchase runs until its period ends. */
        val LIVE = setOf("ACTIVE", "CANCELLED_PENDING_PERIOD_END")
    }
}
