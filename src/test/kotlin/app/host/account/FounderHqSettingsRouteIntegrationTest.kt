/*
 * Exercises the staff control-plane routes in an in-process Ktor test server, checking which
 * requests are refused and which are forwarded upstream. Each test builds an
 * AccountAuthCoordinator around an HttpExecutor fake, installs JSON content negotiation and mounts
 * staffControlPlaneRoutes, then drives the routes with the test client. The throwing executor
 * turns any unexpected outbound call into a failure. The recording variant captures forwarded
 * URLs, so the final assertion can compare the exact upstream paths and their order. The third
 * test runs a shared helper inside its own test application.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.host.persistence.Database
import app.host.protectRoutes
import app.host.security.InMemoryCredentialStore
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import io.ktor.util.Attributes
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/**
 * Route-shape assertions for the Founder HQ staff control-plane routes
 * (the Company Settings cockpit + display-name slice and the staff proxy
 * routes).  It proves:
 *
 *  - the route surface is registered on the staff control-plane routes
 *    (paths nest under `/api/hq/staff` via [staffControlPlaneRoutes]); and
 *  - an anonymous caller is rejected with 401; and
 *  - an authenticated staff caller reaches only the allowlisted control-plane
 *    paths, while unknown paths are rejected.
 */
class FounderHqSettingsRouteIntegrationTest {

    /**
     * Every method throws through error(), so an outbound call from a route under test becomes an
     * exception instead of a response. In the anonymous test that would surface as a server error
     * rather than the expected 401, so a passing run shows no upstream call was made. The
     * recording executor delegates to this object, which keeps postForm and putJson throwing there
     * too.
     */
    private val noOpExecutor = object : HttpExecutor {
        override suspend fun postForm(
            endpoint: TrustedEndpoint,
            formBody: Map<String, String>,
            extraHeaders: Map<String, String>,
        ): HttpResponseResult = error("unexpected postForm call in anonymous route test")

        override suspend fun get(
            endpoint: TrustedEndpoint,
            extraHeaders: Map<String, String>,
        ): HttpResponseResult = error("unexpected get call in anonymous route test")

        override suspend fun postJson(
            endpoint: TrustedEndpoint,
            jsonBody: String,
            extraHeaders: Map<String, String>,
        ): HttpResponseResult = error("unexpected postJson call in anonymous route test")

        override suspend fun putJson(
            endpoint: TrustedEndpoint,
            jsonBody: String,
            extraHeaders: Map<String, String>,
        ): HttpResponseResult = error("unexpected putJson call in anonymous route test")
    }

    /**
     * Builds a coordinator wired to the throwing executor and a fresh in-memory credential store,
     * so each call starts with no stored credentials. The second test repeats the same config
     * values inline, and its expected URLs start with this base URL.
     */
    private fun coordinator(): AccountAuthCoordinator =
        AccountAuthCoordinator(
            config = EntraHostConfig(
                authority = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "https://control-plane.example.test",
            ),
            credentialStore = InMemoryCredentialStore(),
            httpExecutor = noOpExecutor,
        )

    /**
     * Only ContentNegotiation and the staff routes are installed here, with no protectRoutes call.
     * A 401 rather than a 404 therefore shows both that the path is registered and that the
     * refusal comes from the staff route setup itself.
     */
    @Test
    fun founder_hq_settings_controlplane_routes_are_registered_and_reject_anonymous_callers() =
        testApplication {
            application {
                install(ContentNegotiation) {
                    json(Json { encodeDefaults = true; ignoreUnknownKeys = true })
                }
                routing {
                    staffControlPlaneRoutes(coordinator())
                }
            }

            // Read cockpit — anonymous caller must be rejected (401), never the
            // cockpit.
            val getResponse = client.get(
                "/api/hq/staff/controlplane/founder-hq/settings/company",
            )
            assertEquals(HttpStatusCode.Unauthorized, getResponse.status)

            // Operations health is withheld from anonymous callers as well.
            val healthResponse = client.get("/api/hq/staff/operations/health")
            assertEquals(HttpStatusCode.Unauthorized, healthResponse.status)

            // Write — anonymous caller must be rejected (401) before any
            // privileged mutation, never reaching the coordinator.
            val putResponse = client.put(
                "/api/hq/staff/controlplane/founder-hq/settings/company/display-name",
            ) {
                header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                // A well-formed body is sent so the 401 cannot be put down to a malformed payload;
                // the only thing missing from the request is credentials.
                setBody("""{"expectedVersion":1,"displayName":"Acme HQ"}""")
            }
            assertEquals(HttpStatusCode.Unauthorized, putResponse.status)
        }

