/*
 * Tests how NativeCustomerPrincipalResolver turns a signed-in session into a principal whose
 * tenant and role memberships come from a fake ExecutiveChatAuthority. The fake Authority serves
 * one business, then builds an authorisation snapshot whose decision and gate are bound to the
 * requested tenant, executive and correlation. Tests change that snapshot, pause or fail the
 * calls, or move the session generation mid-call. They then check whether the resolver grants the
 * business, returns an empty principal, or throws NativeCustomerPrincipalResolutionException with
 * a given code and status. Call counts show when a cached result is reused and when a rejection or
 * failure is not cached.
 */
package app.host.account

import app.host.conversation.ExecutiveChatAuthority
import app.host.persistence.Database
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.EntitlementGateDecision
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent
import app.shared.domain.HumanRole
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

class NativeCustomerPrincipalBindingTest {

    /**
     * Programmable fake of the control plane: `businesses()` then `authorise()` are the only calls
     * a resolution is expected to make, and each test reconfigures the mutable fields below before
     * or during a resolve.
     */
    private class Authority : ExecutiveChatAuthority {
        var accountId = "account-A"
        /**
         * Suspend hooks run at the start of each call, so a test can block on a barrier, change
         * the generation or throw while the resolver is in the middle of that step.
         */
        var onBusinesses: suspend () -> Unit = {}
        var onAuthorise: suspend () -> Unit = {}
        /**
         * When set, the matching call returns this failure instead of a success, without recording
         * a correlation.
         */
        var businessesFailure: AccountAuthControlPlaneResult.Failure? = null
        var authorisationFailure: AccountAuthControlPlaneResult.Failure? = null
        /**
         * Applied to the otherwise well-formed snapshot just before it is returned; the identity
         * default keeps every binding consistent.
         */
        var transform: (BusinessCommercialAuthorizationSnapshot) -> BusinessCommercialAuthorizationSnapshot = { it }
        /**
         * Correlation ids actually authorised, in call order; an empty list proves `authorise` was
         * never reached.
         */
        val correlations = mutableListOf<String>()
        /**
         * Counts only `businesses()` calls, which the cache tests use as the number of fresh
         * lookups.
         */
        var calls = 0

        override suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>> {
            calls++
            onBusinesses()
            return businessesFailure ?: AccountAuthControlPlaneResult.Success(listOf(business()))
        }

        override suspend fun authorise(
            tenantId: String,
            executiveIds: List<String>,
            correlationPrefix: String,
            provider: CommercialAuthorizationProviderRequirement?,
        ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot> {
            onAuthorise()
            // Failure short-circuits before the correlation is recorded, so outage tests leave
            // `correlations` empty.
            authorisationFailure?.let { return it }
            // `single()` throws unless exactly one executive id is passed, so every resolution
            // here must authorise one executive per call.
            val executiveId = executiveIds.single()
            // Both the decision and the gate carry this id, e.g. prefix "p" and executive "e1"
            // give "p:e1"; the resolver must find its own prefix back in the reply.
            val correlation = "$correlationPrefix:$executiveId"
            correlations += correlation
            return AccountAuthControlPlaneResult.Success(transform(BusinessCommercialAuthorizationSnapshot(
                accountId = accountId,
                business = business(),
                decisions = listOf(CommercialAuthorizationEvaluateResponse(
                    allowed = true,
                    reasonCode = CommercialAuthorizationReasonCode.ALLOW,
                    tenantId = tenantId,
                    correlationId = correlation,
                    accountId = accountId,
                    capability = "executive-chat-advice:$executiveId",
                )),
                gates = listOf(EntitlementGateDecision.allowed(
                    tenantId = tenantId,
                    correlationId = correlation,
                    subjectKey = executiveId,
                    accountId = accountId,
                )),
            )))
        }

        /**
         * Any usage recording fails the test, because deriving a principal must stay free of
         * billable side effects.
         */
        override suspend fun recordUsage(event: RuntimeUsageEvent): AccountAuthControlPlaneResult<EntitlementGateUsageResponse> =
            error("Principal derivation cannot invoke models, tools or billable usage")

        /**
         * The single business offered: an active BUSINESS tenant owned by the caller, which the
         * mutation tests then make foreign, suspended, personal or role-less.
         */
        private fun business() = AccountTenant(
            id = "business-A",
            kind = "BUSINESS",
            displayName = "Synthetic business",
            status = "ACTIVE",
            entitlementVersion = 1,
            role = "OWNER",
        )
    }

    /**
     * Shared session for account-A; it never changes, so staleness is simulated only through the
     * authority's accountId and the generation lambda.
     */
    internal val session = AccountAuthStatus.SignedIn(
        accountId = "account-A",
        email = "Synthetic A",
        personalTenantId = "personal-A",
        tokenExpiresAtMillis = 9_999_999,
    )

