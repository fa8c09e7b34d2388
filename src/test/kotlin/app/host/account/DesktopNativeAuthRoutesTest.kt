/*
 * Tests the desktop native sign-in routes and the AccountAuthCoordinator behind them, checking
 * that an inline sign-in stores and verifies an account only once every provider step is accepted.
 * Each coordinator is built so that opening a browser, opening a callback socket or making a
 * direct provider call throws. Provider steps therefore reach the coordinator only through the
 * routes' upstream client or through direct receiveNativeAuthResponse calls. Route tests run a
 * Ktor test application whose MockEngine upstream answers by request order. EnvelopeStore keeps
 * the single session envelope and logs every provider id it is asked for, so tests can inspect
 * exactly what was persisted.
 */
package app.host.account

import app.host.module.auth.SyntheticHttpExecutor
import app.host.protectRoutes
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.host.security.SecureCredentialStoreException
import app.host.security.isDesktopNativeAuthPath
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

class DesktopNativeAuthRoutesTest {
    /**
     * Fixed identifiers. Tests build the upstream paths they expect from config.tenantId, and
     * every local request sends config.clientId.
     */
    internal val config = EntraHostConfig(
        authority = "https://11111111-1111-1111-1111-111111111111.ciamlogin.com/11111111-1111-1111-1111-111111111111",
        clientId = "22222222-2222-2222-2222-222222222222",
        controlPlaneScope = "api://33333333-3333-3333-3333-333333333333/control.access",
    )

    /**
     * Token reply passed straight to receiveNativeAuthResponse in coordinator-level tests. Its
     * refresh_token is what a successful completion would persist.
     */
    internal val providerTokens = Json.parseToJsonElement(
        """{"id_token":"synthetic-id","access_token":"synthetic-access","refresh_token":"synthetic-refresh"}""",
    ).jsonObject

    @Test
    fun native_SDK_transport_establishes_and_durably_verifies_the_one_account_record_before_success() = testApplication {
        val store = EnvelopeStore()
        // Counts establishControlPlane calls. The test requires exactly one, after the third step
        // and not before.
        var established = 0
        val coordinator = coordinator(store) {
            established++
            account()
        }
        // Each request is appended before the when runs, so upstreamRequests.size is the 1-based
        // position of the current call: 1 is initiate, 2 is challenge and 3 is token.
        val upstreamRequests = mutableListOf<HttpRequestData>()
        val upstream = HttpClient(MockEngine { request ->
            upstreamRequests += request
            when (upstreamRequests.size) {
                1 -> {
                    assertEquals("/${config.tenantId}/oauth2/v2.0/initiate", request.url.encodedPath)
                    // The local request carried client_id and username, but the upstream body must
                    // be exactly the username field, so the route forwards only that part.
                    assertEquals("username=customer%40example.test", request.body.toByteArray().decodeToString())
                    respond(
                        """{"continuation_token":"provider-initiate"}""",
                        HttpStatusCode.OK,
                        headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
                    )
                }
                2 -> {
                    assertEquals("/${config.tenantId}/oauth2/v2.0/challenge", request.url.encodedPath)
                    // The continuation token sent upstream is the one returned by step 1, which is
                    // the only continuation the attempt has been issued at this point.
                    assertEquals("continuation_token=provider-initiate", request.body.toByteArray().decodeToString())
                    respond(
                        """{"continuation_token":"provider-challenge"}""",
                        HttpStatusCode.OK,
                        headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
                    )
                }
                3 -> {
                    assertEquals("/${config.tenantId}/oauth2/v2.0/token", request.url.encodedPath)
                    // The local token request also carried client_id, grant_type and
                    // continuation_token. The assertion requires the upstream body to be exactly
                    // the password field.
                    assertEquals("password=synthetic-password", request.body.toByteArray().decodeToString())
                    respond(
                        """{"access_token":"synthetic-access","refresh_token":"synthetic-refresh","token_type":"Bearer"}""",
                        HttpStatusCode.OK,
                        headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
                    )
                }
                else -> error("Unexpected sign-in continuation")
            }
        })

        application {
            install(ContentNegotiation) { json() }
            routing {
                desktopNativeAuthRoutes(coordinator, upstream)
                // protectRoutes is given a bootstrap token, yet nativePost never sends one. The OK
                // statuses below therefore depend on the native paths being exempt from bootstrap
                // authentication.
                protectRoutes(null, bootstrapToken = "native-test", strictOrigin = false)
            }
        }

        // The start call returns the attemptId, which becomes a path segment in every later step
        // URL.
        val started = client.nativePost("/api/account/auth/native/start", "")
        assertEquals(HttpStatusCode.OK, started.status)
        val id = Json.parseToJsonElement(started.bodyAsText()).jsonObject["attemptId"]!!.jsonPrimitive.content
        val base = "/api/account/auth/native/$id/oauth2/v2.0"

        val initiate = client.nativePost("$base/initiate", "client_id=${config.clientId}&username=customer%40example.test")
        assertEquals(HttpStatusCode.OK, initiate.status)
        val challenge = client.nativePost("$base/challenge", "client_id=${config.clientId}&continuation_token=provider-initiate")
        assertEquals(HttpStatusCode.OK, challenge.status)
        val token = client.nativePost("$base/token", "client_id=${config.clientId}&grant_type=password&continuation_token=provider-challenge&password=synthetic-password")
        assertEquals(HttpStatusCode.OK, token.status)

        assertEquals(1, established)
        assertEquals(3, upstreamRequests.size)
        // SignedIn is reported only after establishment and the envelope write have both happened.
        assertIs<AccountAuthStatus.SignedIn>(coordinator.handoffStatus())
        val envelope = Json.parseToJsonElement(assertNotNull(store.payload)).jsonObject
        assertEquals("1", envelope["version"]!!.jsonPrimitive.content)
        // The provider's refresh token ends up under colter-account-refresh inside a version "1"
        // envelope, not as a separate store entry.
        assertEquals("synthetic-refresh", envelope["credentials"]!!.jsonObject["colter-account-refresh"]!!.jsonPrimitive.content)
        // Every store access, reads included, used only the session provider id. The whole account
        // record therefore lives in that one envelope.
        assertEquals(setOf("colter-account-session"), store.keys.toSet())
        // The token step's response must not be cacheable, because it completes a credential
        // exchange.
        assertEquals("no-store", token.headers[HttpHeaders.CacheControl])
        upstream.close()
    }

