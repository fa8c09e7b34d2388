package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Issues the first OWNER of a freshly provisioned tenant. The role comes from this policy, never
 * from the caller: only a principal signed in from the tenant's own Entra directory may claim it,
 * only while the tenant is ACTIVE and has no owner yet, and every grant is audited.
 */
class InitialOwnerBootstrap(
    private val tenants: TenantMembershipRepository,
    /** Where every grant and refusal is recorded. */
    val audit: SecurityAuditService,
    private val now: () -> Instant = { Clock.System.now() },
) {
    // Refusals are data objects, so a caller can map each one to its own error.
    sealed interface Outcome {
        /** [userId] holds OWNER in [tenantExternalId]; a repeat by the same owner reports the same grant. */
        data class OwnerProvisioned(
            val userId: String,
            val tenantExternalId: String,
            val membership: TenantMembership,
            val auditRef: String?,
        ) : Outcome
        data object EntraTenantMismatch : Outcome
        data object TenantNotActive : Outcome
        /** Another principal already owns the tenant; ownership moves only through governed change. */
        data object OwnerAlreadyExists : Outcome
    }

    // Check order: tenant exists and is ACTIVE, then the directory matches, then the owner rule.
    // Only the last step writes.
    fun bootstrap(userId: String, entraTenantId: String, label: String, requestedTenantExternalId: String): Outcome {
        val tenant = tenants.findTenant(requestedTenantExternalId)
        // An unknown tenant and an inactive one give the same outcome and the same audit reason.
        if (tenant == null || tenant.status != ProvisionedTenantStatus.ACTIVE) return deny(Outcome.TenantNotActive, userId, requestedTenantExternalId, "TENANT_NOT_ACTIVE")
        if (tenant.entraTenantId != entraTenantId) return deny(Outcome.EntraTenantMismatch, userId, requestedTenantExternalId, "ENTRA_TENANT_MISMATCH")

        // Only ACTIVE OWNER memberships count. A revoked or suspended owner does not block a new
        // grant.
        val owners = tenants.membershipsForTenant(requestedTenantExternalId)
            .filter { it.status == MembershipStatus.ACTIVE && HumanRole.OWNER in it.roles }
        // A repeat by the current owner returns the stored membership and its auditRef, with no
        // write and no audit record.
        owners.firstOrNull { it.userId == userId }?.let { return Outcome.OwnerProvisioned(userId, tenant.externalId, it, it.auditRef) }
        if (owners.isNotEmpty()) return deny(Outcome.OwnerAlreadyExists, userId, requestedTenantExternalId, "OWNER_ALREADY_EXISTS")

        val at = now()
        // Random per grant. It is stored on the membership and in the audit evidence, so one can
        // be traced to the other.
        val auditRef = "initial-owner:granted:${UUID.randomUUID()}"
        val membership = TenantMembership(
            userId, tenant.externalId, listOf(HumanRole.OWNER), MembershipStatus.ACTIVE, AutoLevel.L4_HIGH_IMPACT,
            effectiveFrom = at, refreshedAt = at, sourceChangeId = "initial-owner-bootstrap", auditRef = auditRef,
        )
        // The principal is registered with its directory before the membership, so the membership
        // never exists without a principal.
        tenants.upsertPrincipal(userId, entraTenantId, label, at)
        tenants.upsertMembership(membership)
        // Recorded after both writes. When the caller's transaction rolls back, this record rolls
        // back with them.
        audit.record(
            SecurityAuditType.ROLE_CHANGE, tenant.externalId, userId = userId, actionType = "INITIAL_OWNER_BOOTSTRAP",
            target = tenant.externalId, result = AuditResult.SUCCESS, evidenceRefs = listOf(auditRef),
            detail = "BOOTSTRAP_OWNER_GRANTED role=OWNER autonomyCeiling=${AutoLevel.L4_HIGH_IMPACT}",
        )
        return Outcome.OwnerProvisioned(userId, tenant.externalId, membership, auditRef)
    }

    // Every refusal is audited as DENIED with the reason under a BOOTSTRAP_REFUSED prefix, then
    // returned unchanged.
    private fun deny(outcome: Outcome, userId: String, tenantId: String, reason: String): Outcome {
        audit.record(
            SecurityAuditType.ROLE_CHANGE, tenantId, userId = userId, actionType = "INITIAL_OWNER_BOOTSTRAP",
            target = tenantId, result = AuditResult.DENIED, detail = "BOOTSTRAP_REFUSED $reason",
        )
        return outcome
    }
}
