/*
 * Exercises the staff commercial-admin PUT proxy inside a Ktor test application. A stub
 * control-plane executor answers the browser-establishment call and records every other request it
 * receives as "METHOD:path". A fixed OWNER principal is placed in the routing attributes, and then
 * protectRoutes and staffControlPlaneRoutes are registered with a coordinator built on that stub
 * and a temp-file database. A PUT to an allowed bundle path must return 200 and be forwarded,
 * while a PUT to an unlisted resource must return 404 with code STAFF_ROUTE_NOT_ALLOWED.
 */
package app.host.account

import app.host.account.AccountAuthCoordinatorTest.GroupedCredentialStore
import app.host.account.AccountAuthCoordinatorTest.RecordingHttpExecutor
import app.host.persistence.Database
import app.host.module.auth.HttpResponseResult
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.util.AttributeKey
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun ApplicationTestBuilder.staffCommercialAdminPutRouteTest() {
    // Each run gets its own temporary directory and SQLite-style file, so the anchor repository
    // starts empty; the finally block removes both.
    val tempDir = Files.createTempDirectory("staff-commercial-admin-put-test")
    val database = Database.open(tempDir.resolve("test.db").toString())
    try {
        // CopyOnWriteArrayList lets the stub append from request handling while the test body
        // reads it without extra locking.
        val forwardedCalls = CopyOnWriteArrayList<String>()
        // Stub control plane: answers the browser establishment call and records every other forwarded call.
        val cpExecutor = RecordingHttpExecutor { request ->
            val path = request.endpoint.url.removePrefix("https://control-plane.example.test")
            // The establishment call is answered but not recorded, so forwardedCalls holds only
            // proxied staff requests.
            if (path == "/auth/staff/establish-browser") {
                HttpResponseResult(
                    statusCode = 200,
                    body =
                        """{"accountId":"account-staff-1","displayName":"Founder","personalWorkspaceId":"","tokenExpiresAtMillis":9999999,"deviceId":"device-staff-1","sessionFamilyId":"family-staff-1"}""",
                    contentType = ContentType.Application.Json.toString(),
                )
            } else {
                forwardedCalls.add("${request.method}:$path")
                HttpResponseResult(
                    statusCode = 200,
                    body = """{"status":"OK","method":"${request.method}","path":"$path"}""",
                    contentType = ContentType.Application.Json.toString(),
                )
            }
        }
        val now = Clock.System.now()
        // An owner with MFA verified, step-up at now and one hour until session expiry.
        val staffPrincipal = AuthenticatedHuman(
            userId = "usr-founder-1",
            displayName = "Founder",
            identityProvider = "https://login.microsoftonline.com/test/v2.0",
            tenantMemberships = listOf("example-hq"),
            roleMemberships = listOf(HumanRole.OWNER),
            sessionExpiresAt = now + 1.hours,
            mfaVerified = true,
            stepUpAuthAt = now,
        )

        application {
            install(ContentNegotiation) {
                json(Json { encodeDefaults = true; ignoreUnknownKeys = true })
            }
            routing {
                // The principal is stored before protectRoutes and the staff routes are registered
                // in this routing block.
                attributes.put(AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"), SecurityPrincipal(staffPrincipal))
                protectRoutes(null)
                staffControlPlaneRoutes(
                    coordinator = AccountAuthCoordinator(
                        config = EntraHostConfig("https://tenant.ciamlogin.com/tenant", "desktop-client", "https://control-plane.example.test"),
                        credentialStore = GroupedCredentialStore(),
                        httpExecutor = cpExecutor,
                        hostedAssessmentPortalSessionAnchors = HostedAssessmentPortalSessionAnchorRepository(database),
                        clock = { 1_000L },
                        strictMode = false,
                    ),
                )
            }
        }

        // The incoming path /api/hq/staff/commercial-admin/bundles/founder-core is expected to
        // reach the control plane as PUT:/commercial-admin/bundles/founder-core.
        val bundlePutRes = client.put("/api/hq/staff/commercial-admin/bundles/founder-core") {
            header(HttpHeaders.Authorization, "Bearer staff-token")
            contentType(ContentType.Application.Json)
            setBody("""{"bundleKey":"founder-core","displayName":"Founder Core","active":true}""")
        }
        assertEquals(HttpStatusCode.OK, bundlePutRes.status)
        assertTrue("PUT:/commercial-admin/bundles/founder-core" in forwardedCalls)

        // "unknown-resource" is not an approved admin resource, so the request must be refused
        // with a 404 and a machine-readable code instead of being proxied.
        val unapprovedAdminPutRes = client.put("/api/hq/staff/commercial-admin/unknown-resource/founder-core") {
            header(HttpHeaders.Authorization, "Bearer staff-token")
            contentType(ContentType.Application.Json)
            setBody("""{"active":true}""")
        }
        assertEquals(HttpStatusCode.NotFound, unapprovedAdminPutRes.status)
        assertEquals("STAFF_ROUTE_NOT_ALLOWED", Json.parseToJsonElement(unapprovedAdminPutRes.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull)
    } finally {
        // The database is closed before its directory is deleted, so the file is no longer held
        // open.
        database.close()
        tempDir.toFile().deleteRecursively()
    }
}
