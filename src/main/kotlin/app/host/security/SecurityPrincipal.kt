package app.host.security

import app.host.securityPrincipal
import app.shared.domain.AuthenticatedHuman
import io.ktor.server.application.ApplicationCall
import kotlinx.datetime.Instant

/** The authenticated caller of a protected route, as `protectRoutes` admitted it. */
data class SecurityPrincipal(val human: AuthenticatedHuman)

/** The admitted caller of [call]; null when `protectRoutes` did not authenticate it. */
fun securityPrincipal(call: ApplicationCall): SecurityPrincipal? = call.securityPrincipal

/** Verifies a bearer token issued by a sign-in authority; null when it does not admit the token. */
interface AuthIdentityProvider {
    /**
     * [now] is supplied by the caller rather than read here, so the token is judged at the instant
     * the caller chooses.
     */
    fun validate(token: String, now: Instant): AuthenticatedHuman?
}
