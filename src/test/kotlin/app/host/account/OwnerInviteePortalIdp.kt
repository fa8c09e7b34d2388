package app.host.account

import app.host.security.AuthIdentityProvider
import app.shared.domain.AuthenticatedHuman

import kotlinx.datetime.Instant

/**
 * IdP stub mapping the owner and invitee bearer tokens to their own
 * AuthenticatedHuman values; any other token is rejected.
 */
class OwnerInviteePortalIdp(
    private val ownerPrincipal: AuthenticatedHuman,
    private val inviteePrincipal: AuthenticatedHuman
) : AuthIdentityProvider {
    /**
     * Matches exact token strings only; now is ignored, so these tokens never expire and every
     * other token, empty included, yields null.
     */
    override fun validate(token: String, now: Instant): AuthenticatedHuman? = when (token) {
        "owner-bearer-token" -> ownerPrincipal
        "invitee-bearer-token" -> inviteePrincipal
        else -> null
    }
}
