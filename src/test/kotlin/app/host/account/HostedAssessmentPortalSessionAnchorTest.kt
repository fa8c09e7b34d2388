/*
 * Tests the hosted portal's session handling by driving an AccountAuthCoordinator whose HTTP calls
 * go to HostedPortalExecutor, a recording fake, and whose session anchors live in a Database
 * opened for each test. Each test runs inside withDatabase, which opens a database file in a fresh
 * temporary directory, hands the path and the open handle to a scenario, and then closes and
 * deletes both. Scenarios build coordinators with coordinator(), users with principal(), and issue
 * calls through forward and forwardRenderer. The executor records every call before deciding how
 * to answer it, so a scenario can count establish calls and inspect forwarded headers even when a
 * call was made to throw.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.host.persistence.Database
import app.host.security.InMemoryCredentialStore
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertIs
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

/**
 * The hosted portal's session anchors: calls of browser sessions forwarded to the control plane
 * under one session family per principal, browser session and organisation, on allowlisted routes
 * only, and sign-outs that keep a revoked family refused.
 */
class HostedAssessmentPortalSessionAnchorTest {
    /**
     * Each test body is a suspend lambda with this test instance as receiver. A scenario receives
     * the test instance together with the database's file path and its open handle.
     */
    @Test
    fun staff_principals_are_forwarded_only_on_exact_allowlisted_routes_under_one_staff_session() = withDatabase { path, database ->
        HostedAssessmentPortalSessionAnchorTestCase10(this)(path, database)
    }

    @Test
    fun account_routes_pass_the_browser_bearer_and_refuse_tenant_routes() = withDatabase { path, database ->
        AccountRouteScenario(this)(path, database)
    }

    @Test
    fun logout_everywhere_revokes_every_anchor_of_that_principal_only() = withDatabase { path, database ->
        LogoutAllAcrossPrincipalsScenario(this)(path, database)
    }

    @Test
    fun a_failed_control_plane_logout_keeps_the_session_refused_until_a_retry_revokes_it() = withDatabase { path, database ->
        PortalRetryScenario(this)(path, database)
    }

    @Test
    fun session_families_are_keyed_by_principal_browser_session_and_tenant() = withDatabase { path, database ->
        hostedPortalSessionFamilyScenario(path, database)
    }

    @Test
    fun a_forbidden_profile_lookup_denies_staff_lifecycle_management() = withDatabase { path, database ->
        hostedPortalForbiddenProfilesScenario(path, database)
    }

    @Test
    fun an_unreachable_profile_lookup_denies_staff_lifecycle_management() = withDatabase { path, database ->
        hostedPortalUnavailableProfilesScenario(path, database)
    }

    @Test
    fun a_membership_revoked_upstream_signs_out_the_established_family_and_stays_revoked() = withDatabase { path, database ->
        RevokedMembershipScenario(this)(path, database)
    }

    @Test
    fun staff_sign_out_revokes_the_staff_family_and_refuses_its_replay() = withDatabase { path, database ->
        staffSessionRevocationFlow(path, database)
    }

    @Test
    fun session_anchors_survive_a_database_reopen() = withDatabase { path, database ->
        ReopenedSessionAnchorCheck(this)(path, database)
    }

    @Test
    fun email_verification_routes_are_forwarded_exactly() = withDatabase { path, database ->
        emailVerificationProxyFlow(path, database)
    }

    /** One call the portal executor saw. */
    data class PortalRequest(val method: String, val url: String, val headers: Map<String, String>, val body: String?)

