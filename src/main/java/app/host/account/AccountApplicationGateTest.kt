/*
 * Tests the gate that stands in front of the Host's HTTP and realtime routes. Only exact bootstrap
 * paths may pass without a signed-in account; every other API path, including percent-encoded
 * variants, is refused. Unavailable secure storage must produce its own error, and sign-out must
 * revoke access in a way that survives a restart. Each test builds an AccountAuthCoordinator
 * through accountCoordinator, which answers outbound HTTP with canned responses and forbids
 * interactive sign-in, so the outcome depends only on the credential store passed in.
 * authenticatedStore seeds a complete session, and reusing one store across two application
 * instances stands for a Host restart.
 */
package app.host.account

import app.host.conversation.RealtimeBroadcaster
import app.host.module.auth.SyntheticHttpExecutor
import app.host.realtimeRoutes
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.host.security.SecureCredentialStoreAvailability
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AccountApplicationGateTest {
    /**
     * Matching is exact rather than by prefix: the bare parent path, a longer path under confirm,
     * and the same suffix under /api/account are all refused.
     */
    @Test fun only_exact_public_email_verification_paths_bypass_the_application_account_gate() {
        assertTrue(isAccountBootstrapPath("/api/portal/email-verification/confirm"))
        assertTrue(isAccountBootstrapPath("/api/portal/email-verification/resend"))
        // The path is passed as the assertion message so a failure names the offending path.
        listOf(
            "/api/portal/email-verification", "/api/portal/email-verification/confirm/extra",
            "/api/account/email-verification", "/api/account/registration", "/api/tenants",
        ).forEach { path -> assertEquals(false, isAccountBootstrapPath(path), path) }
    }

    @Test fun only_the_exact_native_start_and_confirmation_paths_bypass_account_bootstrap() {
        assertTrue(isAccountBootstrapPath("/api/portal/native-registration/start"))
        assertTrue(isAccountBootstrapPath("/api/portal/native-registration/confirm"))
        // A query string appended to an allowed path is refused, so callers must test the path
        // without its query.
        listOf(
            "/api/portal/native-registration",
            "/api/portal/native-registration/start/extra",
            "/api/portal/native-registration/confirm?token=secret",
            "/api/portal/native-registration/resend",
            "/api/account/registration/native-complete",
            "/api/portal/native-registration/complete",
        ).forEach { path -> assertEquals(false, isAccountBootstrapPath(path), path) }
        // A staff customer route must not be classified as a native registration path.
        assertEquals(false, isNativeCustomerRegistrationPath("/api/hq/staff/customers"))
    }

    @Test fun ordinary_and_percent_encoded_API_paths_require_an_account_while_bootstrap_stays_available() = testApplication {
        // The store is empty, so no account is signed in when requests arrive.
        val coordinator = accountCoordinator(InMemoryCredentialStore())
        application {
            install(ContentNegotiation) { json() }
            routing {
                // The gate is installed before the routes in the same routing block. Per the
                // checks below, ui-preferences and account auth status remain reachable without an
                // account.
                requireApplicationAccount(coordinator)
                get("/api/conversations") { call.respond(HttpStatusCode.OK) }
                get("/api/ui-preferences") { call.respond(HttpStatusCode.OK) }
                get("/api/account/auth/status") { call.respond(HttpStatusCode.OK) }
            }
        }
        // %61 and %63 are percent-encodings of 'a' and 'c', so all three paths decode to the same
        // route. Each must still get 401, meaning the gate judges the decoded path.
        listOf("/api/conversations", "/%61pi/conversations", "/api/%63onversations").forEach { path ->
            val response = client.get(path)
            assertEquals(HttpStatusCode.Unauthorized, response.status, path)
            // The body is an ErrorResponse JSON object, and its code field distinguishes the
            // missing-account case from other refusals.
            assertEquals("ACCOUNT_REQUIRED", Json.decodeFromString(ErrorResponse.serializer(), response.bodyAsText()).code)
        }
        assertEquals(HttpStatusCode.OK, client.get("/api/ui-preferences").status)
        assertEquals(HttpStatusCode.OK, client.get("/api/account/auth/status").status)
    }

    @Test fun secure_storage_unavailable_is_an_explicit_availability_failure_instead_of_guest_access() = testApplication {
        // This store holds nothing and reports itself Unavailable. The expected 503 with
        // SECURE_STORAGE_UNAVAILABLE, rather than 401, shows that the gate checks availability
        // before treating missing credentials as no account.
        val store = object : SecureCredentialStore {
            override fun read(name: String): String? = null
            override fun store(name: String, value: String) = Unit
            override fun delete(name: String) = Unit
            override fun availability(): SecureCredentialStoreAvailability =
                SecureCredentialStoreAvailability.Unavailable("synthetic Credential Locker failure")
        }
        val coordinator = accountCoordinator(store)
        application {
            install(ContentNegotiation) { json() }
            routing {
                requireApplicationAccount(coordinator)
                get("/api/conversations") { call.respond(HttpStatusCode.OK) }
            }
        }
        val response = client.get("/api/conversations")
        assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
        assertEquals("SECURE_STORAGE_UNAVAILABLE", Json.decodeFromString(ErrorResponse.serializer(), response.bodyAsText()).code)
    }

    @Test fun realtime_admits_an_authenticated_account_then_disconnects_on_logout_and_denies_reconnection() = testApplication {
        val broadcaster = RealtimeBroadcaster()
        // Every sign-in change publishes an account-auth-status event with sequence 1. The first
        // frame the client reads is expected to mention that event name.
        val coordinator = accountCoordinator(authenticatedStore()) { broadcaster.publish("account-auth-status", sequence = 1) }
        application {
            install(io.ktor.server.websocket.WebSockets.Plugin)
            routing { realtimeRoutes(broadcaster, coordinator) }
        }
        val wsClient = createClient { install(io.ktor.client.plugins.websocket.WebSockets.Plugin) }
        wsClient.webSocket("/api/realtime") {
            assertTrue((incoming.receive() as Frame.Text).readText().contains("account-auth-status"))
            // Signing out while the socket is open must make the server close it with a reason
            // containing "account is not signed in".
            coordinator.signOut("logout-realtime")
            // This polls every 25 ms for up to 2 s. The loop exits only once closeReason has
            // completed, so getCompleted below cannot throw for an incomplete value.
            withTimeout(2_000) { while (!closeReason.isCompleted) { kotlinx.coroutines.delay(25) } }
            assertTrue(closeReason.getCompleted()?.message.orEmpty().contains("account is not signed in"))
        }
        // A fresh connection after sign-out is closed at once with the same reason instead of
        // being admitted.
        wsClient.webSocket("/api/realtime") {
            assertTrue(withTimeout(2_000) { closeReason.await() }?.message.orEmpty().contains("account is not signed in"))
        }
    }

    /**
     * One store instance is reused by two separate test applications and stands in for credential
     * storage that persists across a Host restart.
     */
    @Test fun authenticated_Free_access_is_removed_by_logout_and_is_not_restored_by_Host_restart() {
        val store = authenticatedStore()
        testApplication {
            val coordinator = accountCoordinator(store)
            application {
                install(ContentNegotiation) { json() }
                routing {
                    requireApplicationAccount(coordinator)
                    get("/api/conversations") { call.respond(HttpStatusCode.OK) }
                }
            }
            assertEquals(HttpStatusCode.OK, client.get("/api/conversations").status)
            // Sign-out must clear the credentials from the store itself. The restarted coordinator
            // reads the same store and is still expected to return 401.
            coordinator.signOut("logout-free")
            assertEquals(HttpStatusCode.Unauthorized, client.get("/api/conversations").status)
        }
        testApplication {
            val restarted = accountCoordinator(store)
            application {
                install(ContentNegotiation) { json() }
                routing {
                    requireApplicationAccount(restarted)
                    get("/api/conversations") { call.respond(HttpStatusCode.OK) }
                }
            }
            assertEquals(HttpStatusCode.Unauthorized, client.get("/api/conversations").status)
        }
    }

    /**
     * These nine entries form a complete signed-in session, with account id "account" matching the
     * id returned by the canned entitlement response. The expiry value lies far above the fixed
     * clock value of 1_000 used by accountCoordinator.
     */
    private fun authenticatedStore(): InMemoryCredentialStore = InMemoryCredentialStore().also { store ->
        mapOf(
            "colter-account-access" to "synthetic-access",
            "colter-account-refresh" to "synthetic-refresh",
            "colter-account-id-token" to "synthetic-id",
            "colter-account-id" to "account",
            "colter-account-display-name" to "Account",
            "colter-account-personal-workspace-id" to "personal",
            "colter-account-expiry" to "9999999",
            "colter-account-session-family" to "family",
            "colter-account-device-id" to "device",
        ).forEach { (name, value) -> store.store(name, value) }
    }

    /**
     * Outbound requests are answered by URL path: the free entitlement and identity bootstrap
     * paths return fixed JSON, and any other path gets an empty 204. openBrowser throws, so any
     * attempt at interactive sign-in fails the test. The clock is pinned to 1_000, and changed is
     * invoked as onSignInChanged.
     */
    private fun accountCoordinator(
        store: SecureCredentialStore,
        changed: () -> Unit = {},
    ): AccountAuthCoordinator = AccountAuthCoordinator(
        EntraHostConfig("https://tenant.ciamlogin.com/tenant", "desktop-client", "https://cp.example.test", "api://control/access"),
        store,
        SyntheticHttpExecutor { request ->
            when (request.url.path) {
                // The entitlement names the same account id as the seeded store, with generation 9
                // and no bootstrap request id.
                SubscriptionEntitlementPaths.FREE_ENTITLEMENT -> HttpResponseData(
                    200,
                    mapOf("Content-Type" to "application/json"),
                    """{"accountId":"account","generation":9,"bootstrapRequestId":null}""",
                )
                // The bootstrap reply carries a receipt for account "account" plus context and
                // personal workspace ids, the latter matching the seeded store's "personal".
                AccountIdentityBootstrapPaths.BASE -> HttpResponseData(
                    200,
                    mapOf("Content-Type" to "application/json"),
                    """{"receipt":{"schemaVersion":1,"accountId":"account","nativeUserId":"native","profileGeneration":1,"subscriptionGeneration":1,"contextGeneration":1,"displayName":"Account","notarizedAtUtc":"2026-07-20T19:00:00Z","signature":"synthetic"},"contextId":"context","personalWorkspaceId":"personal"}""",
                )
                else -> HttpResponseData(204, mapOf(), "")
            }
        },
        openBrowser = { throw IllegalStateException("account gate cannot start interactive sign-in") },
        onSignInChanged = changed,
        nowEpochMillis = { 1_000L },
    )
}
