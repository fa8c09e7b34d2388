package app.host.hq

import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole

/** Whether a human may use Founder HQ, and for which tenant. */
sealed interface HqAccessResolution {
    data object Denied : HqAccessResolution

    data class Granted(val tenantId: String, val roles: List<HumanRole>) : HqAccessResolution
}

/**
 * Decides Founder HQ access. On a local host the HQ belongs to the host's own staff: a human with
 * a staff role (owner, operator, auditor, advisor) in the HQ tenant; a customer's executive user
 * never gets in.
 */
class HqAccessAuthorizer private constructor(private val hqTenantId: String?) {

    fun resolve(human: AuthenticatedHuman): HqAccessResolution {
        val staff = human.roleMemberships.filter { it in STAFF_ROLES }
        if (staff.isEmpty()) return HqAccessResolution.Denied
        val tenant = hqTenantId?.takeIf { human.isMemberOf(it) } ?: if (hqTenantId == null) human.tenantMemberships.firstOrNull() else null
        return tenant?.let { HqAccessResolution.Granted(it, staff) } ?: HqAccessResolution.Denied
    }

    companion object {
        private val STAFF_ROLES = setOf(HumanRole.OWNER, HumanRole.OPERATOR, HumanRole.AUDITOR, HumanRole.ADVISOR_VIEWER)

        /** The local host's HQ: [hqTenantId] when given, otherwise the human's own tenant. */
        fun local(hqTenantId: String? = null) = HqAccessAuthorizer(hqTenantId)
    }
}
