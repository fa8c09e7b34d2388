/*
 * Test identity provider in which only the fixed customer bearer token resolves to the injected
 * principal. validate ignores the clock and returns null for any other token.
 */
package app.host.account

import app.host.security.AuthIdentityProvider
import app.shared.domain.AuthenticatedHuman

import kotlinx.datetime.Instant

class CustomerPortalIdp(
    private val customerPrincipal: AuthenticatedHuman
) : AuthIdentityProvider {
    override fun validate(token: String, now: Instant): AuthenticatedHuman? {
        return when (token) {
            "customer-bearer-token" -> customerPrincipal
            else -> null
        }
    }
}
