package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * What a signed-in human may do; each route states which roles it admits. Only roles that
 * [mayApproveConsequential] can approve an action that needs human approval.
 */
@Serializable
enum class HumanRole(val mayApproveConsequential: Boolean) {
    /**
     * Each role must state its approval flag, so a new role cannot be added without deciding
     * whether it may approve. Only OWNER and OPERATOR may approve consequential actions.
     */
    OWNER(true), OPERATOR(true), EXECUTIVE_USER(false), AUDITOR(false), ADVISOR_VIEWER(false),
}

/**
 * A human whose sign-in was verified (by an identity provider or the local bootstrap token).
 * Tenant and role memberships come only from that verification, never from request headers.
 */
@Serializable
data class AuthenticatedHuman(
    val userId: String,
    val displayName: String,
    val identityProvider: String,
    val tenantMemberships: List<String>,
    val roleMemberships: List<HumanRole>,
    val sessionExpiresAt: Instant,
    val mfaVerified: Boolean,
    val stepUpAuthAt: Instant? = null,
    /** When the sign-in was made; null when the verifier does not say. */
    val createdAt: Instant? = null,
) {
    /** Whether the signed-in session still holds at [now]; an ended session admits nothing. */
    fun isSessionAlive(now: Instant): Boolean = sessionExpiresAt > now

    /** Whether the verified sign-in made this human a member of [tenantId]. */
    fun isMemberOf(tenantId: String): Boolean = tenantId in tenantMemberships

    /**
     * Declared as the companion's invoke so callers write AuthenticatedHuman(...) with sign-in
     * names. authTime is stored as sessionExpiresAt as given. refreshedAt is accepted but ignored.
     * stepUpAuthAt and createdAt stay null, so this path never records a step-up.
     */
    companion object {
        /**
         * The human as a direct sign-in describes it: [issuer] is the identity provider, [authTime]
         * the end of the signed-in session. A refresh is not a step-up, so none is recorded.
         */
        @Suppress("UNUSED_PARAMETER")
        operator fun invoke(
            userId: String,
            displayName: String,
            issuer: String,
            tenantScope: List<String>,
            roles: List<HumanRole>,
            authTime: Instant,
            mfaVerified: Boolean,
            refreshedAt: Instant,
        ) = AuthenticatedHuman(
            userId = userId, displayName = displayName, identityProvider = issuer, tenantMemberships = tenantScope,
            roleMemberships = roles, sessionExpiresAt = authTime, mfaVerified = mfaVerified,
        )
    }
}

/**
 * The same human as a hosted sign-in describes it: the external user, the tenant it signed in
 * to, the hosted subject (its identity provider), memberships, effective roles, session end,
 * whether the role was confirmed, and when the record was last refreshed.
 */
fun AuthenticatedHuman(
    externalUserId: String,
    tenantId: String,
    hostedSubject: String,
    hostedTenantMemberships: List<String>,
    effectiveRoles: List<HumanRole>,
    notAfter: Instant,
    roleConfirmed: Boolean,
    denormalizedAt: Instant,
): AuthenticatedHuman = AuthenticatedHuman(
    userId = externalUserId,
    displayName = tenantId,
    identityProvider = hostedSubject,
    tenantMemberships = hostedTenantMemberships,
    roleMemberships = effectiveRoles,
    sessionExpiresAt = notAfter,
    mfaVerified = roleConfirmed,
    stepUpAuthAt = null,
)

/**
 * The human as a verification that records its step-up describes it: [stepUpVerifiedAt] is when
 * the human last re-authenticated, which gates high-impact approvals. (Callers name every
 * argument; the step-up time comes before the MFA flag only to keep this apart from the constructor.)
 */
fun AuthenticatedHuman(
    id: String,
    displayName: String,
    identityProvider: String,
    tenantScopes: List<String>,
    roles: List<HumanRole>,
    sessionExpiresAt: Instant,
    stepUpVerifiedAt: Instant?,
    mfaVerified: Boolean,
): AuthenticatedHuman = AuthenticatedHuman(
    userId = id,
    displayName = displayName,
    identityProvider = identityProvider,
    tenantMemberships = tenantScopes,
    roleMemberships = roles,
    sessionExpiresAt = sessionExpiresAt,
    mfaVerified = mfaVerified,
    stepUpAuthAt = stepUpVerifiedAt,
)
