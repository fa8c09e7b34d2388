package app.host.observe

import app.shared.domain.ObserveEvidenceLabel
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/**
 * The read-only Nettstay endpoints that Observe may touch. Anything not listed here is never
 * requested, so the allowlist is the enum itself.
 */
enum class NettstayEndpoint(
    val path: String,
    /** Needs the signed session from login; the rest are public or token-authenticated. */
    val requiresAuthentication: Boolean,
    /** The payload must be a JSON array (otherwise a JSON object). */
    val expectsArray: Boolean = false,
) {
    /**
     * Declaration order is the order of results in the bundle and of authenticated reads. HEALTH
     * and COMPANY_OBSERVATION are the only unauthenticated entries.
     */
    HEALTH("/health", false),
    AUTH_ME("/api/auth/me", true),
    FINANCE_SUMMARY("/api/analytics/finance-summary", true),
    PIPELINE("/api/analytics/pipeline", true),
    TOP_PROPERTIES("/api/analytics/top-properties", true, expectsArray = true),
    CHANNELS("/api/analytics/channels", true, expectsArray = true),
    TAX_COMPLIANCE_SUMMARY("/api/tax-compliance/summary", true),
    TAX_SUMMARY("/api/tax-compliance", true),
    TAX_DEADLINES("/api/tax-compliance/deadlines", true),
    TAX_REGISTRATIONS("/api/tax-compliance/registrations", true),
    TAX_PROPERTY_RISK("/api/tax-compliance/property-risk", true),
    FINANCE_INCOME("/api/finance/income", true, expectsArray = true),
    FINANCE_EXPENSES("/api/finance/expenses", true, expectsArray = true),
    OWNER_BALANCES("/api/finance/owner-balances", true),
    COMMISSIONS("/api/finance/commissions-v2", true),
    TRUST_VOTES("/api/finance/trust-votes", true),
    PROPERTIES("/api/properties", true, expectsArray = true),
    ARRIVALS_TODAY("/api/reservations/arriving-today", true),
    /**
     * Not marked as authenticated, so failAuthenticated never overwrites it and the credential
     * path never reads it.
     */
    COMPANY_OBSERVATION("/api/observe/company", false),
}

/** Why a source read produced no usable data; raw exceptions never leave the connector. */
enum class NettstaySourceFailure {
    CREDENTIAL_NOT_CONFIGURED,
    UNAUTHENTICATED,
    FORBIDDEN,
    TENANT_MISMATCH,
    RATE_LIMITED,
    SERVER_ERROR,
    /**
     * Covers both a single request's timeout and running past the cycle deadline or cycle timeout.
     */
    TIMEOUT,
    NETWORK_ERROR,
    UNEXPECTED_STATUS,
    MALFORMED_PAYLOAD,
    /**
     * Reported only when the status was 2xx; other statuses are classified by code first.
     */
    RESPONSE_TOO_LARGE,
}

/** One endpoint's outcome: data only when the read succeeded, otherwise only the failure class. */
data class NettstaySourceResult(
    val endpoint: NettstayEndpoint,
    val statusCode: Int?,
    val data: JsonElement?,
    /** Time the source itself claims for the data, when it states one. */
    val sourceTime: Instant?,
    val retrievedAt: Instant,
    val correlationId: String,
    val failure: NettstaySourceFailure? = null,
    val attempts: Int = 1,
) {
    /**
     * Depends only on failure; a success can still have null sourceTime.
     */
    val succeeded: Boolean get() = failure == null
}

/**
 * One collection cycle. [authenticatedEvidenceLabel] is the provenance that authentication
 * actually proved, UNKNOWN when nothing was proven.
 */
data class NettstaySourceBundle(
    val results: Map<NettstayEndpoint, NettstaySourceResult>,
    val authenticatedEvidenceLabel: ObserveEvidenceLabel,
    val observedAt: Instant,
    val correlationId: String,
)

/** Where Observe gets its Nettstay evidence; the connector in production, fixed bundles in tests. */
interface NettstayObserveSource {
    /**
     * Failures are reported as results inside the bundle.
     */
    suspend fun collect(correlationId: String): NettstaySourceBundle
}