    @Test
    fun founder_hq_revolut_business_and_financial_control_centre_staff_proxy_routes_are_allowlisted_and_registered() =
        testApplication {
            // A file-backed database in a fresh temp directory backs the session anchor repository
            // handed to the coordinator in this test; it is closed and deleted at the end.
            val tempDir = Files.createTempDirectory("founder-hq-revolut-route-test")
            val dbPath = tempDir.resolve("test.db")
            val database = Database.open(dbPath.toString())
            val recordedUrls = mutableListOf<String>()
            // Records every forwarded control-plane URL; the staff browser
            // session handshake is answered but not recorded.
            val recordingExecutor = object : HttpExecutor by noOpExecutor {
                // Answers every GET with the same tenant body regardless of URL, so the 200
                // assertions below check routing and forwarding, not upstream content.
                override suspend fun get(
                    endpoint: TrustedEndpoint,
                    extraHeaders: Map<String, String>,
                ): HttpResponseResult {
                    recordedUrls += endpoint.url
                    return HttpResponseResult(200, """{"tenantId":"tnt-colter-limited"}""")
                }

                override suspend fun postJson(
                    endpoint: TrustedEndpoint,
                    jsonBody: String,
                    extraHeaders: Map<String, String>,
                ): HttpResponseResult {
                    // The handshake call is answered with a staff session body and returns before
                    // recording, which is why no establish-browser URL appears in the expected
                    // list; every other postJson is recorded and answered with a CONNECTED body.
                    if (endpoint.url.endsWith("/auth/staff/establish-browser")) {
                        return HttpResponseResult(
                            statusCode = 200,
                            body = """
                                {
                                  "accountId":"account-staff-1",
                                  "displayName":"Mira Holm",
                                  "personalWorkspaceId":"",
                                  "tokenExpiresAtMillis":8000000,
                                  "deviceId":"device-staff-1",
                                  "sessionFamilyId":"family-staff-1"
                                }
                            """.trimIndent(),
                        )
                    }
                    recordedUrls += endpoint.url
                    return HttpResponseResult(200, """{"tenantId":"tnt-colter-limited","status":"CONNECTED"}""")
                }
            }
            val now = Clock.System.now()
            // The principal lists the tenant id used in every request path below and the OWNER
            // role, with an instant one hour after now alongside now itself.
            val staffPrincipal = AuthenticatedHuman(
                "usr-founder-1",
                "Mira Holm",
                "https://login.microsoftonline.com/test/v2.0",
                listOf("tnt-colter-limited"),
                listOf(HumanRole.OWNER),
                now + 1.toDuration(DurationUnit.HOURS),
                true,
                now,
            )

            application {
                install(ContentNegotiation) {
                    json(Json { encodeDefaults = true; ignoreUnknownKeys = true })
                }
                routing {
                    // The principal is put on the routing attributes under a fixed key before
                    // protectRoutes(null) and the staff routes are installed, so it is already
                    // present when those routes are set up.
                    val attributes: Attributes = this.attributes
                    attributes.put(
                        AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"),
                        SecurityPrincipal(staffPrincipal),
                    )
                    protectRoutes(null)
                    // Unlike coordinator(), this one gets the recording executor, the anchor
                    // repository, a clock fixed at 1_000, which is below the 8000000 expiry in the
                    // handshake reply, and non-secure cookies to suit the plain-HTTP test client.
                    staffControlPlaneRoutes(
                        coordinator = AccountAuthCoordinator(
                            config = EntraHostConfig(
                                authority = "https://tenant.ciamlogin.com/tenant",
                                clientId = "desktop-client",
                                controlPlaneBaseUrl = "https://control-plane.example.test",
                            ),
                            credentialStore = InMemoryCredentialStore(),
                            httpExecutor = recordingExecutor,
                            hostedAssessmentPortalSessionAnchors = HostedAssessmentPortalSessionAnchorRepository(database),
                            clock = { 1_000L },
                            secureCookies = false,
                        ),
                    )
                }
            }

            // Tenant-scoped proxy paths lose the /api/hq/staff prefix when forwarded: this request
            // is recorded as the control-plane base URL plus
            // /tenants/tnt-colter-limited/financial-control-centre.
            val fccResponse = client.get("/api/hq/staff/tenants/tnt-colter-limited/financial-control-centre") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            assertEquals(HttpStatusCode.OK, fccResponse.status)

            val operations = client.get("/api/hq/staff/operations/health") {
                header(HttpHeaders.Authorization, "Bearer staff-access")
            }
            assertEquals(HttpStatusCode.OK, operations.status)
            // The health response must carry Cache-Control no-store, so the proxied status is not
            // kept by caches.
            assertEquals("no-store", operations.headers[HttpHeaders.CacheControl])

            // Adding a tenantId query to the health route is refused with 400 and the call is not
            // forwarded, which is why the expected list holds only one health URL.
            val badRequest = client.get("/api/hq/staff/operations/health?tenantId=foreign") {
                header(HttpHeaders.Authorization, "Bearer staff-access")
            }
            assertEquals(HttpStatusCode.BadRequest, badRequest.status)

            val calderResponse = client.get("/api/hq/staff/tenants/tnt-colter-limited/calder/financial-summary") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            assertEquals(HttpStatusCode.OK, calderResponse.status)

            // Each POST proxy carries its own Idempotency-Key and a JSON body, and both POSTs are
            // expected to go out through postJson and be recorded.
            val authorizeResponse = client.post("/api/hq/staff/tenants/tnt-colter-limited/revolut-business/connection/authorize") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
                header("Idempotency-Key", "idem-revolut-authorize-1")
                header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                setBody("""{"authorizationCode":"oa_prod_live_code","clientId":"rev-client-1","state":"revstate.1"}""")
            }
            assertEquals(HttpStatusCode.OK, authorizeResponse.status)

