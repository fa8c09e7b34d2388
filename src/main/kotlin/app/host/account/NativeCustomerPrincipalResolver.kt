package app.host.account

import app.host.conversation.ExecutiveChatAuthority
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.security.SecurityPrincipal
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.datetime.Instant

/**
 * Why no native customer principal could be derived: [status] and [code] are what the route
 * answers (409 `ACCOUNT_SESSION_CHANGED`, answered without a body; 503
 * `NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE` or `NATIVE_EXECUTIVE_AUTHORITY_SCOPE_MISMATCH`, 401
 * `ACCOUNT_REQUIRED`). No upstream text is kept.
 */
class NativeCustomerPrincipalResolutionException(
    val status: Int,
    val code: String,
    val customerMessage: String? = null,
) : RuntimeException(code)

/**
 * Derives the principal of the desktop's signed-in customer on the native plane from the account
 * authority alone: the Businesses the account is an active member of (with a role) whose Executive
 * use the authority allows now, each with the EXECUTIVE_USER role and nothing more. Client headers
 * never contribute, and the Founder HQ tenant is never a customer Business.
 *
 * Every answer must be bound to the supplied session (account), the Business, the Executive
 * capability and a correlation fresh for this evaluation; anything else is a scope mismatch, never
 * a grant. An authority outage is an explicit failure, never an empty principal, and a session
 * that changes ([sessionGeneration] moves or the authority answers for another account) while
 * resolving refuses the whole resolution. Answers are reused only while the session generation and
 * account are unchanged and for at most [entitlementFreshForMillis], so a revocation is seen on the
 * next check after that.
 *
 * With an [offlineAuthorityLeaseStore], each answer is sealed there, and while the authority
 * cannot be reached a lease still in force answers for it (audited as
 * `offline_authority_lease_used`); without one the customer is told to reconnect
 * (`OFFLINE_AUTHORITY_RECONNECT_REQUIRED`). An authoritative 401/403 deletes the lease at once.
 * While [nativeAuthorityEnabled] answers true the authority is the native one, always reached
 * online, and no lease is sealed or honoured.
 */
