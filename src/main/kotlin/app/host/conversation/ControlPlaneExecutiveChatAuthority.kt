/*
 * Answers executive-chat questions by sending JSON to account control-plane paths through the
 * injected call function and decoding the text that comes back into private wire classes, which
 * are then mapped to the shared account types. Each method goes through decode, so a transport
 * Failure is passed on unchanged and a body that does not parse becomes a 502 Failure. The
 * service's fields that these wire classes do not declare are ignored. The class keeps no state
 * besides that function and the shared Json configuration.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The executive-chat authority of a desktop host: the account control plane, asked as the
 * signed-in account through [call] (the account coordinator's session). An answer that does not
 * decode is a failure, never an empty grant.
 */
class ControlPlaneExecutiveChatAuthority(
    private val call: suspend (path: String, jsonBody: String?) -> AccountAuthControlPlaneResult<String>,
) : ExecutiveChatAuthority {

    /**
     * Sends no body, and maps each tenant wire one-to-one into an AccountTenant.
     */
    override suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>> =
        decode(call("/account/tenants", null)) { wire: TenantsWire -> wire.tenants.map { it.tenant() } }

    override suspend fun authorise(
        tenantId: String,
        executiveIds: List<String>,
        correlationPrefix: String,
        provider: CommercialAuthorizationProviderRequirement?,
    ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot> {
        // A null provider is still sent as a field, since it has no default that could be left
        // out.
        val request = json.encodeToString(AuthorizeWire(tenantId, executiveIds, correlationPrefix, provider))
        // Decisions and gates pass through as they decoded; only the business is converted to an
        // AccountTenant.
        return decode(call("/commercial/executive-chat/authorize", request)) { wire: SnapshotWire ->
            BusinessCommercialAuthorizationSnapshot(wire.accountId, wire.business.tenant(), wire.decisions, wire.gates)
        }
    }

    /**
     * The usage event is sent as it is, and the decoded response needs no mapping.
     */
    override suspend fun recordUsage(event: RuntimeUsageEvent): AccountAuthControlPlaneResult<EntitlementGateUsageResponse> =
        decode(call("/commercial/usage", json.encodeToString(event))) { usage: EntitlementGateUsageResponse -> usage }

    /**
     * W is reified so that the serializer for the wire type can be resolved inside this shared
     * helper; only decoding runs inside runCatching, so an exception thrown by map would propagate
     * instead of becoming the 502.
     */
    private inline fun <reified W, T> decode(answer: AccountAuthControlPlaneResult<String>, map: (W) -> T): AccountAuthControlPlaneResult<T> =
        when (answer) {
            is AccountAuthControlPlaneResult.Failure -> answer
            is AccountAuthControlPlaneResult.Success -> runCatching { json.decodeFromString<W>(answer.value) }.fold(
                onSuccess = { AccountAuthControlPlaneResult.Success(map(it)) },
                onFailure = { AccountAuthControlPlaneResult.Failure(502, "AUTHORITY_CONTRACT_INVALID", "The account service answered outside its contract") },
            )
        }

    @Serializable
    private data class TenantWire(val id: String, val kind: String, val displayName: String, val status: String, val entitlementVersion: Long, val role: String? = null) {
        fun tenant() = AccountTenant(id, kind, displayName, status, entitlementVersion, role)
    }

    @Serializable
    private data class TenantsWire(val tenants: List<TenantWire>)

    @Serializable
    private data class AuthorizeWire(
        val tenantId: String,
        val executiveIds: List<String>,
        val correlationPrefix: String,
        val provider: CommercialAuthorizationProviderRequirement?,
    )

    @Serializable
    private data class SnapshotWire(
        val accountId: String,
        val business: TenantWire,
        val decisions: List<CommercialAuthorizationEvaluateResponse>,
        val gates: List<EntitlementGateDecision>,
    )

    private companion object {
        /**
         * ignoreUnknownKeys lets the service add fields without breaking decoding, and
         * encodeDefaults writes default-valued properties into the request bodies.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
