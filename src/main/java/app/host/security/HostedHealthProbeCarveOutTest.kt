/*
 * Boots the application under the hosted security profile inside Ktor's test host and checks, by
 * HTTP status code, which routes stay public and which stay closed. Each identity provider is a
 * stub that accepts exactly one bearer string. bootHosted builds the configuration, picks which
 * app to boot, registers it, and then runs the test body, which sends requests from the client.
 * Health, readiness, public auth-config, SPA shell, asset and respondent POST paths must not
 * answer 401. Classify and the staff, Host and customer route families must answer 401 or 403 to
 * missing or cross-realm bearers. The shared now instant feeds session expiry, step-up time and
 * the respondent payload timestamp.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

// Hosted-mode HTTP regression tests: /api/health, /api/health/ready and the
// public auth-config endpoints are deliberately unauthenticated carve-outs that
// must stay reachable in hosted mode. The SPA shell and its asset bundles must
// also stay reachable.
//
// No other `/api/...` sub-route gets the carve-out: those keep their
// fail-closed behavior in hosted mode.

class HostedHealthProbeCarveOutTest {
    /**
     * Captured once for the test class instance. Every stub human's session expiry and step-up
     * time is derived from it, so the values agree within one test.
     */
    private val now: Instant = Clock.System.now()

    /**
     * Works in epoch milliseconds, so for example plusSeconds(3600) adds 3_600_000 ms. A large s
     * could overflow the Long multiplication, but the only caller passes 3600.
     */
    private fun Instant.plusSeconds(s: Long): Instant = Instant.fromEpochMilliseconds(toEpochMilliseconds() + s * 1_000)

    /**
     * Builds a fixture identity whose displayName repeats the id and whose issuer is fixed. The
     * session expires one hour after now. stepUpVerifiedAt is set to now only when stepUp is true
     * and is null otherwise, so the two step-up fields never disagree.
     */
    private fun human(
        id: String,
        roles: Set<HumanRole>,
        tenants: List<String>,
        stepUp: Boolean,
    ) = AuthenticatedHuman(
        subjectId = id,
        displayName = id,
        issuer = "stub-idp",
        authorizedTenantIds = tenants,
        roles = roles.toList(),
        sessionExpiresAt = now.plusSeconds(3600),
        stepUpVerified = stepUp,
        stepUpVerifiedAt = if (stepUp) now else null,
    )

    /**
     * A fixed classify request. Its tenantId matches the tenant the real-owner stub human is
     * authorized for, and it declares a reversible low-risk internal action. The same body is
     * posted with and without a bearer, so the auth outcome is the only thing that changes between
     * those tests.
     */
    private fun classifyBody() = ClassifyActionRequest(
        requestId = "exec-1",
        tenantId = "sample-tenant",
        permissionScope = "INTERNAL_DRAFT",
        contentObjectKey = "drafts/x",
        contentHash = "h1",
        audienceDescription = null,
        rationale = "test",
        audienceLedgerId = null,
        declaredRiskClass = null,
        policyPackId = null,
        reversible = true,
        isolationClaim = ActionRiskClass.LOW_RISK_INTERNAL,
        requestedAtEpochSeconds = 928,
        draftSnapshotId = null,
    )

    // Runs the test application under a three-minute runTest timeout.
    private fun testApplicationWithLongerLimit(block: suspend ApplicationTestBuilder.() -> Unit) =
        runTest(timeout = 3.toDuration(DurationUnit.MINUTES)) { testApplication { block() } }

    /**
     * The first parameter is always required, and passing null means no primary identity provider.
     * The other providers, portal-only mode and the founder config default to off. block runs only
     * after the app has been registered with the test host.
     */
    private fun bootHosted(
        idp: AuthIdentityProvider?,
        customerPortalIdp: AuthIdentityProvider? = null,
        staffControlPlaneIdp: AuthIdentityProvider? = null,
        portalOnlyMode: Boolean = false,
        founderConfig: FounderHqAuthConfig? = null,
        block: suspend HttpClient.() -> Unit,
    ) = testApplicationWithLongerLimit {
        // Carries the staff provider, customer provider, portal-only flags and founder config.
        // portalOnlyStartupVerified simply mirrors portalOnlyMode, so portal-only tests always
        // boot as if startup verification had passed.
        val config = TestApp.devConfig(
            profile = HostedSecurityProfile.HOSTED,
            staffControlPlaneIdp = staffControlPlaneIdp,
            customerPortalIdp = customerPortalIdp,
            customerPortalOnlyMode = portalOnlyMode,
            portalOnlyStartupVerified = portalOnlyMode,
            founderHqAuthConfig = founderConfig,
        )
        // Without a staff verifier, customer provider or portal-only mode the app boots from the
        // default hosted setup.
        val appToBoot = if (staffControlPlaneIdp == null && customerPortalIdp == null && !portalOnlyMode) {
            // This branch ignores config, so a founderConfig passed without any staff or customer
            // provider and without portal-only mode has no effect. The model setup has no API key
            // and uses the default model and base URL.
            TestApp.devApp(
                config = ResolvedClaudeConfig(claudeKey = null, model = DevSecurityTables.DEFAULT_MODEL, baseUrl = DevSecurityTables.DEFAULT_BASE_URL),
                profile = HostedSecurityProfile.HOSTED,
                idp = idp,
            )
        } else {
            // Only this branch applies the staff provider, customer provider, portal-only flags
            // and founder config from config.
            TestApp.devApp(config = config, idp = idp)
        }
        // Registers the chosen app as the module under test before any request in block is sent.
        application(appToBoot)
        block()
    }

    @Test
    fun `portal-only startup exposes workforce configuration and isolates company approval`() =
        bootHosted(
            idp = StubIdp("host-token", human("host", setOf(HumanRole.OWNER), listOf("host-tenant"), true)),
            customerPortalIdp = StubIdp("customer-token", human("customer", emptySet(), emptyList(), true)),
            staffControlPlaneIdp = StubIdp("staff-token", human("staff", emptySet(), emptyList(), true)),
            portalOnlyMode = true,
            founderConfig = FounderHqAuthConfig(
                tenantId = "11111111-1111-1111-1111-111111111111",
                clientId = "22222222-2222-2222-2222-222222222222",
                authority = "https://login.microsoftonline.com/11111111-1111-1111-1111-111111111111",
                controlScope = "api://33333333-3333-3333-3333-333333333333/control.access",
                staffManagementScope = "api://44444444-4444-4444-4444-444444444444/staff.access",
            ),
        ) {
            // Without any bearer, the control admin path answers 403 rather than 401 in
            // portal-only mode.
            assertEquals(HttpStatusCode.Forbidden, get("/api/control/admin").status)
            assertEquals(HttpStatusCode.OK, get("/api/auth/host-config").status)
            assertEquals(HttpStatusCode.OK, get("/api/auth/customer-config").status)
            assertEquals(
                HttpStatusCode.OK,
                get("/api/auth/staff-config") { header(HttpHeaders.Authorization, "Bearer staff-token") }.status,
            )
            // control-config is not public like host-config and customer-config: it needs the
            // staff bearer, while staff-config is only probed with it.
            assertEquals(HttpStatusCode.Forbidden, get("/api/auth/control-config").status)
            assertEquals(
                HttpStatusCode.OK,
                get("/api/auth/control-config") { header(HttpHeaders.Authorization, "Bearer staff-token") }.status,
            )
            // The company-approval route answers 404 rather than 401 or 403 in portal-only mode.
            assertEquals(HttpStatusCode.NotFound, get("/api/customer/company-approval").status)
        }

    /**
     * There is no primary provider and no staff provider here, so the only verifier present is the
     * customer portal one.
     */
    @Test
    fun `portal-only startup without a workforce verifier does not reuse customer identity`() =
        bootHosted(
            idp = null,
            customerPortalIdp = StubIdp("customer-token", human("customer", emptySet(), emptyList(), true)),
            portalOnlyMode = true,
        ) {
            // The customer portal path answers 200 even though no bearer is sent.
            assertEquals(HttpStatusCode.OK, get("/api/customer/portal").status)
            // With no staff provider configured, the staff-config path answers 403 instead of
            // falling back to the customer verifier.
            assertEquals(HttpStatusCode.Forbidden, get("/api/auth/staff-config").status)
            // The customer bearer is accepted by the customer stub, yet the control admin path
            // still rejects it with 403.
            assertEquals(HttpStatusCode.Forbidden, get("/api/control/admin") { header(HttpHeaders.Authorization, "Bearer customer-token") }.status)
        }

    /**
     * Three realms each have their own stub token. Each route family must accept only its own
     * token and answer 403 to the other two.
     */
    @Test
    fun `staff Host and customer routes use distinct providers and reject cross-realm bearers`() =
        bootHosted(
            idp = StubIdp("host-token", human("host", setOf(HumanRole.OWNER), listOf("host-tenant"), true)),
            customerPortalIdp = StubIdp("customer-token", human("customer", emptySet(), emptyList(), true)),
            staffControlPlaneIdp = StubIdp("staff-token", human("staff", emptySet(), emptyList(), true)),
        ) {
            // The Host governance route is checked with the primary provider's token first, then
            // with each foreign token.
            assertEquals(HttpStatusCode.OK, get("/api/hq/governance") { header(HttpHeaders.Authorization, "Bearer host-token") }.status)
            assertEquals(HttpStatusCode.Forbidden, get("/api/hq/governance") { header(HttpHeaders.Authorization, "Bearer customer-token") }.status)
            assertEquals(HttpStatusCode.Forbidden, get("/api/hq/governance") { header(HttpHeaders.Authorization, "Bearer staff-token") }.status)

            assertEquals(HttpStatusCode.OK, get("/api/customer/portal") { header(HttpHeaders.Authorization, "Bearer customer-token") }.status)
            assertEquals(HttpStatusCode.Forbidden, get("/api/customer/portal") { header(HttpHeaders.Authorization, "Bearer host-token") }.status)
            assertEquals(
                HttpStatusCode.Forbidden,
                get("/api/customer/portal") { header(HttpHeaders.Authorization, "Bearer staff-token") }.status,
            )

            // staff-config accepts the staff token and rejects the Host owner token, even though
            // the Host owner holds the OWNER role.
            assertEquals(
                HttpStatusCode.OK,
                get("/api/auth/staff-config") { header(HttpHeaders.Authorization, "Bearer staff-token") }.status,
            )
            assertEquals(
                HttpStatusCode.Forbidden,
                get("/api/auth/staff-config") { header(HttpHeaders.Authorization, "Bearer host-token") }.status,
            )
        }

    /**
     * Unlike the explicit list, the path sets come from the application's own tables, so new admin
     * prefixes are probed automatically.
     */
    @Test
    fun `all staff administration paths use the workforce verifier and reject other realms`() =
        bootHosted(
            idp = StubIdp("host-token", human("host", setOf(HumanRole.OWNER), listOf("host-tenant"), true)),
            customerPortalIdp = StubIdp("customer-token", human("customer", emptySet(), emptyList(), true)),
            staffControlPlaneIdp = StubIdp("staff-token", human("staff", emptySet(), emptyList(), true)),
        ) {
            // Each protected prefix is turned into one probe path: GET prefixes are used as-is,
            // and any other method probes "<prefix>bootstrap/complete" with that prefix's method.
            // distinct() drops prefixes that would otherwise be probed twice.
            val paths = listOf(
                "/api/control/admin",
                "/api/internal/admin/ops",
                "/api/auth/staff-config",
            ).map { HttpMethod.Get to it } + hostedInternalAdminPaths.filter { it.startsWith("/api/control/") }.map { HttpMethod.Get to it } +
                hostedInternalAdminPathPrefixes.flatMap { prefix ->
                    prefix.protectedPrefixes.map { protected ->
                        if (protected.method == HttpMethod.Get) HttpMethod.Get to protected.pathPrefix else protected.method to "${protected.pathPrefix}bootstrap/complete"
                    }
                }.distinct()
            // Each probe path gets three requests with the same method: the staff one must answer
            // exactly 200, and the Host and customer ones must answer 403.
            paths.forEach { (probeMethod, path) ->
                val staff = request(path) { method = probeMethod; header(HttpHeaders.Authorization, "Bearer staff-token") }.status
                // The failure message includes the numeric status, so a 401, 403 or 404 can be
                // told apart from the test report.
                assertEquals(HttpStatusCode.OK, staff, "staff credential was not accepted for $path (status ${staff.value})")
                assertEquals(
                    HttpStatusCode.Forbidden,
                    request(path) { method = probeMethod; header(HttpHeaders.Authorization, "Bearer host-token") }.status,
                    "host credential crossed into staff path $path",
                )
                assertEquals(
                    HttpStatusCode.Forbidden,
                    request(path) { method = probeMethod; header(HttpHeaders.Authorization, "Bearer customer-token") }.status,
                    "customer credential crossed into staff path $path",
                )
            }
        }

    /**
     * With no provider at all, the health probe answers 200.
     */
    @Test
    fun `hosted no-IdP - health probe stays public`() =
        bootHosted(idp = null) {
            val resp = get("/api/health")
            assertEquals(HttpStatusCode.OK, resp.status)
            // The check is only that the body contains the quoted implementationCheckpoint key;
            // its value is not inspected.
            assertContains(resp.bodyAsText(), "\"implementationCheckpoint\"")
        }

    @Test
    fun `hosted no-IdP - readiness probe stays public`() =
        bootHosted(idp = null) {
            // The readiness probe answers 200 even with no provider configured.
            assertEquals(HttpStatusCode.OK, get("/api/health/ready").status)
        }

    @Test
    fun `hosted no-IdP - Founder HQ public auth config stays reachable`() =
        bootHosted(idp = null) {
            // /api/auth/host-config is a public SPA auth-discovery endpoint; it
            // must stay reachable without any bearer in hosted mode. It may
            // return a non-200 status when no auth config is provisioned, but
            // never a fail-closed 401.
            val resp = get("/api/auth/host-config")
            assertNotUnauthorized(resp.status, "Founder HQ public auth config must not be fail-closed in hosted mode")
        }

    @Test
    fun `hosted no-IdP - customer portal public auth config stays reachable`() =
        bootHosted(idp = null) {
            // Like host-config, any status other than 401 passes here.
            val resp = get("/api/auth/customer-config")
            assertNotUnauthorized(resp.status, "Customer portal public auth config must not be fail-closed in hosted mode")
        }

    // Only reachability is asserted here, not a specific body.
    @Test
    fun `hosted no-IdP - SPA shell root stays public`() =
        bootHosted(idp = null) {
            val resp = get("/")
            assertNotUnauthorized(resp.status, "SPA shell root must not be fail-closed in hosted mode")
        }

    // Same as the `/` test above, for a hashed asset bundle path.
    @Test
    fun `hosted no-IdP - hashed web asset bundle stays public`() =
        bootHosted(idp = null) {
            val resp = get("/assets/index-abc123.js")
            assertNotUnauthorized(resp.status, "web asset bundle must not be fail-closed in hosted mode")
        }

    /**
     * With no provider, a protected route without a bearer answers 401. The realm-mismatch tests
     * above answer 403 instead.
     */
    @Test
    fun `hosted no-IdP - protected api sub-route stays fail-closed`() =
        bootHosted(idp = null) {
            val resp = post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(classifyBody())
            }
            assertEquals(HttpStatusCode.Unauthorized, resp.status)
        }

    @Test
    fun `hosted no-IdP respondent POST boundary stays public without widening other methods`() =
        bootHosted(idp = null) {
            // Both respondent boundaries are POST-only. The packet IDs used here
            // may not exist, so a request may fail for other reasons, but never
            // with a fail-closed 401.
            val respondentStart = post("/api/packets/respondent-packet-1/respond/start")
            assertNotUnauthorized(respondentStart.status, "respondent start boundary must not be fail-closed")

            // The request is built as a raw JSON string. Its provenance timestamp is now in epoch
            // seconds, and sensitiveVaultContentJson is an explicit null.
            val respondentSubmit = post("/api/packets/respondent-packet-1/respond/submit") {
                contentType(ContentType.Application.Json)
                setBody(
                    "{" +
                        "\"sanitizedPayloadJson\":\"{}\"," +
                        "\"sensitiveVaultContentJson\":null," +
                        "\"provenance\":{" +
                        "\"grantId\":\"g1\",\"enrollmentId\":\"e1\",\"contentKey\":\"main\"," +
                        "\"consentRecordId\":\"c1\",\"receivedEpochSeconds\":${now.epochSeconds}" +
                        "}," +
                        "\"requestId\":\"req-respond-1\"" +
                        "}",
                )
            }
            assertNotUnauthorized(respondentSubmit.status, "respondent submit boundary must not be fail-closed")

            // The carve-out is scoped to the boundary's exact method and path,
            // not to every method on that path: a GET against the submit path
            // must still hit the generic fail-closed guard.
            val getOnSubmit = get("/api/packets/respondent-packet-1/respond/submit")
            // This has to be exactly 401, not just any non-401 status, to show that the GET is not
            // covered by the POST carve-out.
            assertEquals(
                HttpStatusCode.Unauthorized,
                getOnSubmit.status,
                "respondent carve-out must stay POST-only; a different method on the same base package must still fail-close",
            )
        }

    /**
     * Unlike the tests above, a provider is configured here. Its owner stub is never presented, so
     * the probes run with no bearer.
     */
    @Test
    fun `hosted IdP configured - health probe stays public without bearer`() =
        bootHosted(idp = StubIdp("real-owner-bearer", human("real-owner", setOf(HumanRole.OWNER), listOf("sample-tenant"), true))) {
            assertEquals(HttpStatusCode.OK, get("/api/health").status)
        }

    @Test
    fun `hosted IdP configured - readiness probe stays public without bearer`() =
        bootHosted(idp = StubIdp("real-owner-bearer", human("real-owner", setOf(HumanRole.OWNER), listOf("sample-tenant"), true))) {
            assertEquals(HttpStatusCode.OK, get("/api/health/ready").status)
        }

    @Test
    fun `hosted IdP configured - SPA shell stays public without bearer`() =
        bootHosted(idp = StubIdp("real-owner-bearer", human("real-owner", setOf(HumanRole.OWNER), listOf("sample-tenant"), true))) {
            // The SPA shell must stay reachable with no bearer in hosted mode.
            val resp = get("/")
            assertNotUnauthorized(resp.status, "SPA shell root must not require a bearer in hosted mode")
        }

    @Test
    fun `hosted IdP configured - protected api sub-route is fail-closed without bearer`() =
        bootHosted(idp = StubIdp("real-owner-bearer", human("real-owner", setOf(HumanRole.OWNER), listOf("sample-tenant"), true))) {
            // Even with a provider configured, a missing bearer answers 401.
            val resp = post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(classifyBody())
            }
            assertEquals(HttpStatusCode.Unauthorized, resp.status)
        }

    // The same /api sub-route, with a valid bearer, passes the authentication
    // boundary. The request may still fail inside the policy engine (4xx) or be
    // classified (200); the only outcome ruled out is a 401 rejecting a valid
    // bearer.
    @Test
    fun `hosted IdP configured - protected api sub-route authenticates with valid bearer`() =
        bootHosted(idp = StubIdp("real-owner-bearer", human("real-owner", setOf(HumanRole.OWNER), listOf("sample-tenant"), true))) {
            // Sends the exact token the stub accepts, so the stub's validate returns the owner
            // fixture.
            val resp = post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                header("Authorization", "Bearer real-owner-bearer")
                setBody(classifyBody())
            }
            assertNotUnauthorized(resp.status, "valid bearer must reach the policy engine, not fail-closed")
        }

    /**
     * The primary provider acts as the workforce realm here, and the customer fixture has no
     * step-up and only the external tenant.
     */
    @Test
    fun `hosted identity dispatch never accepts workforce bearer on customer portal APIs`() =
        bootHosted(
            idp = StubIdp("workforce-bearer", human("workforce-user", setOf(HumanRole.OWNER), listOf("sample-tenant"), true)),
            customerPortalIdp = StubIdp("customer-bearer", human("customer-user", setOf(HumanRole.ADVISOR_VIEWER), listOf("external"), false)),
        ) {
            // Under this setup, a workforce bearer on the customer portal path answers 401 rather
            // than the 403 seen in the staff-route tests.
            val workforceResponse = get("/api/portal/test") {
                header("Authorization", bearer("workforce-bearer"))
            }
            assertEquals(HttpStatusCode.Unauthorized, workforceResponse.status)

            val customerResponse = get("/api/portal/test") {
                header("Authorization", bearer("customer-bearer"))
            }
            // The response body is passed as the failure message, so a rejection shows the
            // server's reason.
            assertEquals(HttpStatusCode.OK, customerResponse.status, customerResponse.bodyAsText())
        }

    @Test
    fun `hosted identity dispatch never accepts customer bearer on workforce APIs`() =
        bootHosted(
            idp = StubIdp("workforce-bearer", human("workforce-user", setOf(HumanRole.OWNER), listOf("sample-tenant"), true)),
            customerPortalIdp = StubIdp("customer-bearer", human("customer-user", setOf(HumanRole.ADVISOR_VIEWER), listOf("external"), false)),
        ) {
            // The mirror of the test above: the customer bearer on the Host path answers 401 and
            // the workforce bearer answers 200.
            val customerResponse = get("/api/hq/test") {
                header("Authorization", bearer("customer-bearer"))
            }
            assertEquals(HttpStatusCode.Unauthorized, customerResponse.status)

            val workforceResponse = get("/api/hq/test") {
                header("Authorization", bearer("workforce-bearer"))
            }
            assertEquals(HttpStatusCode.OK, workforceResponse.status, workforceResponse.bodyAsText())
        }

    /**
     * Passes for every status except 401, including 403, 404 and 5xx. Tests that use it only rule
     * out a fail-closed auth rejection.
     */
    private fun assertNotUnauthorized(status: HttpStatusCode, message: String) {
        assertEquals(false, status == HttpStatusCode.Unauthorized, "$message (got $status)")
    }

    /**
     * Builds the Authorization header value, for example bearer("customer-bearer") gives "Bearer
     * customer-bearer".
     */
    private fun bearer(token: String): String = "Bearer $token"

    /**
     * A provider that accepts one token. Its validate does an exact string comparison and returns
     * the same human every time, or null for any other token, including an empty one. It ignores
     * the now argument, so sessionExpiresAt is never checked.
     */
    private class StubIdp(
        val token: String,
        val human: AuthenticatedHuman,
    ) : AuthIdentityProvider {
        override fun validate(token: String, now: Instant): AuthenticatedHuman? = if (token == this.token) human else null
    }
}