    /**
     * The control plane as the portal sees it: establish calls get a fresh session family each,
     * other calls a 200 (or what [responseByContains], [throwByContains] or [setPortalResponse]
     * say for them). Every call is recorded.
     */
    class HostedPortalExecutor : HttpExecutor {
        /**
         * Copy-on-write keeps appends from concurrent coroutines from being lost, and lets
         * establishCount and lastPortalHeaders iterate while calls are still arriving.
         */
        val requests: MutableList<PortalRequest> = CopyOnWriteArrayList()
        /**
         * Keys are matched as substrings of the URL, and the first matching key in insertion order
         * wins. For example, with keys "/tenants/" then "/logout", a call to
         * ".../tenants/a/logout" gets the "/tenants/" response. These rules never reach establish
         * calls, which are answered first.
         */
        val responseByContains: MutableMap<String, HttpResponseResult> = linkedMapOf()
        /**
         * These rules are checked before the establish branch, so a matching key makes even
         * establish calls throw. The request has already been recorded by then.
         */
        val throwByContains: MutableMap<String, Throwable> = linkedMapOf()
        /**
         * Fallback answer for forwarded calls that no response rule matches; while it is null,
         * those calls get 200 with {"status":"OK"}.
         */
        private var portalResponse: HttpResponseResult? = null
        /**
         * Numbers the session families handed out: the first establish call gets family-1, the
         * second family-2, and so on for this executor's lifetime.
         */
        private val families = AtomicInteger()

        /**
         * Recomputed on every read from the recorded calls, so it also counts establish calls that
         * a throw rule made fail.
         */
        val establishCount: Int get() = requests.count { it.url.endsWith("/establish-browser") }

        /**
         * Replaces the fallback for every later unmatched forwarded call until it is set again.
         */
        fun setPortalResponse(response: HttpResponseResult) {
            portalResponse = response
        }

        /** The headers of the last forwarded (not establish) call. */
        fun lastPortalHeaders(): Map<String, String> = requests.last { !it.url.endsWith("/establish-browser") }.headers

        /**
         * The steps run in a fixed order: record the call, apply any throw rule, answer establish
         * calls, apply any response rule, then use the fallback. Reordering them would change
         * which calls get recorded or which rule wins.
         */
        private fun answer(method: String, endpoint: TrustedEndpoint, headers: Map<String, String>, body: String?): HttpResponseResult {
            requests += PortalRequest(method, endpoint.url, headers, body)
            throwByContains.entries.firstOrNull { endpoint.url.contains(it.key) }?.let { throw it.value }
            if (endpoint.url.endsWith("/establish-browser")) {
                // For example, the third establish call returns {"sessionFamilyId":"family-3"}
                // with status 200.
                return HttpResponseResult(200, """{"sessionFamilyId":"family-${families.incrementAndGet()}"}""", "application/json")
            }
            // The `return` inside `let` exits answer itself, so the fallback below is skipped.
            responseByContains.entries.firstOrNull { endpoint.url.contains(it.key) }?.let { return it.value }
            return portalResponse ?: HttpResponseResult(200, """{"status":"OK"}""", "application/json")
        }

        /**
         * A GET has no body, so the recorded body is null.
         */
        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) = answer("GET", endpoint, extraHeaders, null)

        /**
         * The form map is recorded through its toString, for example {a=1, b=2}, so assertions on
         * this body compare that string form.
         */
        override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
            answer("POST", endpoint, extraHeaders, formBody.toString())

        /**
         * JSON bodies are recorded verbatim, under the method POST.
         */
        override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
            answer("POST", endpoint, extraHeaders, jsonBody)

