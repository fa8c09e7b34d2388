package app.host.security

import app.shared.domain.AuthenticatedHuman
import kotlinx.datetime.Instant

/** The authenticated caller of a protected route, as `protectRoutes` admitted it. */
data class SecurityPrincipal(val human: AuthenticatedHuman)

/** Verifies a bearer token issued by a sign-in authority; null when it does not admit the token. */
interface AuthIdentityProvider {
    fun validate(token: String, now: Instant): AuthenticatedHuman?
}