class NativeCustomerPrincipalResolver(
    private val executiveAuthority: ExecutiveChatAuthority,
    private val sessionGeneration: () -> Long = { 0L },
    private val clock: () -> Long = System::currentTimeMillis,
    private val correlationNonce: Long = SecureRandom().nextLong(),
    private val securityAuditService: SecurityAuditService? = null,
    private val entitlementFreshForMillis: Long = 1L,
    private val offlineAuthorityLeaseStore: OfflineCustomerAuthorityLeaseStore? = null,
    private val nativeAuthorityEnabled: () -> Boolean = { false },
    // --- cold boot ---
    /** The desktop's account as the coordinator sees it; a resolution for another account is a changed session. */
    private val coordinatorStatusSource: (() -> AccountAuthStatus)? = null,
    /** The security policy version its audit records are written under. */
    private val retentionPolicyVersion: String? = null,
    /** Receives each derived principal (account and Businesses, never token content). */
    audit: (NativeCustomerPrincipalDerivationAuditEvent) -> Unit = {},
) {
    private class Cached(val generation: Long, val accountId: String, val at: Long, val principal: SecurityPrincipal)

    private class Decision(val generation: Long, val at: Long, val derived: NativeCustomerPrincipalDerivation.Derived)

    private val derivationAudit = audit
    // Plain volatile fields with no lock, so concurrent calls may each ask the authority, and the
    // last write wins.
    @Volatile private var cached: Cached? = null
    @Volatile private var decision: Decision? = null
    private val evaluations = AtomicLong(0)

    /** The principal of [session]; throws [NativeCustomerPrincipalResolutionException] when none can be derived. */
    suspend fun resolve(session: AccountAuthStatus.SignedIn): SecurityPrincipal {
        val generation = sessionGeneration()
        // A negative age, from a clock that moved back, is never reused. For example, with at =
        // 1000 and the default 1 ms, an answer is reused at 1001 but not at 1002 or at 999.
        cached?.takeIf { it.generation == generation && it.accountId == session.accountId && clock() - it.at in 0..entitlementFreshForMillis }
            ?.let { return it.principal }
        val principal = try {
            derive(session, generation)
        } catch (failure: NativeCustomerPrincipalResolutionException) {
            audit(DEFAULT_AUDIT_TENANT, session.accountId, AuditResult.FAILURE, failure.code)
            // Leases play no part without a store or while the native authority is enabled; the
            // failure is rethrown as is.
            val leases = offlineAuthorityLeaseStore?.takeUnless { nativeAuthorityEnabled() } ?: throw failure
            when {
                // Only an authoritative refusal deletes the lease. A session change or scope
                // mismatch leaves it in place and is rethrown.
                failure.status == 401 || failure.status == 403 -> leases.revoke()
                // Only the outage code falls back to a lease. A scope mismatch is also 503 but
                // carries another code, so it never does.
                failure.code == UNAVAILABLE -> return offlinePrincipal(session, leases)
            }
            throw failure
        }
        // A lease is sealed only after an online derivation succeeds, and it holds the granted
        // Businesses, which may be none.
        offlineAuthorityLeaseStore?.takeUnless { nativeAuthorityEnabled() }
            ?.seal(session, principal.human.tenantMemberships)
        // Fresh from when the answer arrived, not from when it was asked for.
        cached = Cached(generation, session.accountId, clock(), principal)
        return principal
    }

    /** Forgets the answer reused for the current session, so the next resolve asks the authority. */
    fun invalidateAll() {
        cached = null
    }

    /** The principal the lease still vouches for while the authority is out of reach; never cached. */
    private fun offlinePrincipal(session: AccountAuthStatus.SignedIn, leases: OfflineCustomerAuthorityLeaseStore): SecurityPrincipal {
        val lease = leases.verify(session, clock())
            ?: throw NativeCustomerPrincipalResolutionException(503, OFFLINE_RECONNECT_REQUIRED, OFFLINE_RECONNECT_MESSAGE)
        audit(DEFAULT_AUDIT_TENANT, session.accountId, AuditResult.SUCCESS, "offline_authority_lease_used")
        return SecurityPrincipal(
            AuthenticatedHuman(
                userId = session.accountId,
                displayName = session.email,
                identityProvider = NATIVE_CUSTOMER_SESSION_ISSUER,
                tenantMemberships = lease.entitledBusinessIds,
                roleMemberships = if (lease.entitledBusinessIds.isEmpty()) emptyList() else listOf(HumanRole.EXECUTIVE_USER),
                sessionExpiresAt = Instant.fromEpochMilliseconds(minOf(lease.expiresAtMillis, session.tokenExpiresAtMillis)),
                mfaVerified = false,
            ),
        )
    }

    /**
     * The native plane's principal of the account the authority answers for, without a session in
     * hand: [NativeCustomerPrincipalDerivation.Derived] over its entitled Businesses (the first one
     * active), `NoEntitledBusiness` when none is entitled, and `SessionChanged` when the session
     * generation moved while deriving or since the decision being reused. A derived decision is
     * reused for at most [DECISION_CACHE_WINDOW_MS]; an authority outage throws
     * [NativeCustomerPrincipalResolutionException].
     */
    suspend fun derive(): NativeCustomerPrincipalDerivation {
        val generation = sessionGeneration()
        decision?.let { reused ->
            if (reused.generation != generation) {
                decision = null
                return NativeCustomerPrincipalDerivation.SessionChanged
            }
            // An expired decision is not cleared here, but a fresh derivation replaces it only
            // when it derives a principal.
            if (clock() - reused.at in 0..DECISION_CACHE_WINDOW_MS) return reused.derived
        }
        val (accountId, granted) = try {
            entitledBusinesses(generation, null)
        } catch (failure: NativeCustomerPrincipalResolutionException) {
            // 409 comes only from the session checks. Outages and refusals still propagate as
            // exceptions.
            if (failure.status == 409) return NativeCustomerPrincipalDerivation.SessionChanged
            throw failure
        }
        // The account is null when no eligible Business answered with a snapshot.
        // NoEntitledBusiness is not stored, so the next call asks again.
        if (accountId == null || granted.isEmpty()) return NativeCustomerPrincipalDerivation.NoEntitledBusiness
        derivationAudit(NativeCustomerPrincipalDerivationAuditEvent(accountId, granted))
        return NativeCustomerPrincipalDerivation.Derived(NativeCustomerPlane.principal(accountId, granted))
            .also { decision = Decision(generation, clock(), it) }
    }

    private suspend fun derive(session: AccountAuthStatus.SignedIn, generation: Long): SecurityPrincipal {
        // An empty grant still yields a principal, with no tenant memberships and no roles.
        val granted = entitledBusinesses(generation, session).second
        granted.forEach { audit(it, session.accountId, AuditResult.SUCCESS, "NATIVE_EXECUTIVE_PRINCIPAL") }
        derivationAudit(NativeCustomerPrincipalDerivationAuditEvent(session.accountId, granted))
        return SecurityPrincipal(
            AuthenticatedHuman(
                userId = session.accountId,
                displayName = session.email,
                identityProvider = NATIVE_CUSTOMER_SESSION_ISSUER,
                tenantMemberships = granted,
                roleMemberships = if (granted.isEmpty()) emptyList() else listOf(HumanRole.EXECUTIVE_USER),
                sessionExpiresAt = Instant.fromEpochMilliseconds(session.tokenExpiresAtMillis),
                mfaVerified = false,
            ),
        )
    }

    /**
     * The account the authority answered for (that of [session] when one is given, else that of its
     * first answer; null when it answered for none) and the Businesses it entitles to the Executive.
     */
    private suspend fun entitledBusinesses(generation: Long, session: AccountAuthStatus.SignedIn?): Pair<String?, List<String>> {
        val businesses = when (val answer = guarded { executiveAuthority.businesses() }) {
            is AccountAuthControlPlaneResult.Failure -> throw failureOf(answer)
            is AccountAuthControlPlaneResult.Success -> answer.value
        }
        // Re-checked after every suspended authority call, because the session may have moved
        // while waiting.
        requireSameSession(generation, session)
        // The per-instance nonce plus a per-evaluation counter keep every evaluation's correlation
        // distinct. For example, evaluation 7 sends "native-customer-principal:<nonce>:7", and
        // each answer must echo "<prefix>:" followed by EXECUTIVE_ID.
        val prefix = "native-customer-principal:$correlationNonce:${evaluations.incrementAndGet()}"
        var accountId = session?.accountId
        val granted = mutableListOf<String>()
        for (business in businesses.filter(::eligible)) {
            val snapshot = when (val answer = guarded { executiveAuthority.authorise(business.id, listOf(EXECUTIVE_ID), prefix, null) }) {
                is AccountAuthControlPlaneResult.Failure -> if (answer.status in DENIAL_STATUSES) null else throw failureOf(answer)
                is AccountAuthControlPlaneResult.Success -> answer.value
            }
            requireSameSession(generation, session)
            if (snapshot == null) continue
            // With no session, the first answering snapshot pins the account. Any later snapshot
            // for another account, or one not matching the session's account, refuses everything
            // with 409.
            if (snapshot.accountId != (accountId ?: snapshot.accountId)) throw sessionChanged()
            accountId = snapshot.accountId
            if (grants(snapshot, business.id, "$prefix:$EXECUTIVE_ID")) granted += business.id
        }
        return accountId to granted
    }

    /**
     * Whether the snapshot allows the Executive for [tenantId] now. Throws a scope mismatch when
     * it is not exactly one decision and one gate bound to this account, Business, capability,
     * correlation, decision version and active enforcement, or when an allow and its reason disagree.
     */
    private fun grants(snapshot: BusinessCommercialAuthorizationSnapshot, tenantId: String, correlation: String): Boolean {
        val decision = snapshot.decisions.singleOrNull()
        val gate = snapshot.gates.singleOrNull()
        // Eligibility is checked again on the snapshot's own Business record, not only on the
        // listed one.
        val bound = snapshot.business.id == tenantId && eligible(snapshot.business) && decision != null && gate != null &&
            decision.accountId == snapshot.accountId && decision.tenantId == tenantId && decision.correlationId == correlation &&
            decision.capability == "$CAPABILITY_PREFIX$EXECUTIVE_ID" && decision.version == DECISION_VERSION &&
            decision.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT &&
            decision.allowed == (decision.reasonCode == CommercialAuthorizationReasonCode.ALLOW) &&
            gate.accountId == snapshot.accountId && gate.tenantId == tenantId && gate.correlationId == correlation &&
            gate.subjectKey == EXECUTIVE_ID && gate.version == DECISION_VERSION &&
            gate.enforcementMode == CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT &&
            gate.allowed == (gate.denialReason == null)
        if (!bound) throw NativeCustomerPrincipalResolutionException(503, SCOPE_MISMATCH, "The account authority's answer did not match this account and Business")
        // A well-bound denial answers false rather than throwing. An allow still grants nothing
        // when approval is required or a security override is active. Bound implies both decision
        // and gate are non-null.
        return decision!!.allowed && gate!!.allowed && !decision.approvalRequired && !gate.approvalRequired && !gate.securityOverrideActive
    }

    private fun eligible(tenant: AccountTenant) =
        tenant.kind == "BUSINESS" && tenant.status == "ACTIVE" && !tenant.role.isNullOrBlank() && tenant.id != FOUNDER_HQ_TENANT

    private fun requireSameSession(generation: Long, session: AccountAuthStatus.SignedIn?) {
        // The generation is checked first. A session-less derivation, or one with no coordinator
        // source, checks only the generation.
        if (sessionGeneration() != generation) throw sessionChanged()
        if (session == null) return
        val current = coordinatorStatusSource?.invoke() ?: return
        // A coordinator that is not signed in, or is signed in to another account, counts as a
        // changed session.
        if ((current as? AccountAuthStatus.SignedIn)?.accountId != session.accountId) throw sessionChanged()
    }

    private fun sessionChanged() =
        NativeCustomerPrincipalResolutionException(409, "ACCOUNT_SESSION_CHANGED", "The signed-in account changed; retry the request")

    // Every status other than 401 and 403 becomes the outage code, including the 503 from guarded.
    // That is what lets an offline lease answer.
    private fun failureOf(answer: AccountAuthControlPlaneResult.Failure) = when (answer.status) {
        401 -> NativeCustomerPrincipalResolutionException(401, "ACCOUNT_REQUIRED", "Sign in to continue")
        403 -> NativeCustomerPrincipalResolutionException(403, "ACCOUNT_FORBIDDEN", "The account authority refused this account")
        else -> NativeCustomerPrincipalResolutionException(503, UNAVAILABLE)
    }

    /** An authority call whose unexpected exception is an outage; cancellation stays cancellation. */
    private suspend fun <T> guarded(call: suspend () -> AccountAuthControlPlaneResult<T>): AccountAuthControlPlaneResult<T> = try {
        call()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "unavailable")
    }

    private fun audit(tenantId: String, accountId: String, result: AuditResult, detail: String) {
        securityAuditService?.record(
            SecurityAuditType.TENANT_ACCESS, tenantId, userId = accountId, executiveId = EXECUTIVE_ID,
            actionType = "native-customer-principal", target = tenantId, result = result, detail = detail,
            policyVersion = retentionPolicyVersion,
        )
    }

    companion object {
        /** The Executive whose use admits a Business on the native plane. */
        const val EXECUTIVE_ID = "colter-operating-executive"
        /** How long [derive] reuses a derived decision while the session generation holds. */
        const val DECISION_CACHE_WINDOW_MS = 30_000L
        const val NATIVE_CUSTOMER_SESSION_ISSUER = "colter-native-customer-session"
        const val UNAVAILABLE = "NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE"
        const val SCOPE_MISMATCH = "NATIVE_EXECUTIVE_AUTHORITY_SCOPE_MISMATCH"
        const val OFFLINE_RECONNECT_REQUIRED = "OFFLINE_AUTHORITY_RECONNECT_REQUIRED"
        const val OFFLINE_RECONNECT_MESSAGE =
            "Colter is offline and needs an internet connection to verify your account and subscription before " +
                "starting this session. Once verified online, local Qwen conversations remain available offline " +
                "for up to 72 hours while your session is active."
        private const val CAPABILITY_PREFIX = "executive-chat-advice:"
        /**
         * Both the decision and the gate must carry this version.
         */
        private const val DECISION_VERSION = 1
        private const val FOUNDER_HQ_TENANT = "colter-hq"
        /**
         * The audit tenant used where no Business is known yet: failures and lease use.
         */
        private const val DEFAULT_AUDIT_TENANT = "_default"
        /**
         * Statuses that only skip one Business; all others abort the resolution.
         */
        private val DENIAL_STATUSES = setOf(402, 403, 404)
    }
}