    @Test
    fun a_current_account_has_only_its_verified_entitled_business() = runTest {
        val authority = Authority()
        val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1 })
        val principal = resolver.resolve(session)
        assertEquals(session.accountId, principal.human.userId)
        assertEquals(listOf("business-A"), principal.human.tenantMemberships)
        assertEquals(listOf(HumanRole.EXECUTIVE_USER), principal.human.roleMemberships)
    }

    @Test
    fun a_barrier_controlled_switch_during_business_lookup_rejects_the_whole_resolution() = runTest {
        var generation = 1L
        val entered = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // Two deferreds form a barrier: the lookup signals `entered` and then waits for `release`,
        // so the switch below happens while `businesses()` is in flight.
        val authority = Authority().apply { onBusinesses = { entered.complete(Unit); release.await() } }
        val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { generation })
        // Runs the resolve concurrently and returns the caught exception so its code can be
        // checked after the barrier opens.
        val resolution = async {
            assertFailsWith<NativeCustomerPrincipalResolutionException> { resolver.resolve(session) }
        }
        // Switch the account while the business lookup is held at the barrier.
        entered.await()
        // Both the generation and the reported account change before release, so the resolver sees
        // a changed session once the lookup returns.
        generation = 2L
        authority.accountId = "account-B"
        release.complete(Unit)
        val failure = resolution.await()
        assertEquals("ACCOUNT_SESSION_CHANGED", failure.code)
        // No correlation means the resolver stopped after the business lookup and never asked for
        // commercial authorisation.
        assertTrue(authority.correlations.isEmpty())
    }

    @Test
    fun a_generation_change_during_commercial_authorization_rejects_the_result() = runTest {
        var generation = 1L
        val authority = Authority().apply {
            // The generation moves while `authorise` runs, so the snapshot it returns is from an
            // older session and must be refused with 409.
            onAuthorise = {
                generation = 2L
            }
        }
        val failure = assertFailsWith<NativeCustomerPrincipalResolutionException> {
            NativeCustomerPrincipalResolver(authority, sessionGeneration = { generation }).resolve(session)
        }
        assertEquals(409, failure.status)
        assertEquals("ACCOUNT_SESSION_CHANGED", failure.code)
    }

    @Test
    fun an_account_switch_before_the_initial_generation_sample_still_rejects_a_stale_supplied_session() = runTest {
        // The generation stays 2 throughout, so nothing changes during the call; rejection must
        // come from the authority reporting account-B for a session of account-A.
        val authority = Authority().apply { accountId = "account-B" }
        val exception = assertFailsWith<NativeCustomerPrincipalResolutionException> {
            NativeCustomerPrincipalResolver(authority, sessionGeneration = { 2L }).resolve(session)
        }
        assertEquals("ACCOUNT_SESSION_CHANGED", exception.code)
    }

    @Test
    fun an_account_mismatch_is_never_cached_and_a_subsequent_valid_account_can_recover() = runTest {
        val authority = Authority().apply { accountId = "account-B" }
        val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { 2L })
        // The first resolve fails on the account mismatch; the second, after the authority reports
        // account-A again, must succeed and cause a second lookup, showing the failure was not
        // cached.
        assertFailsWith<NativeCustomerPrincipalResolutionException> { resolver.resolve(session) }
        authority.accountId = session.accountId
        val principal = resolver.resolve(session)
        assertEquals(listOf("business-A"), principal.human.tenantMemberships)
        assertEquals(2, authority.calls)
    }

    @Test
    fun a_changed_generation_invalidates_the_cached_account() = runTest {
        var generation = 1L
        val authority = Authority()
        val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { generation })
        resolver.resolve(session)
        // Moving the generation from 1 to 2 must bypass the cached principal: the second resolve
        // looks up again (2 calls) and fails on the new account-B.
        generation = 2L
        authority.accountId = "account-B"
        assertFailsWith<NativeCustomerPrincipalResolutionException> { resolver.resolve(session) }
        assertEquals(2, authority.calls)
    }

    @Test
    fun unchanged_sessions_can_use_the_existing_bounded_cache() = runTest {
        val authority = Authority()
        val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L })
        val first = resolver.resolve(session)
        val second = resolver.resolve(session)
        assertEquals(first, second)
        // With generation fixed at 1, the second resolve returns an equal principal without a
        // second business lookup.
        assertEquals(1, authority.calls)
    }

    @Test
    fun foreign_or_inactive_business_snapshots_cannot_grant_a_tenant() = runTest {
        // Each change breaks one business property: id, ACTIVE status, BUSINESS kind or a present
        // role. Each one alone must make the resolver reject the snapshot as a scope mismatch.
        val mutations: List<(BusinessCommercialAuthorizationSnapshot) -> BusinessCommercialAuthorizationSnapshot> = listOf(
            { it.copy(business = it.business.copy(id = "business-B")) },
            { it.copy(business = it.business.copy(status = "SUSPENDED")) },
            { it.copy(business = it.business.copy(kind = "PERSONAL")) },
            { it.copy(business = it.business.copy(role = null)) },
        )
        for (mutation in mutations) assertMalformed(mutation)
    }

    @Test
    fun commercial_decisions_must_bind_the_exact_account_tenant_capability_and_correlation() = runTest {
        // Each change breaks one binding or term of the decision: account, tenant, capability,
        // correlation, version, enforcement mode or an allow with a non-ALLOW reason. Any one of
        // these must make the result malformed rather than merely denied.
        val decisionMutations: List<(CommercialAuthorizationEvaluateResponse) -> CommercialAuthorizationEvaluateResponse> = listOf(
            { it.copy(accountId = "account-B") },
            { it.copy(accountId = null) },
            { it.copy(tenantId = "business-B") },
            { it.copy(capability = "unrelated-capability") },
            { it.copy(correlationId = "stale-response") },
            { it.copy(version = 2) },
            { it.copy(enforcementMode = CommercialEnforcementMode.LEGACY_COMPATIBILITY) },
            { it.copy(reasonCode = CommercialAuthorizationReasonCode.ENTITLEMENT_MISSING) },
        )
        for (mutation in decisionMutations) assertMalformed { it.copy(decisions = it.decisions.map(mutation)) }
    }

    @Test
    fun runtime_gates_must_bind_the_exact_account_tenant_subject_and_correlation() = runTest {
        // Same idea for the runtime gate, plus an empty subject key and a denial reason attached
        // to an allowed gate.
        val gateMutations: List<(EntitlementGateDecision) -> EntitlementGateDecision> = listOf(
            { it.copy(accountId = "account-B") },
            { it.copy(accountId = null) },
            { it.copy(tenantId = "business-B") },
            { it.copy(subjectKey = "unrelated-subject") },
            { it.copy(correlationId = "stale-response") },
            { it.copy(version = 2) },
            { it.copy(enforcementMode = CommercialEnforcementMode.LEGACY_COMPATIBILITY) },
            { it.copy(subjectKey = "") },
            { it.copy(denialReason = "contradictory-allow") },
        )
        for (mutation in gateMutations) assertMalformed { it.copy(gates = it.gates.map(mutation)) }
    }

    @Test
    fun missing_and_duplicate_authorization_entries_are_not_accepted() = runTest {
        // Exactly one decision and one gate are required; none or a doubled entry is malformed,
        // not a denial.
        val mutations: List<(BusinessCommercialAuthorizationSnapshot) -> BusinessCommercialAuthorizationSnapshot> = listOf(
            { it.copy(decisions = emptyList()) },
            { it.copy(decisions = it.decisions + it.decisions) },
            { it.copy(gates = emptyList()) },
            { it.copy(gates = it.gates + it.gates) },
        )
        for (mutation in mutations) assertMalformed(mutation)
    }

    @Test
    fun approval_requirements_and_security_overrides_do_not_grant_Executive_roles() = runTest {
        // Unlike the changes above, these keep all bindings intact but require approval or deny
        // the request; the resolver must then return a principal with no tenants and no roles
        // rather than throw.
        val mutations: List<(BusinessCommercialAuthorizationSnapshot) -> BusinessCommercialAuthorizationSnapshot> = listOf(
            { it.copy(decisions = it.decisions.map { decision -> decision.copy(approvalRequired = true) }) },
            { it.copy(gates = it.gates.map { gate -> gate.copy(approvalRequired = true) }) },
            { it.copy(gates = it.gates.map { gate -> gate.copy(allowed = false, denialReason = "ENTITLEMENT_MISSING") }) },
            { it.copy(decisions = it.decisions.map { decision -> decision.copy(allowed = false, reasonCode = CommercialAuthorizationReasonCode.ENTITLEMENT_MISSING) }) },
        )
        for (mutation in mutations) {
            val authority = Authority().apply { transform = mutation }
            val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L })
            val principal = resolver.resolve(session)
            assertTrue(principal.human.tenantMemberships.isEmpty())
            assertTrue(principal.human.roleMemberships.isEmpty())
        }
    }

    @Test
    fun a_genuine_entitlement_denial_remains_an_empty_principal() = runTest {
        val authority = Authority().apply {
            // A 403 with ENTITLEMENT_DENIED from `authorise` is treated as a real denial and
            // yields an empty principal.
            authorisationFailure = AccountAuthControlPlaneResult.Failure(
                status = 403,
                code = "ENTITLEMENT_DENIED",
                message = "synthetic denial",
            )
        }
        val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L })
        val principal = resolver.resolve(session)
        assertTrue(principal.human.tenantMemberships.isEmpty())
        assertTrue(principal.human.roleMemberships.isEmpty())
    }

    @Test
    fun business_lookup_failure_is_explicit_and_retried_rather_than_cached_as_no_entitlement() = runTest {
        val authority = Authority().apply {
            // A 503 from the business lookup surfaces as NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE
            // with status 503.
            businessesFailure = AccountAuthControlPlaneResult.Failure(
                status = 503,
                code = "CONTROL_PLANE_UNAVAILABLE",
                message = "synthetic outage",
            )
        }
        val resolver = NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L })
        val failure = assertFailsWith<NativeCustomerPrincipalResolutionException> { resolver.resolve(session) }
        assertEquals(503, failure.status)
        assertEquals("NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE", failure.code)

        // Clearing the outage lets the next resolve succeed with a second lookup, so the failure
        // was not cached as "no entitlement".
        authority.businessesFailure = null
        val principal = resolver.resolve(session)
        assertEquals(listOf("business-A"), principal.human.tenantMemberships)
        assertEquals(2, authority.calls)
    }

    @Test
    fun commercial_authorization_outage_is_not_reported_as_missing_entitlement() = runTest {
        val authority = Authority().apply {
            // An outage during `authorise` must raise the unavailable code instead of producing
            // the empty principal that a 403 denial gives.
            authorisationFailure = AccountAuthControlPlaneResult.Failure(
                status = 503,
                code = "CONTROL_PLANE_UNAVAILABLE",
                message = "synthetic outage",
            )
        }
        val failure = assertFailsWith<NativeCustomerPrincipalResolutionException> {
            NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L }).resolve(session)
        }
        assertEquals("NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE", failure.code)
    }

    @Test
    fun cancellation_is_preserved_and_does_not_produce_a_principal() = runTest {
        // Thrown from the lookup hook, the CancellationException must reach the caller as is, not
        // wrapped in a resolution exception.
        val authority = Authority().apply { onBusinesses = { throw CancellationException() } }
        assertFailsWith<CancellationException> {
            NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L }).resolve(session)
        }
    }

    @Test
    fun each_fresh_authority_evaluation_has_a_new_replay_binding() = runTest {
        var clock = 0L
        val authority = Authority()
        // Fixed nonce and controllable clock; the correlation prefix may therefore only vary
        // through the clock.
        val resolver = NativeCustomerPrincipalResolver(
            executiveAuthority = authority,
            sessionGeneration = { 1L },
            clock = { clock },
            correlationNonce = 1L,
        )
        resolver.resolve(session)
        clock = 2L
        resolver.resolve(session)
        // Two distinct entries need two `authorise` calls, so moving the clock from 0 to 2 must
        // force a fresh evaluation with a different correlation prefix despite the unchanged
        // generation.
        assertEquals(2, authority.correlations.distinct().size)
    }

    @Test
    fun an_authority_outage_is_audited_as_failure_without_upstream_body_or_token_content() = runTest {
        // Real database in a temp directory so the audit service persists events that can be read
        // back.
        val directory = Files.createTempDirectory("colter-native-binding")
        val database = Database.open(directory.resolve("app.db").toString())
        val audit = SecurityAuditService(database)
        val authority = Authority().apply {
            businessesFailure = AccountAuthControlPlaneResult.Failure(
                status = 503,
                code = "CONTROL_PLANE_UNAVAILABLE",
                message = "synthetic-secret-body",
            )
        }
        assertFailsWith<NativeCustomerPrincipalResolutionException> {
            NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L }, securityAuditService = audit).resolve(session)
        }
        // The outage is recorded under "_default" as exactly one FAILURE event whose detail is the
        // resolver's code.
        val events = audit.listForTenant("_default")
        assertEquals(1, events.size)
        assertEquals(AuditResult.FAILURE, events.single().result)
        assertEquals("NATIVE_EXECUTIVE_AUTHORITY_UNAVAILABLE", events.single().detail)
        // The upstream failure message must not appear anywhere in the stored events.
        assertFalse(events.toString().contains("synthetic-secret-body"))
        database.close()
    }

    /**
     * Runs one full resolve with the given snapshot change and expects rejection as a scope
     * mismatch.
     */
    private suspend fun assertMalformed(
        mutation: (BusinessCommercialAuthorizationSnapshot) -> BusinessCommercialAuthorizationSnapshot,
    ) {
        val authority = Authority().apply { transform = mutation }
        val failure = assertFailsWith<NativeCustomerPrincipalResolutionException> {
            NativeCustomerPrincipalResolver(authority, sessionGeneration = { 1L }).resolve(session)
        }
        // A malformed snapshot is reported as 503 with the scope-mismatch code, not as 409 or as
        // an empty principal.
        assertEquals("NATIVE_EXECUTIVE_AUTHORITY_SCOPE_MISMATCH", failure.code)
        assertEquals(503, failure.status)
    }
}
