/*
 * Runs the desktop journey on a supplied test application. Nine session entries are written into a
 * fresh credential store and an account coordinator is built over that store. The protection and
 * account routes are then mounted, and two client calls are checked for status and caching. The
 * store is filled before the coordinator is created, and the application is configured before any
 * request is sent.
 */
package app.host.account

import app.host.protectRoutes
import app.host.security.InMemoryCredentialStore

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder

import kotlin.test.assertEquals

import kotlinx.serialization.json.Json

/**
 * Desktop surface flow: the routes run against a coordinator hydrated from a
 * pre-populated InMemoryCredentialStore, and both the support feedback and
 * the privacy export responses must be marked no-store.
 */
internal class HostedCustomerPortalJourneyTestDesktopFlow {
    suspend fun run(testApplication: ApplicationTestBuilder) {
        val store = InMemoryCredentialStore()
        store.store("colter-account-access", "desktop-access-token")
        store.store("colter-account-refresh", "desktop-refresh-token")
        store.store("colter-account-id-token", "desktop-id-token")
        store.store("colter-account-id", "acct-desktop-1")
        store.store("colter-account-display-name", "Desktop Customer")
        // This workspace id matches the tenantId sent by both requests below.
        store.store("colter-account-personal-workspace-id", "tnt-acme-1")
        // The expiry value 9999999 sits far above the fixed clock value of 1000 given to the
        // coordinator.
        store.store("colter-account-expiry", "9999999")
        store.store("colter-account-session-family", "family-desktop-1")
        store.store("colter-account-device-id", "device-desktop-1")

        // The executor's base URL equals the control-plane URL in the config, so both calls and
        // config point at the same host.
        val executor = HostedCustomerPortalJourneyTest.SupportAndPrivacyControlPlaneExecutor("https://cp.example.test", false)
        val config = EntraHostConfig(
            "https://tenant.ciamlogin.com/tenant/v2.0",
            "desktop-client",
            "https://cp.example.test",
            "api://cp/access_as_user"
        )
        // A no-op browser opener and a constant clock keep the run headless and its timing
        // repeatable.
        val coordinator = AccountAuthCoordinator(
            config, store, executor,
            openBrowser = { _ -> },
            clock = { 1_000L },
            devRealmEnabled = false
        )

        testApplication.application {
            install(ContentNegotiation) {
                // Default values are written into encoded JSON, and unknown incoming fields are
                // skipped rather than failing decoding.
                json(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                })
            }
            routing {
                protectRoutes(null, null, accountAuthCoordinator = coordinator)
                accountAuthRoutes(coordinator)
            }
        }

        val desktopFeedback = testApplication.client.post("/api/customer/support/feedback") {
            header("Idempotency-Key", "idem-desktop-fbk-1")
            contentType(ContentType.Application.Json)
            setBody(
                """{"tenantId":"tnt-acme-1","category":"GENERAL_FEEDBACK","subject":"Desktop feedback","message":"Works smoothly","surface":"MACOS_APP"}"""
            )
        }
        // Created, not OK, is the expected status for a new feedback entry.
        assertEquals(HttpStatusCode.Created, desktopFeedback.status)
        assertEquals("no-store", desktopFeedback.headers[HttpHeaders.CacheControl])

        // The export is a plain GET with no extra headers, and its tenant comes only from the
        // query string.
        val desktopExport = testApplication.client.get(
            "/api/account/privacy-requests/export?tenantId=tnt-acme-1"
        )
        assertEquals(HttpStatusCode.OK, desktopExport.status)
        assertEquals("no-store", desktopExport.headers[HttpHeaders.CacheControl])
    }
}
