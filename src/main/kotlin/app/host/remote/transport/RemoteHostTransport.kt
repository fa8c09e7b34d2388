package app.host.remote.transport

/**
 * The link to remote host [hostId]. Its reconnect policy is fixed when the link is made: at most
 * [maxReconnectAttempts] tries, waiting [initialBackoffMs] first and doubling up to
 * [maxBackoffMs], so a lost host is never hammered and never retried forever.
 */
class RemoteHostTransport(
    val hostId: String,
    val maxReconnectAttempts: Int,
    val initialBackoffMs: Long,
    val maxBackoffMs: Long,
) {
    init {
        require(hostId.isNotBlank()) { "A remote host needs an id" }
        // Zero attempts passes this check.
        require(maxReconnectAttempts >= 0) { "Reconnect attempts cannot be negative" }
        // A cap equal to the start is allowed and keeps every wait the same.
        require(initialBackoffMs > 0 && maxBackoffMs >= initialBackoffMs) { "Backoff must start above 0 and be capped at or above its start" }
    }
}
