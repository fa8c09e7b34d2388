package app.host.account

import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.EntitlementGateDecision

/**
 * The account authority's answer for one Business at one moment: the signed-in [accountId], the
 * [business] as the authority lists it, and per asked capability the commercial [decisions] and
 * the runtime [gates]. Callers check every entry is bound to this account, Business and request.
 */
data class BusinessCommercialAuthorizationSnapshot(
    val accountId: String,
    val business: AccountTenant,
    val decisions: List<CommercialAuthorizationEvaluateResponse>,
    val gates: List<EntitlementGateDecision>,
)
