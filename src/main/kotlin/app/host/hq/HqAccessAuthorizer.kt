package app.host.hq

import app.host.security.AuditResult
import app.host.security.ProductionTenantResolver
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.TenantContextResolution
import app.shared.domain.HumanRole

/** Whether a human may use Founder HQ, and for which tenant. */
sealed interface HqAccessResolution {
    data object Denied : HqAccessResolution

    /**
     * The roles are only the staff roles that admitted the human, never every role they hold.
     */
    data class Granted(val tenantId: String, val roles: List<HumanRole>) : HqAccessResolution
}

/**
 * Decides Founder HQ access. On a local host the HQ belongs to the host's own staff: a human with
 * a staff role (owner, operator, auditor, advisor) in the HQ tenant; a customer's executive user
 * never gets in.
 */
class HqAccessAuthorizer private constructor(private val hqTenantId: String?, private val hosted: Hosted? = null) {

    /** A hosted HQ's membership check: the tenant comes from [resolver]'s membership store, denials are audited. */
    private class Hosted(val resolver: ProductionTenantResolver, val audit: SecurityAuditService, val policyVersion: String)

    /**
     * Only `hosted()` sets [hosted], and it always passes a non-null tenant, so the `checkNotNull`
     * holds.
     */
    fun resolve(human: AuthenticatedHuman): HqAccessResolution {
        if (hosted != null) return resolveHosted(human, hosted, checkNotNull(hqTenantId))
        /**
         * Locally the roles come from the authenticated human as given. Any role outside
         * STAFF_ROLES never admits.
         */
        val staff = human.roleMemberships.filter { it in STAFF_ROLES }
        if (staff.isEmpty()) return HqAccessResolution.Denied
        /**
         * With a configured tenant the human must belong to it, and there is no fallback to their
         * own tenant. With none configured, their first membership is used. For memberships
         * ["t1","t2"] that gives t1, and no memberships means Denied.
         */
        val tenant = hqTenantId?.takeIf { human.isMemberOf(it) } ?: if (hqTenantId == null) human.tenantMemberships.firstOrNull() else null
        return tenant?.let { HqAccessResolution.Granted(it, staff) } ?: HqAccessResolution.Denied
    }

    /**
     * Hosted: the human's sign-in directory (its first tenant membership, as the validator states it)
     * and its stored membership of the HQ tenant decide; the roles are the membership's, never the
     * token's, and only staff roles admit.
     */
    private fun resolveHosted(human: AuthenticatedHuman, hosted: Hosted, hqTenant: String): HqAccessResolution {
        // A human with no tenant memberships is resolved with an empty directory string.
        val resolution = hosted.resolver.resolve(human.userId, human.tenantMemberships.firstOrNull().orEmpty(), hqTenant)
        // Any resolution other than Resolved, or one with no staff role, leaves this list empty
        // and denies.
        val staff = (resolution as? TenantContextResolution.Resolved)?.context?.roles?.filter { it in STAFF_ROLES }.orEmpty()
        if (staff.isNotEmpty()) return HqAccessResolution.Granted(hqTenant, staff)
        // Only denials are audited. The detail is the resolver's denial reason, or NO_STAFF_ROLE
        // when no reason was given.
        hosted.audit.record(
            SecurityAuditType.TENANT_ACCESS, hqTenant, userId = human.userId, actionType = "FOUNDER_HQ_ACCESS",
            policyVersion = hosted.policyVersion, result = AuditResult.DENIED,
            detail = (resolution as? TenantContextResolution.Denied)?.reason?.name ?: "NO_STAFF_ROLE",
        )
        return HqAccessResolution.Denied
    }

    /**
     * The constructor is private, so every authorizer is built by `local` or `hosted`.
     */
    companion object {
        private val STAFF_ROLES = setOf(HumanRole.OWNER, HumanRole.OPERATOR, HumanRole.AUDITOR, HumanRole.ADVISOR_VIEWER)

        /** The local host's HQ: [hqTenantId] when given, otherwise the human's own tenant. */
        fun local(hqTenantId: String? = null) = HqAccessAuthorizer(hqTenantId)

        /** A hosted HQ: staff members of [hqTenantId] by [resolver]'s membership store; refusals audited under [policyVersion]. */
        fun hosted(resolver: ProductionTenantResolver, hqTenantId: String, audit: SecurityAuditService, policyVersion: String) =
            HqAccessAuthorizer(hqTenantId, Hosted(resolver, audit, policyVersion))
    }
}
