package app.host

import app.host.security.AuthIdentityProvider
import app.host.security.CustomerPortalAuthConfig
import app.host.security.FounderHqAuthConfig
import app.host.security.SecurityAuditService
import app.host.security.customerPortalAuthRoutes
import app.host.security.founderHqAuthRoutes
import io.ktor.server.routing.Route

/**
 * The sign-in side of a hosted host: the public Founder HQ ([founderConfig]) and customer portal
 * ([company]) sign-in settings, and the identity dispatch that admits each realm's tokens only on
 * its own routes (Founder HQ workforce tokens of [founderHqIdp], customer tokens of
 * [customerPortalIdp], staff control-plane tokens of [staffControlPlaneIdp]), audited in [audit]
 * under [policyVersion]. Without a Founder HQ token validator the host serves staff and customers
 * only, and `/api/auth/config` says so (`staffOnlyMode`).
 */
fun Route.hostedPortalAuthRoutes(
    founderConfig: FounderHqAuthConfig?,
    company: CustomerPortalAuthConfig?,
    customerPortalIdp: AuthIdentityProvider?,
    staffControlPlaneIdp: AuthIdentityProvider?,
    audit: SecurityAuditService,
    policyVersion: String,
    founderHqIdp: AuthIdentityProvider? = null,
) {
    // staffOnlyMode follows only from whether a Founder HQ token validator is given, not from
    // founderConfig. Sign-in settings with no validator still report staff-only.
    founderHqAuthRoutes(founderConfig, staffOnlyMode = founderHqIdp == null)
    // company may be null, and is passed on unchanged.
    customerPortalAuthRoutes(company)
    // Each realm's token provider goes to protectHostedRealms as given, including nulls.
    protectHostedRealms(founderHqIdp, customerPortalIdp, staffControlPlaneIdp, audit, policyVersion)
}
