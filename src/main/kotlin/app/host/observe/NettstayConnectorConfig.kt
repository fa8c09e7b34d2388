package app.host.observe

import app.shared.domain.ObserveEvidenceLabel

/**
 * Login for a Nettstay proof account. Not a data class, so the secret never reaches logs
 * through a generated toString.
 */
class NettstayCredential(val username: String, val password: String) {
    init {
        // Blank values fail here at construction, so a login request is never sent with an empty
        // email or password.
        require(username.isNotBlank() && password.isNotBlank()) { "credential must not be blank" }
    }

    override fun toString(): String = "NettstayCredential(<redacted>)"
}

/**
 * Read-only observer token for the company observation endpoint. Short tokens are refused
 * because they are guessable; toString is redacted for the same reason as [NettstayCredential].
 */
class NettstayObservationToken(val value: String) {
    init {
        // Length is counted in characters of the token, so a 31-character value throws and a
        // 32-character one passes.
        require(value.length >= MIN_LENGTH) { "observation token is too short" }
    }

    override fun toString(): String = "NettstayObservationToken(<redacted>)"

    private companion object {
        const val MIN_LENGTH = 32
    }
}

/**
 * How the connector reaches Nettstay. Checked when built so that a misclassified account
 * fails at configuration time and not halfway through a cycle.
 */
data class NettstayConnectorConfig(
    val credential: NettstayCredential? = null,
    /** Tenant that /api/auth/me must report before any business read. */
    val expectedOrganisationId: String? = null,
    /** Label for evidence read through [credential]; a proof account can never be live. */
    val evidenceLabel: ObserveEvidenceLabel = ObserveEvidenceLabel.SYNTHETIC,
    val observationToken: NettstayObservationToken? = null,
    /** Operator-approved reference to where [observationToken] is kept, for audit. */
    val observationSecretReference: String? = null,
    val baseUrl: String = "https://api.stayhost.example",
    /** Extra attempts for transient read failures (rate limit, 5xx, timeout, network). */
    val maxRetries: Int = 2,
    val maxResponseBytes: Int = 1024 * 1024,
    val requestTimeoutMillis: Long = 10_000,
    /** No new request starts once this much of the cycle has passed. */
    val cycleDeadlineMillis: Long = 60_000,
    /** Hard limit after which in-flight requests are cancelled. */
    val cycleTimeoutMillis: Long = 90_000,
) {
    init {
        // Zero retries is allowed and means one attempt per read; zero or negative sizes and
        // timeouts are rejected.
        require(maxRetries >= 0 && maxResponseBytes > 0 && requestTimeoutMillis > 0) { "invalid limits" }
        // With the defaults, no new request starts after 60 s and anything still running is
        // cancelled at 90 s.
        require(cycleDeadlineMillis > 0 && cycleTimeoutMillis > 0) { "invalid cycle limits" }
        if (credential != null) {
            require(!expectedOrganisationId.isNullOrBlank()) { "credential needs an expected organisation" }
            // Only the two live labels are refused; every other label passes, including the
            // SYNTHETIC default.
            require(evidenceLabel != ObserveEvidenceLabel.LIVE && evidenceLabel != ObserveEvidenceLabel.LIVE_PRODUCTION) {
                "a proof account cannot be classified as live"
            }
        }
        // If a token and a credential are both set, the connector reads with the token only and
        // never logs in.
        if (observationToken != null) {
            require(!observationSecretReference.isNullOrBlank()) { "observation token needs an approved secret reference" }
        }
    }
}
