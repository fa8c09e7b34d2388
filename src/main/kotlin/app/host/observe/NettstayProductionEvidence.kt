package app.host.observe

import kotlinx.datetime.Instant

/**
 * What the operator knows about Nettstay's production from outside the API: the deployed commit,
 * the month-to-date cloud cost and the commercial truth locks. A commit or cost counts only with
 * [gitReference] to where it was read, and the five proofs only with
 * [commercialTruthLocksReference]; without them the figures stay unavailable, never zero or NO.
 */
data class NettstayProductionEvidence(
    val gitCommit: String? = null,
    val gitReference: String? = null,
    val gitUpdatedAt: Instant? = null,
    val azureMonthToDateCost: String? = null,
    val azureCostAsOf: Instant? = null,
    val commercialTruthLocksReference: String? = null,
    val commercialTruthLocksObservedAt: Instant? = null,
    val realCustomerProof: Boolean = false,
    val realRevenueProof: Boolean = false,
    val stripeCheckoutProof: Boolean = false,
    val nzTaxProof: Boolean = false,
    val payingCustomerDbSuitable: Boolean = false,
)
