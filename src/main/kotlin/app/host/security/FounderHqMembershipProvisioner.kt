package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The Founder HQ tenant and its one owner, fixed by configuration: the dedicated application
 * tenant [applicationTenantId] bound to the Entra directory [entraTenantId], owned by the Entra
 * object [ownerObjectId].
 */
data class FounderHqMembershipConfig(
    val applicationTenantId: String,
    val applicationTenantDisplayName: String,
    val entraTenantId: String,
    val ownerObjectId: String,
    val ownerDisplayName: String,
) {
    companion object {
        /** The only application tenant Founder HQ may be provisioned as. */
        const val FOUNDER_HQ_TENANT_ID = "colter-hq"

        /**
         * Matched only after the value is trimmed and lower-cased, so an upper-case GUID in the
         * environment is still accepted.
         */
        private val GUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val REQUIRED = listOf("COLTER_FOUNDER_HQ_TENANT_ID", "COLTER_ENTRA_TENANT_ID", "COLTER_FOUNDER_HQ_OWNER_OBJECT_ID")

        /** Whether [env] names a Founder HQ owner at all; a host without one provisions nothing. */
        fun isConfigured(env: Map<String, String>): Boolean = REQUIRED.all { !env[it].isNullOrBlank() }

        /**
         * Reads the Founder HQ owner from [env]; identities are GUIDs, kept lower-case so the same
         * identity always compares equal. Anything missing, malformed or pointing at another
         * tenant stops start-up.
         */
        fun fromEnv(env: Map<String, String>): FounderHqMembershipConfig {
            // Trims and lower-cases before matching, so two spellings of one identity compare
            // equal. An absent key stops start-up; a blank or malformed one fails the GUID match.
            fun guid(key: String): String {
                val value = env[key]?.trim()?.lowercase()
                    ?: throw HostedIdentityConfigurationException("FOUNDER_HQ_MEMBERSHIP_NOT_CONFIGURED", "$key is missing")
                if (!GUID.matches(value)) throw HostedIdentityConfigurationException("FOUNDER_HQ_MEMBERSHIP_INVALID", "$key is not a GUID")
                return value
            }
            // The tenant id is trimmed but not lower-cased, so it has to equal the constant
            // exactly, case included.
            val tenant = env["COLTER_FOUNDER_HQ_TENANT_ID"]?.trim()
                ?: throw HostedIdentityConfigurationException("FOUNDER_HQ_MEMBERSHIP_NOT_CONFIGURED", "COLTER_FOUNDER_HQ_TENANT_ID is missing")
            // Stops a host from provisioning some other tenant as Founder HQ. A blank value also
            // ends here, not as "missing".
            if (tenant != FOUNDER_HQ_TENANT_ID) throw HostedIdentityConfigurationException("FOUNDER_HQ_MEMBERSHIP_TENANT_MISMATCH")
            return FounderHqMembershipConfig(
                applicationTenantId = tenant,
                applicationTenantDisplayName = env["COLTER_FOUNDER_HQ_TENANT_NAME"]?.trim()?.takeIf(String::isNotEmpty) ?: "Colter HQ",
                entraTenantId = guid("COLTER_ENTRA_TENANT_ID"),
                ownerObjectId = guid("COLTER_FOUNDER_HQ_OWNER_OBJECT_ID"),
                ownerDisplayName = env["COLTER_FOUNDER_HQ_OWNER_DISPLAY_NAME"]?.trim()?.takeIf(String::isNotEmpty) ?: "Founder HQ Owner",
            )
        }
    }
}

/**
 * ALREADY_PROVISIONED means the stored owner matched the configuration exactly and nothing was
 * written.
 */
enum class FounderHqMembershipProvisioningOutcome { PROVISIONED, ALREADY_PROVISIONED }

/**
 * Makes the configured Founder HQ owner exist exactly as configured, at start-up: the tenant bound
 * to its Entra directory and one ACTIVE OWNER membership at the highest autonomy ceiling, granted
 * through [bootstrap] (and so audited). It runs in the caller's transaction, so the tenant, the
 * grant and their audit records commit together. Anything that differs (another owner, another
 * directory, a demoted, revoked or expiring owner) is drift and stops start-up; it is never
 * silently repaired.
 */