    @Test
    fun foreign_origins_and_unissued_continuations_never_reach_the_provider() = testApplication {
        val coordinator = coordinator()
        // pending leaves the attempt holding the issued continuation "provider-flow". Anything
        // else counts as unissued.
        val id = pending(coordinator)
        // IntRef gives the mock engine lambda a mutable counter to increment.
        val requests = Ref.IntRef()
        val upstream = HttpClient(MockEngine {
            requests.element++
            respond(
                """{"unexpected":true}""",
                HttpStatusCode.OK,
                headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
            )
        })
        application {
            install(ContentNegotiation) { json() }
            routing { desktopNativeAuthRoutes(coordinator, upstream) }
        }
        val endpoint = "/api/account/auth/native/$id/oauth2/v2.0"

        // The Origin differs from the Host, so the request is refused with 403 before the body is
        // looked at.
        val cross = client.post("$endpoint/initiate") {
            header(HttpHeaders.Host, "localhost")
            header(HttpHeaders.Origin, "https://other.test")
            contentType(ContentType.Application.FormUrlEncoded)
            setBody("client_id=${config.clientId}")
        }
        assertEquals(HttpStatusCode.Forbidden, cross.status)

        // The first body presents a continuation that was never issued. The second pairs the
        // issued continuation with a refresh_token grant. Both must be rejected with 409.
        listOf(
            "grant_type=password&continuation_token=foreign",
            "grant_type=refresh_token&refresh_token=foreign&continuation_token=provider-flow",
        ).forEach { body ->
            val response = client.nativePost("$endpoint/token", "client_id=${config.clientId}&$body")
            assertEquals(HttpStatusCode.Conflict, response.status)
        }
        // None of the three rejected requests made an upstream call.
        assertEquals(0, requests.element)
        upstream.close()
    }

    @Test
    fun only_fixed_native_endpoints_with_full_attempt_ids_bypass_local_bootstrap_authentication() {
        // The attempt id here is 64 characters. The negative cases below show that a shorter id
        // does not match.
        val valid = "/api/account/auth/native/" + "a".repeat(64) + "/oauth2/v2.0/token"
        assertTrue(isDesktopNativeAuthPath("/api/account/auth/native/start"))
        assertTrue(isDesktopNativeAuthPath(valid))
        // Rejected cases: a short id, an extra trailing segment, a dot-dot traversal, a suffix
        // after start, and an unrelated account path.
        listOf(
            "/api/account/auth/native/other/oauth2/v2.0/token",
            "/api/account/auth/native/" + "a".repeat(64) + "/oauth2/v2.0/token/extra",
            "/api/account/auth/native/" + "a".repeat(64) + "/../../account",
            "/api/account/auth/native/start/extra",
            "/api/account/profile",
        ).forEach { path -> assertFalse(isDesktopNativeAuthPath(path), path) }
    }