        /**
         * Recorded as PUT, so scenarios can tell it apart from postJson on the same URL.
         */
        override suspend fun putJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
            answer("PUT", endpoint, extraHeaders, jsonBody)
    }

    /** What a forwarded portal call came back with. */
    data class ForwardResult(val status: Int, val code: String?)

    /**
     * A hosted coordinator over [repository] whose control plane is [executor]; its logouts are
     * recorded in [logoutRequests] and answered by [callControlPlane].
     */
    internal fun coordinator(
        repository: HostedAssessmentPortalSessionAnchorRepository,
        executor: HostedPortalExecutor,
        callControlPlane: suspend (ControlPlaneLogoutRequest) -> HttpResponseResult = {
            HttpResponseResult(200, """{"status":"signed_out"}""")
        },
        logoutRequests: MutableList<ControlPlaneLogoutRequest> = mutableListOf(),
    ): AccountAuthCoordinator = AccountAuthCoordinator(
        config = EntraHostConfig(
            authority = "https://tenant.ciamlogin.com/tenant",
            clientId = "portal-client",
            controlPlaneBaseUrl = "https://control-plane.example.test",
        ),
        credentialStore = InMemoryCredentialStore(),
        httpExecutor = executor,
        logoutControlPlane = { request ->
            logoutRequests += request
            callControlPlane(request)
        },
        openBrowser = { error("The hosted portal never opens a browser") },
        openCallbackListener = { error("The hosted portal never listens for a callback") },
        clock = { 1_000_000L },
        startBackgroundWork = false,
        hostedAssessmentPortalSessionAnchors = repository,
    )

    /** A signed-in hosted customer (or staff member) named [id]. */
    internal fun principal(id: String): AuthenticatedHuman = AuthenticatedHuman(
        userId = id,
        displayName = "Principal $id",
        identityProvider = "https://hosted-identity.example.test",
        tenantMemberships = listOf("tenant-a", "tenant-b"),
        roleMemberships = listOf(HumanRole.EXECUTIVE_USER),
        sessionExpiresAt = Instant.parse("2099-01-01T00:00:00Z"),
        mfaVerified = true,
    )

    /**
     * Delegates to the repository's own function, so a test's expected keys are computed exactly
     * as the stored rows are.
     */
    internal fun principalHash(principal: AuthenticatedHuman): String =
        HostedAssessmentPortalSessionAnchorRepository.principalKeyHash(principal)

    /**
     * Same delegation as principalHash, so expected digests match the ones the repository stores.
     */
    internal fun sha256(value: String): String = HostedAssessmentPortalSessionAnchorRepository.sha256(value)

    /** Opens [tenant]'s assessment portal for [principal] with the browser token [token]. */
    internal suspend fun forward(
        coordinator: AccountAuthCoordinator,
        principal: AuthenticatedHuman,
        token: String,
        tenant: String,
    ): ForwardResult = when (
        val result = coordinator.forwardHostedAssessmentPortalRequest(
            method = AssessmentPortalProxyMethod.GET,
            pathAndQuery = "/tenants/$tenant/assessment-portal",
            principal = principal,
            browserSessionAuthorizationHeader = "Bearer $token",
        )
    ) {
        is AccountAuthControlPlaneResult.Success -> ForwardResult(result.value.statusCode, null)
        is AccountAuthControlPlaneResult.Failure -> ForwardResult(result.status, result.code)
    }

    /** Reads a report's preview resolution as the renderer does; it must be forwarded. */
    internal suspend fun forwardRenderer(
        coordinator: AccountAuthCoordinator,
        principal: AuthenticatedHuman,
        token: String,
        tenant: String,
    ) {
        // The generic argument is erased at runtime, so this passes for any Success whatever its
        // payload type, and fails only on a Failure.
        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
            coordinator.forwardHostedAssessmentReportRendererRequest(
                method = AssessmentPortalProxyMethod.GET,
                requestPathOrUrl = "/tenants/$tenant/assessments/assessment-1/report/report-1/preview-resolution",
                principal = principal,
                authorization = "Bearer $token",
            ),
        )
    }

    /**
     * runTest runs the suspend body on a test dispatcher, and the body gets this test instance as
     * its receiver.
     */
    private fun withDatabase(body: suspend HostedAssessmentPortalSessionAnchorTest.(Path, Database) -> Unit) = runTest {
        // A new directory for each test keeps one test's anchors from leaking into another test.
        val directory = Files.createTempDirectory("hosted-portal-anchor")
        val path = directory.resolve("app.db")
        // The database is opened before the try, so the finally block only runs once there is a
        // handle to close.
        val database = Database.open(path.toString())
        try {
            body(path, database)
        } finally {
            // runCatching stops a failure while closing from replacing the body's own failure, and
            // lets the directory still be deleted.
            runCatching { database.close() }
            // Deleting the whole directory also removes any files the database created next to
            // app.db.
            directory.toFile().deleteRecursively()
        }
    }
}