class FounderHqMembershipProvisioner(
    private val memberships: TenantMembershipRepository,
    private val bootstrap: InitialOwnerBootstrap,
    private val now: () -> Instant = { Clock.System.now() },
) {
    // The tenant is settled first because the bootstrap grant refuses any tenant that is missing
    // or not ACTIVE. Every check reads inside the caller's transaction.
    fun provision(config: FounderHqMembershipConfig): FounderHqMembershipProvisioningOutcome {
        val at = now()
        val tenant = memberships.findTenant(config.applicationTenantId)
        if (tenant == null) {
            memberships.upsertTenant(
                ProvisionedTenant(config.applicationTenantId, config.applicationTenantDisplayName, config.entraTenantId, at, ProvisionedTenantStatus.ACTIVE),
            )
            // Audited only when the tenant is created; an existing matching tenant leaves no
            // record.
            bootstrap.audit.record(
                SecurityAuditType.SECURITY_EVENT, config.applicationTenantId, userId = config.ownerObjectId,
                actionType = "FOUNDER_HQ_TENANT_PROVISIONED", target = config.applicationTenantId, result = AuditResult.SUCCESS,
                detail = "tenant bound to its Entra directory",
            )
        } else if (tenant.entraTenantId != config.entraTenantId || tenant.status != ProvisionedTenantStatus.ACTIVE) {
            // An existing tenant bound to another directory, or not ACTIVE, is drift. It is
            // refused, never rebound or reactivated.
            throw HostedIdentityConfigurationException("FOUNDER_HQ_TENANT_BINDING_CONFLICT")
        }

        // Reads every membership in the tenant, whatever its status, so both checks below see
        // revoked and expired rows too.
        val members = memberships.membershipsForTenant(config.applicationTenantId)
        // Only another principal's ACTIVE OWNER membership conflicts. A revoked former owner does
        // not block provisioning.
        if (members.any { it.userId != config.ownerObjectId && it.status == MembershipStatus.ACTIVE && HumanRole.OWNER in it.roles }) {
            throw HostedIdentityConfigurationException("FOUNDER_HQ_OWNER_CONFLICT")
        }
        // Any membership row for the owner must match exactly. The roles list must be only OWNER
        // (OWNER plus another role is a conflict), with no expiry and already in effect at `at`.
        members.firstOrNull { it.userId == config.ownerObjectId }?.let { existing ->
            val exact = existing.status == MembershipStatus.ACTIVE && existing.roles == listOf(HumanRole.OWNER) &&
                existing.autonomyCeiling == AutoLevel.L4_HIGH_IMPACT && existing.expiresAt == null && existing.effectiveFrom <= at
            if (!exact) throw HostedIdentityConfigurationException("FOUNDER_HQ_OWNER_MEMBERSHIP_CONFLICT")
            return FounderHqMembershipProvisioningOutcome.ALREADY_PROVISIONED
        }
        // Reached only when the owner has no membership row in this tenant, so OwnerProvisioned
        // here is a fresh, audited grant. Every other outcome stops start-up.
        return when (bootstrap.bootstrap(config.ownerObjectId, config.entraTenantId, config.ownerDisplayName, config.applicationTenantId)) {
            is InitialOwnerBootstrap.Outcome.OwnerProvisioned -> FounderHqMembershipProvisioningOutcome.PROVISIONED
            // Bootstrap counts only ACTIVE owners, the same rule as the check above, so this
            // reports the same owner conflict.
            InitialOwnerBootstrap.Outcome.OwnerAlreadyExists -> throw HostedIdentityConfigurationException("FOUNDER_HQ_OWNER_CONFLICT")
            InitialOwnerBootstrap.Outcome.EntraTenantMismatch, InitialOwnerBootstrap.Outcome.TenantNotActive ->
                throw HostedIdentityConfigurationException("FOUNDER_HQ_TENANT_BINDING_CONFLICT")
        }
    }
}