    @Test
    fun cancelled_expired_and_replayed_native_completions_cannot_establish_or_replace_an_account() = runTest {
        // Mutable clock read through the coordinator's clock lambda, so the test can move time
        // without waiting.
        var now = 1_000L
        var established = 0
        val coordinator = coordinator(clock = { now }) {
            established++
            account()
        }

        val cancelled = pending(coordinator)
        assertIs<AccountAuthCancelResult.Cancelled>(coordinator.cancelAuthentication(cancelled))
        // After cancellation, a token response still yields a non-null result, meaning it was not
        // accepted as a completion.
        assertNotNull(coordinator.receiveNativeAuthResponse(cancelled, "/oauth2/v2.0/token", "provider-flow", providerTokens, 200))

        val expired = pending(coordinator)
        // Moves the clock from 1,000 to 301,001. At that time the attempt no longer accepts its
        // token step, and a late response is refused.
        now += 300_001L
        assertFalse(coordinator.acceptsNativeAuthStep(expired, "/oauth2/v2.0/token", "provider-flow"))
        assertNotNull(coordinator.receiveNativeAuthResponse(expired, "/oauth2/v2.0/token", "provider-flow", providerTokens, 200))
        // Neither the cancelled nor the expired attempt reached establishment.
        assertEquals(0, established)

        val active = pending(coordinator)
        // A null result means the completion was accepted. The identical second call is a replay,
        // gets a non-null result, and leaves established at 1.
        assertNull(coordinator.receiveNativeAuthResponse(active, "/oauth2/v2.0/token", "provider-flow", providerTokens, 200))
        assertNotNull(coordinator.receiveNativeAuthResponse(active, "/oauth2/v2.0/token", "provider-flow", providerTokens, 200))
        assertEquals(1, established)
    }

    @Test
    fun cancellation_while_trusted_token_request_is_in_flight_prevents_late_persistence() = testApplication {
        val store = EnvelopeStore()
        var established = 0
        val coordinator = coordinator(store) {
            established++
            account()
        }
        val id = pending(coordinator)
        // requestEntered signals that the token request has reached the upstream. releaseResponse
        // holds the reply back until cancellation has happened.
        val requestEntered = CompletableDeferred<Unit>()
        val releaseResponse = CompletableDeferred<Unit>()
        val upstream = HttpClient(MockEngine { request ->
            assertEquals("/${config.tenantId}/oauth2/v2.0/token", request.url.encodedPath)
            requestEntered.complete(Unit)
            releaseResponse.await()
            respond(
                """{"access_token":"synthetic-access","refresh_token":"synthetic-refresh","token_type":"Bearer"}""",
                HttpStatusCode.OK,
                headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
            )
        })
        application {
            install(ContentNegotiation) { json() }
            routing { desktopNativeAuthRoutes(coordinator, upstream) }
        }

        coroutineScope {
            val pendingTokenRequest = async {
                client.nativePost("/api/account/auth/native/$id/oauth2/v2.0/token", "client_id=${config.clientId}")
            }
            // Waiting here ensures cancellation lands while the upstream call is in flight, not
            // before the route has started it.
            requestEntered.await()
            assertIs<AccountAuthCancelResult.Cancelled>(coordinator.cancelAuthentication(id))
            releaseResponse.complete(Unit)
            // The late provider reply arrives for a cancelled attempt, and the route answers 410
            // Gone instead of completing.
            assertEquals(HttpStatusCode.Gone, pendingTokenRequest.await().status)
        }
        assertEquals(0, established)
        // Nothing was ever written to the store, so no envelope exists at all.
        assertNull(store.payload)
        upstream.close()
    }

    @Test
    fun failed_durable_storage_or_control_plane_verification_never_reports_native_success() = runTest {
        // Two runs. With false, establishment throws a 503 control-plane error. With true,
        // establishment succeeds but the store refuses any envelope that has credentials.
        listOf(false, true).forEach { storageShouldReject ->
            val store = EnvelopeStore().apply { failSessionWrite = storageShouldReject }
            val coordinator = coordinator(store) {
                if (!storageShouldReject) throw ControlPlaneHttpStatusException(503, "Synthetic rejection")
                account()
            }
            val id = pending(coordinator)

            assertNotNull(coordinator.receiveNativeAuthResponse(id, "/oauth2/v2.0/token", "provider-flow", providerTokens, 200))
            assertFalse(coordinator.handoffStatus() is AccountAuthStatus.SignedIn)
            // An envelope must exist, but with no credentials. In the storage-reject run the store
            // only accepts writes with empty credentials, so any stored payload has to be of that
            // kind.
            assertTrue((Json.parseToJsonElement(assertNotNull(store.payload)).jsonObject["credentials"]?.jsonObject ?: emptyMap()).isEmpty())
        }
    }

