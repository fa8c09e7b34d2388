package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.ResolvedTenantContext
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantContextResolution.Denied
import app.shared.domain.TenantDenialReason
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** The tenants this deployment serves at all; anything outside the set is never resolved. */
class TenantIsolationGuard(private val allowedTenantIds: Set<String>) {
    fun permits(tenantId: String): Boolean = tenantId in allowedTenantIds

    /** The one tenant a single-tenant deployment serves; null when the guard admits several. */
    fun soleTenant(): String? = allowedTenantIds.singleOrNull()
}

/**
 * Resolves the tenant a verified principal acts in, from the membership store only. What the
 * client, a model or an executive asks for is just a request checked against that truth: every
 * forged, ambiguous, missing, cross-tenant or wrong-directory request is denied, never defaulted.
 *
 * A request that names no tenant gets the principal's one unambiguous membership. In [hostedMode]
 * the principal must also be registered with the host from the very Entra directory it signed in
 * from; the local host knows its principals by membership alone. A [fixedTenant] resolver serves the
 * guard's one tenant: a request that names no tenant is resolved as a request for that tenant.
 */
class ProductionTenantResolver(
    private val tenants: TenantMembershipRepository,
    private val tenantIsolationGuard: TenantIsolationGuard,
    private val clock: Clock = Clock.System,
    private val hostedMode: Boolean = false,
    private val fixedTenant: Boolean = false,
) {
    fun resolve(
        subject: String,
        entraTenantId: String,
        requestedTenantId: String?,
        resolvedAt: Instant = clock.now(),
    ): TenantContextResolution {
        // Only when the guard admits exactly one tenant. With several, an unnamed request falls
        // through to membership-based choice.
        if (fixedTenant && requestedTenantId == null) {
            tenantIsolationGuard.soleTenant()?.let { return resolve(subject, entraTenantId, it, resolvedAt) }
        }
        // Checked after the fixed-tenant rewrite, which recurses with the same subject, so a blank
        // subject is still denied.
        if (subject.isBlank()) return Denied(TenantDenialReason.MISSING_IDENTITY)
        // An unregistered principal and one registered from another directory are both reported as
        // MISSING_MEMBERSHIP.
        if (hostedMode && tenants.principalEntraTenant(subject).let { it == null || it != entraTenantId }) {
            return Denied(TenantDenialReason.MISSING_MEMBERSHIP)
        }
        val memberships = tenants.membershipsFor(subject)
        // Effectiveness is judged at resolvedAt, not at the current clock, so a caller-supplied
        // instant decides which memberships count.
        val active = memberships.filter { it.isEffectiveAt(resolvedAt) }

        val chosen = if (requestedTenantId != null) {
            // The deployment guard is checked before any membership, so a tenant outside it is
            // refused even for a genuine member.
            if (!tenantIsolationGuard.permits(requestedTenantId)) return Denied(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH)
            // A membership that exists but is not active must not tell its holder apart from a stranger.
            if (memberships.none { it.tenantExternalId == requestedTenantId }) return Denied(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH)
            active.firstOrNull { it.tenantExternalId == requestedTenantId } ?: return Denied(TenantDenialReason.MISSING_MEMBERSHIP)
        } else {
            // An unnamed request never picks among several tenants. It is resolved only when
            // exactly one candidate survives the filter.
            if (active.isEmpty()) return Denied(TenantDenialReason.MISSING_MEMBERSHIP)
            val candidates = active.filter {
                tenantIsolationGuard.permits(it.tenantExternalId) && tenants.findTenant(it.tenantExternalId)?.entraTenantId == entraTenantId
            }
            when (candidates.size) {
                // Also returned when the only memberships lie in tenants the guard excludes.
                0 -> return Denied(TenantDenialReason.WRONG_ENTRA_TENANT)
                1 -> candidates.single()
                else -> return Denied(TenantDenialReason.AMBIGUOUS_MEMBERSHIP)
            }
        }

        // Re-read for both paths: a requested tenant is checked for status and directory here, not
        // only in the candidate filter.
        val tenant = tenants.findTenant(chosen.tenantExternalId)
        // A missing or inactive tenant is reported as an unauthorized switch.
        if (tenant == null || tenant.status != ProvisionedTenantStatus.ACTIVE) return Denied(TenantDenialReason.UNAUTHORIZED_TENANT_SWITCH)
        if (tenant.entraTenantId != entraTenantId) return Denied(TenantDenialReason.WRONG_ENTRA_TENANT)
        return TenantContextResolution.Resolved(
            ResolvedTenantContext(subject, tenant.externalId, entraTenantId, chosen.roles, chosen.autonomyCeiling, resolvedAt),
        )
    }

    /**
     * [human] (signed in from the directory of its token's first tenant) as a member of the tenant
     * resolved for [requestedTenantId], with that stored membership's roles instead of the token's;
     * null when the resolution is denied.
     */
    fun member(human: AuthenticatedHuman, requestedTenantId: String?): AuthenticatedHuman? =
        when (val r = resolve(human.userId, human.tenantMemberships.firstOrNull().orEmpty(), requestedTenantId)) {
            is TenantContextResolution.Resolved -> human.copy(tenantMemberships = listOf(r.context.tenantExternalId), roleMemberships = r.context.roles)
            is Denied -> null
        }
}
