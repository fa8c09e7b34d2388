package app.host.security

import app.shared.domain.AuthenticatedHuman
import kotlinx.datetime.Instant

/**
 * In-memory BYOI stub: maps opaque test tokens directly to [AuthenticatedHuman].
 */
private class StubIdp(private val users: Map<String, AuthenticatedHuman>) : AuthIdentityProvider {
    /**
     * Unknown tokens return null, matching a real provider's rejection.
     */
    override fun validate(token: String, now: Instant): AuthenticatedHuman? {
        val user = users[token] ?: return null
        // Known users are still refused once their session has ended at now.
        return user.takeIf { it.isSessionAlive(now) }
    }
}
