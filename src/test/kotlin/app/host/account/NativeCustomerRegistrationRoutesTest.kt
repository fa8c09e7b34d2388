/*
 * Exercises the Ktor routes that accountAuthRoutes installs for public native customer
 * registration, using testApplication and an AccountAuthCoordinator whose HttpExecutor is a
 * recording fake. Each test posts to the start or confirm action and then checks two things: the
 * status the Host returns and the list of Control Plane URLs the fake received. A rejected request
 * therefore shows up as an empty list. The fake fails the test if Authorization or Cookie headers
 * are passed on, and it throws on form posts or GETs. The desktop test also reads
 * /api/portal/auth/config to see how the coordinator's config and the route flag shape what the
 * portal is told.
 */
package app.host.account

import app.host.protectRoutes
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.host.security.InMemoryCredentialStore

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication

import kotlinx.serialization.json.Json

import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NativeCustomerRegistrationRoutesTest {
    @Test
    fun `public registration forwards only to fixed Control Plane routes without customer credentials`() = testApplication {
        val executor = RecordingExecutor()
        val coordinator = coordinator(executor)
        application {
            install(ContentNegotiation) { json() }
            routing {
                accountAuthRoutes(coordinator, nativeCustomerRegistrationEnabled = true)
                // protectRoutes is installed as well, so the two checks at the end expect 401 for
                // a GET on start and for the account native-complete path.
                protectRoutes(null, null, null, "native-registration-test", true)
            }
        }
        // Both actions carry the caller's Authorization and Cookie headers; the assertion inside
        // RecordingExecutor proves neither is copied into the outgoing request.
        listOf("start", "confirm").forEach { action ->
            val response = client.post("/api/portal/native-registration/$action") {
                header(HttpHeaders.Host, "localhost")
                header(HttpHeaders.Origin, "http://localhost")
                header(HttpHeaders.Authorization, "Bearer must-not-forward")
                header(HttpHeaders.Cookie, "must-not-forward=true")
                contentType(ContentType.Application.Json)
                setBody("""{"test":"bounded"}""")
            }
            assertEquals(HttpStatusCode.Accepted, response.status)
            assertEquals("no-store", response.headers[HttpHeaders.CacheControl])
        }
        assertEquals(
            listOf(
                "https://cp.example.test/auth/native-registration/start",
                "https://cp.example.test/auth/native-registration/confirm",
            ),
            executor.destinations,
        )
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/portal/native-registration/start").status)
        assertEquals(HttpStatusCode.Unauthorized, client.post("/api/account/registration/native-complete").status)
    }

    @Test
    fun `foreign origins queries wrong content and oversized payloads never reach Control Plane`() = testApplication {
        val executor = RecordingExecutor()
        application {
            install(ContentNegotiation) { json() }
            routing { accountAuthRoutes(coordinator(executor), nativeCustomerRegistrationEnabled = true) }
        }
        // There are six rejected requests: no Origin and a foreign Origin expect 403, a query
        // string, text/plain and a JSON array instead of an object expect 400, and a body of
        // 65,537 characters expects 413.
        val invalids = listOf(
            Invalid(null, "/start", ContentType.Application.Json, "{}", HttpStatusCode.Forbidden),
            Invalid("https://other.test", "/start", ContentType.Application.Json, "{}", HttpStatusCode.Forbidden),
            Invalid("http://localhost", "/start?next=/hq", ContentType.Application.Json, "{}", HttpStatusCode.BadRequest),
            Invalid("http://localhost", "/start", ContentType.Text.Plain, "{}", HttpStatusCode.BadRequest),
            Invalid("http://localhost", "/start", ContentType.Application.Json, "[]", HttpStatusCode.BadRequest),
            Invalid("http://localhost", "/start", ContentType.Application.Json, "x".repeat(65_537), HttpStatusCode.PayloadTooLarge),
        )
        invalids.forEach { invalid ->
            val response = client.post("/api/portal/native-registration${invalid.path}") {
                header(HttpHeaders.Host, "localhost")
                // The Origin header is omitted entirely when origin is null, which differs from
                // sending a mismatched value.
                invalid.origin?.let { header(HttpHeaders.Origin, it) }
                contentType(invalid.type)
                setBody(invalid.body)
            }
            assertEquals(invalid.status, response.status)
        }
        // None of the rejected requests may reach the executor, so the checks must run before any
        // forwarding.
        assertEquals(emptyList(), executor.destinations)
    }

    @Test
    fun `disabled start leaves link confirmation available for interrupted registrations`() = testApplication {
        val executor = RecordingExecutor()
        application {
            install(ContentNegotiation) { json() }
            // The enabled flag is left at its default here; the test expects start to answer 404
            // while confirm still answers 202 and is forwarded.
            routing { accountAuthRoutes(coordinator(executor)) }
        }

        listOf("start" to HttpStatusCode.NotFound, "confirm" to HttpStatusCode.Accepted).forEach { (action, status) ->
            val response = client.post("/api/portal/native-registration/$action") {
                header(HttpHeaders.Host, "localhost")
                header(HttpHeaders.Origin, "http://localhost")
                contentType(ContentType.Application.Json)
                setBody("{}")
            }
            assertEquals(status, response.status)
        }
        assertEquals(listOf("https://cp.example.test/auth/native-registration/confirm"), executor.destinations)
    }

    @Test
    fun `desktop native config bridges auth config and registration start only in non hosted mode when opted in`() {
        val tenantId = "11111111-1111-1111-1111-111111111111"
        val clientId = "22222222-2222-2222-2222-222222222222"
        val scope = "api://33333333-3333-3333-3333-333333333333/control.access"
        val authority = "https://$tenantId.ciamlogin.com/$tenantId"
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

        // This local builder lets each scenario pick the registration flag, which is the fifth
        // EntraHostConfig argument. rawAuthority lets the first scenario pass a differently
        // formatted authority than the one it later compares against.
        fun desktopCoordinator(
            authority: String,
            clientId: String,
            scope: String,
            executor: HttpExecutor,
            nativeRegistrationEnabled: Boolean,
            rawAuthority: String = authority,
        ): AccountAuthCoordinator =
            AccountAuthCoordinator(
                config = EntraHostConfig(rawAuthority, clientId, "https://cp.example.test", scope, nativeRegistrationEnabled),
                credentialStore = InMemoryCredentialStore(),
                httpExecutor = executor,
                openBrowser = { error("Public registration cannot start hosted sign-in") },
                hostedMode = false,
            )

        testApplication {
            // clientId and scope are padded with spaces and the authority gets a trailing slash;
            // the config endpoint is expected to return all three trimmed, for example
            // "$authority/" comes back as authority.
            val coordinator = desktopCoordinator(authority, " $clientId ", " $scope ", RecordingExecutor(), false, "$authority/")
            application {
                install(ContentNegotiation) { json(json) }
                routing { accountAuthRoutes(coordinator, false) }
            }
            client.get("/api/portal/auth/config").let { response ->
                val config = json.decodeFromString(PortalAuthConfigResponse.serializer(), response.bodyAsText())
                assertEquals(authority, config.authority)
                assertEquals(clientId, config.clientId)
                assertEquals(scope, config.customerApiScope)
                // With the config flag false, registration is reported unavailable even though
                // setup is reported configured.
                assertEquals(false, config.nativeCustomerRegistrationAvailable)
                assertTrue(config.registrationSetupConfigured)
                assertEquals("no-store", response.headers[HttpHeaders.CacheControl])
                // The raw body is also checked not to contain this literal string.
                assertFalse(response.bodyAsText().contains("googlePassKeyCta=true"))
            }
            // Start answers 404 under these settings even though the origin, content type and body
            // are valid.
            assertEquals(HttpStatusCode.NotFound, client.registrationPost("start").status)
        }

        // With the config flag true and false passed to accountAuthRoutes, start is accepted and
        // forwarded exactly once.
        testApplication {
            val executor = RecordingExecutor()
            application {
                install(ContentNegotiation) { json(json) }
                routing { accountAuthRoutes(desktopCoordinator(authority, clientId, scope, executor, true), false) }
            }
            val response = client.registrationPost("start")
            assertEquals(HttpStatusCode.Accepted, response.status)
            assertEquals(listOf("https://cp.example.test/auth/native-registration/start"), executor.destinations)
            // The Host's reply must not contain the word "operation".
            assertFalse(response.bodyAsText().contains("operation"))
        }

        // With true passed to accountAuthRoutes, config reports no scope and no registration
        // setup, and start answers 404 even though the config flag is true.
        testApplication {
            application {
                install(ContentNegotiation) { json(json) }
                routing { accountAuthRoutes(desktopCoordinator(authority, clientId, scope, RecordingExecutor(), true), true) }
            }
            client.get("/api/portal/auth/config").let { response ->
                val config = json.decodeFromString(PortalAuthConfigResponse.serializer(), response.bodyAsText())
                assertNull(config.customerApiScope)
                assertFalse(config.nativeCustomerRegistrationAvailable)
                assertFalse(config.registrationSetupConfigured)
            }
            assertEquals(HttpStatusCode.NotFound, client.registrationPost("start").status)
        }
    }

    /**
     * Sends the same-origin, JSON-object request that the validation tests treat as acceptable, so
     * only the configuration decides the outcome.
     */
    private suspend fun HttpClient.registrationPost(action: String): HttpResponse =
        post("/api/portal/native-registration/$action") {
            header(HttpHeaders.Host, "localhost")
            header(HttpHeaders.Origin, "http://localhost")
            contentType(ContentType.Application.Json)
            setBody("{}")
        }

    /**
     * EntraHostConfig gets four arguments here, so its registration flag keeps its default.
     * openBrowser throws so that any attempt at hosted sign-in fails the test.
     */
    private fun coordinator(executor: HttpExecutor): AccountAuthCoordinator =
        AccountAuthCoordinator(
            config = EntraHostConfig(
                "https://tenant.ciamlogin.com/tenant",
                "desktop-client",
                "https://cp.example.test",
                "api://control/access",
            ),
            credentialStore = InMemoryCredentialStore(),
            httpExecutor = executor,
            openBrowser = { error("Public registration cannot start hosted sign-in") },
            hostedMode = false,
        )

    /**
     * Holds one rejected request and its expected status; a null origin means no Origin header is
     * sent.
     */
    private data class Invalid(
        val origin: String?,
        val path: String,
        val type: ContentType,
        val body: String,
        val status: HttpStatusCode,
    )

    /**
     * Fake executor that records where JSON posts go and rejects every other kind of call.
     */
    private class RecordingExecutor : HttpExecutor {
        // Holds endpoint URLs in call order and duplicates are kept, so the list also proves each
        // action was forwarded exactly once.
        val destinations = mutableListOf<String>()
        override suspend fun postJson(
            endpoint: TrustedEndpoint,
            jsonBody: String,
            extraHeaders: Map<String, String>,
        ): HttpResponseResult {
            // Header names are compared case-insensitively, so a lower-case "cookie" key would
            // also fail the test.
            assertFalse(extraHeaders.keys.any { it.equals("Authorization", true) || it.equals("Cookie", true) })
            destinations += endpoint.url
            // Every forwarded post gets 202 with a fixed body; the route tests expect that 202
            // back as the Host's status.
            return HttpResponseResult(202, """{"requestId":"controlled-request"}""")
        }

        // Registration must never post forms or make GETs through the executor, so both methods
        // throw and fail the test if called.
        override suspend fun postForm(
            endpoint: TrustedEndpoint,
            formBody: Map<String, String>,
            extraHeaders: Map<String, String>,
        ): HttpResponseResult = error("Registration cannot start provider authentication from Host")

        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>): HttpResponseResult =
            error("Registration cannot make an unrelated GET")
    }
}
