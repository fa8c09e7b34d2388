package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.host.account.BusinessCommercialAuthorizationSnapshot
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent

/**
 * The account authority executive chat asks, for the signed-in customer: which tenants the account
 * belongs to, whether one Business may consult some executives now (the commercial decisions and
 * runtime gates, bound to the account, tenant and [authorise]'s correlation prefix), and where
 * governed usage is recorded. A 401 failure means signed out; other failures mean the authority
 * could not answer.
 */
interface ExecutiveChatAuthority {
    /**
     * The tenants the signed-in account belongs to. Callers filter them to active Businesses in
     * which the account holds a role.
     */
    suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>>

    /**
     * Callers match the returned decisions and gates by the correlation
     * "<correlationPrefix>:<executiveId>". Each executive needs exactly one of each.
     */
    suspend fun authorise(
        tenantId: String,
        executiveIds: List<String>,
        correlationPrefix: String,
        provider: CommercialAuthorizationProviderRequirement?,
    ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot>

    /**
     * Executive chat shows a governed reply only after this succeeds; any failure discards the
     * reply.
     */
    suspend fun recordUsage(event: RuntimeUsageEvent): AccountAuthControlPlaneResult<EntitlementGateUsageResponse>
}

/** The authority refused governed executive work; the message starts with the reason code. */
class ExecutiveChatAuthorityDeniedException(message: String) : RuntimeException(message)
