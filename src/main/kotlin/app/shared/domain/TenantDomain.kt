package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * How far an executive may act on its own; each level admits action classes up to [maxRisk].
 * A membership's ceiling caps the level any request in that tenant may run at.
 */
@Serializable
enum class AutoLevel(val maxRisk: ActionRiskClass) {
    /**
     * Declared from least to most autonomy, each level a step up in maxRisk. A membership without
     * an explicit ceiling gets L0_OBSERVE, so it can only read.
     */
    L0_OBSERVE(ActionRiskClass.READ_ONLY),
    L1_INTERNAL_LOW_RISK(ActionRiskClass.LOW_RISK_INTERNAL),
    L2_MATERIAL_INTERNAL(ActionRiskClass.MATERIAL_INTERNAL),
    L3_EXTERNAL_ACTION(ActionRiskClass.EXTERNAL_REVERSIBLE),
    L4_HIGH_IMPACT(ActionRiskClass.HIGH_IMPACT),
}

/** Whether a provisioned tenant may be used; only ACTIVE tenants resolve or bootstrap. */
@Serializable
enum class ProvisionedTenantStatus { ACTIVE, SUSPENDED }

/** Only ACTIVE memberships grant anything; DISABLED and REVOKED read as no membership. */
@Serializable
enum class MembershipStatus { ACTIVE, DISABLED, REVOKED }

/**
 * A tenant of the executive Entra domain: the host's own [externalId] key and the Entra
 * directory ([entraTenantId]) its principals sign in from.
 */
@Serializable
data class ProvisionedTenant(
    val externalId: String,
    val name: String,
    val entraTenantId: String,
    val createdAt: Instant,
    val status: ProvisionedTenantStatus = ProvisionedTenantStatus.ACTIVE,
)

/**
 * One principal's roles in one tenant, with the autonomy ceiling they carry. [sourceChangeId]
 * names the change that granted it and [auditRef] its audit evidence, so a membership can be
 * traced to where it came from. A grant with [expiresAt] ends then; none lasts until revoked.
 */
@Serializable
data class TenantMembership(
    val userId: String,
    val tenantExternalId: String,
    val roles: List<HumanRole>,
    val status: MembershipStatus = MembershipStatus.ACTIVE,
    val autonomyCeiling: AutoLevel = AutoLevel.L0_OBSERVE,
    val effectiveFrom: Instant,
    val refreshedAt: Instant,
    val sourceChangeId: String? = null,
    val auditRef: String? = null,
    val expiresAt: Instant? = null,
) {
    /** Whether the grant is in force at [at]: active, begun and not yet expired. */
    fun isEffectiveAt(at: Instant): Boolean =
        status == MembershipStatus.ACTIVE && effectiveFrom <= at && (expiresAt == null || expiresAt > at)

    /** The same grant described by its creation and update times. */
    constructor(
        userId: String,
        tenantExternalId: String,
        roles: List<HumanRole>,
        createdAt: Instant,
        updatedAt: Instant,
        sourceChangeId: String? = null,
        status: MembershipStatus = MembershipStatus.ACTIVE,
        autonomyCeiling: AutoLevel = AutoLevel.L0_OBSERVE,
        auditRef: String? = null,
    ) : this(userId, tenantExternalId, roles, status, autonomyCeiling, createdAt, updatedAt, sourceChangeId, auditRef)
}

/** The tenant a verified principal acts in, and what its membership there allows. */
@Serializable
data class ResolvedTenantContext(
    val userId: String,
    val tenantExternalId: String,
    val entraTenantId: String,
    val roles: List<HumanRole>,
    val autonomyCeiling: AutoLevel,
    val resolvedAt: Instant,
)

/** Why no tenant context was granted; a disabled membership reads the same as a missing one. */
@Serializable
enum class TenantDenialReason {
    MISSING_IDENTITY, MISSING_MEMBERSHIP, MISSING_TENANT_CONTEXT, AMBIGUOUS_MEMBERSHIP,
    UNAUTHORIZED_TENANT_SWITCH, WRONG_ENTRA_TENANT,
}

/** The outcome of resolving a request's tenant: a context, or a fail-closed denial. */
sealed interface TenantContextResolution {
    /**
     * Sealed, so a when over a resolution must handle both outcomes; there is no third,
     * half-resolved case.
     */
    data class Resolved(val context: ResolvedTenantContext) : TenantContextResolution
    /**
     * A denial carries only its reason and no partial context, so nothing of the refused tenant
     * can be acted on.
     */
    data class Denied(val reason: TenantDenialReason) : TenantContextResolution
}
