package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Liveness answer of `GET /api/health`; [sessionId] names this host instance for its lifetime. */
@Serializable
data class HealthResponse(
    val status: String,
    val sessionId: String,
)

/** Readiness answer of `GET /api/ready`: whether this host can serve work now, and why not. */
@Serializable
data class ReadyResponse(val ready: Boolean, val reason: String? = null)