    /**
     * Starts a NativeInlineV1 attempt and feeds it an accepted initiate reply. The attempt is then
     * waiting with the continuation "provider-flow", which later steps must present.
     */
    private suspend fun pending(coordinator: AccountAuthCoordinator): String {
        val started = assertIs<AccountAuthStartResult.Started>(
            coordinator.startIfRequired(presentation = AccountAuthPresentation.NativeInlineV1),
        )
        assertEquals(AccountAuthPresentation.NativeInlineV1, coordinator.activeAuthPresentation(started.attemptId))
        assertNull(
            coordinator.receiveNativeAuthResponse(
                started.attemptId,
                "/oauth2/v2.0/initiate",
                continuationToken = null,
                providerTokens = Json.parseToJsonElement("""{"continuation_token":"provider-flow"}""").jsonObject,
                status = 200,
            ),
        )
        return started.attemptId
    }

    /**
     * Defaults give an empty store and a clock fixed at 1,000. The throwing lambdas make any
     * browser, callback socket or direct provider call fail the test. startBackgroundWork is
     * false, so the coordinator does nothing the test did not call for.
     */
    private fun coordinator(
        store: EnvelopeStore = EnvelopeStore(),
        clock: () -> Long = { 1_000L },
        establish: suspend (ControlPlaneEstablishRequest) -> EstablishedAccount = {
            account()
        },
    ): AccountAuthCoordinator = AccountAuthCoordinator(
        config = config,
        credentialStore = store,
        httpExecutor = SyntheticHttpExecutor { _, _ -> error("No direct provider calls are expected") },
        establishControlPlane = establish,
        openBrowser = { error("Inline sign-in must not open a browser") },
        openCallbackListener = { error("Inline sign-in must not open a callback socket") },
        clock = clock,
        hostName = { "test-host" },
        hostVersion = { "test-version" },
        startBackgroundWork = false,
    )

    internal fun account(): EstablishedAccount = EstablishedAccount(
        "account-1",
        "Test account",
        "personal-1",
        9_999_999L,
        "device-1",
        "family-1",
    )

    /**
     * Internal wrapper that exposes the private nativePost extension with the client as an
     * explicit argument.
     */
    internal suspend fun nativePost(client: HttpClient, path: String, body: String): HttpResponse = client.nativePost(path, body)

    /**
     * Host and Origin are both localhost, making the request same-origin, and the body is
     * form-encoded as the native endpoints expect.
     */
    private suspend fun HttpClient.nativePost(path: String, body: String): HttpResponse = post(path) {
        header(HttpHeaders.Host, "localhost")
        header(HttpHeaders.Origin, "http://localhost")
        contentType(ContentType.Application.FormUrlEncoded)
        setBody(body)
    }

    /**
     * Session reads and writes go through the payload field. check makes any other provider id
     * throw. All other operations are delegated to an in-memory store.
     */
    private class EnvelopeStore : SecureCredentialStore {
        private val delegate = InMemoryCredentialStore()
        /**
         * Reports atomic account-session support, so the coordinator can keep the whole account
         * record in the single colter-account-session entry.
         */
        override val supportsAtomicAccountSession = true
        var payload: String? = null
        var failSessionWrite = false
        val keys = mutableListOf<String>()

        override fun retrieveByProviderId(providerId: String): String? {
            keys += providerId
            check(providerId == "colter-account-session")
            return payload
        }

        override fun store(providerId: String, secret: String): String {
            keys += providerId
            check(providerId == "colter-account-session")
            // Only envelopes with non-empty credentials are refused. Writes that clear or omit
            // credentials still succeed, which the failure test relies on.
            if (failSessionWrite && Json.parseToJsonElement(secret).jsonObject["credentials"]?.jsonObject?.isNotEmpty() == true) {
                throw SecureCredentialStoreException("Synthetic write denial")
            }
            payload = secret
            // The returned reference is the same for every write.
            return "synthetic-reference"
        }

        override fun storeGroup(credentials: Map<String, String>) = delegate.storeGroup(credentials)
        override fun retrieve(credentialRef: String): String? = delegate.retrieve(credentialRef)
        override fun remove(credentialRef: String) = delegate.remove(credentialRef)
        override fun removeByProviderId(providerId: String) = delegate.removeByProviderId(providerId)
        override fun retrieveRequiredGroup(providerIds: List<String>): Map<String, String> = delegate.retrieveRequiredGroup(providerIds)
        override fun removeGroup(providerIds: List<String>) = delegate.removeGroup(providerIds)
        override fun canResolveStorageNamespace(namespace: String): Boolean = delegate.canResolveStorageNamespace(namespace)
        override val supportsCredentialGroups: Boolean get() = delegate.supportsCredentialGroups
        override val isAvailable: Boolean get() = delegate.isAvailable
        override val storageNamespace: String get() = delegate.storageNamespace
    }
}