            val syncResponse = client.post("/api/hq/staff/tenants/tnt-colter-limited/revolut-business/sync") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
                header("Idempotency-Key", "idem-revolut-sync-1")
                header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                setBody("{}")
            }
            assertEquals(HttpStatusCode.OK, syncResponse.status)

            // A path under the same tenant prefix that is not allowlisted yields 404 and adds
            // nothing to the recorded URLs.
            val rejectedResponse = client.get("/api/hq/staff/tenants/tnt-colter-limited/revolut-business/unknown") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            assertEquals(HttpStatusCode.NotFound, rejectedResponse.status)

            // Five forwarded calls appear in request order out of seven requests sent; the
            // bad-request health call and the unknown path are absent. The health entry shows the
            // rewrite: /api/hq/staff/operations/health becomes /founder-hq/operations/health on
            // the control-plane base URL.
            assertEquals(
                listOf(
                    "https://control-plane.example.test/tenants/tnt-colter-limited/financial-control-centre",
                    "https://control-plane.example.test/founder-hq/operations/health",
                    "https://control-plane.example.test/tenants/tnt-colter-limited/calder/financial-summary",
                    "https://control-plane.example.test/tenants/tnt-colter-limited/revolut-business/connection/authorize",
                    "https://control-plane.example.test/tenants/tnt-colter-limited/revolut-business/sync",
                ),
                recordedUrls,
            )
            // The database is closed before its file is deleted, and the file is deleted before
            // the directory, because Files.deleteIfExists throws on a non-empty directory.
            database.close()
            Files.deleteIfExists(dbPath)
            Files.deleteIfExists(tempDir)
        }

    /**
     * The PUT scenario lives in staffCommercialAdminPutRouteTest, which is called from inside this
     * testApplication block.
     */
    @Test
    fun staff_commercial_admin_put_is_forwarded_only_for_allowlisted_resources() = testApplication {
        staffCommercialAdminPutRouteTest()
    }
}
