/*
 * Runs a Ktor test application in which every outbound call fails with IOException, both from the
 * portal's upstream client and from the coordinator's executor. It serves the native portal auth
 * routes and the account auth routes together. It then posts a sign-in initiate request and a
 * registration start request from a loopback host. Each response must carry the same
 * internet-required guidance, and the sign-in status must be exactly 503.
 */
package app.host.account

import app.host.module.auth.SyntheticHttpExecutor
import app.host.security.CustomerPortalAuthConfig
import app.host.security.InMemoryCredentialStore
import app.host.security.customerNativeAuthRoutes
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.request.header
import io.ktor.client.request.post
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
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun ApplicationTestBuilder.runOfflineSignInTest(
    test: OfflineCustomerAuthorityLeaseTest
) {
    val tenantUuid = "11111111-2222-3333-4444-555555555555"
    val clientUuid = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee"
    val governedScope = "api://$clientUuid/control.access"

    // Portal config for the test tenant
    val portalConfig = CustomerPortalAuthConfig(
        tenantId = tenantUuid,
        clientId = clientUuid,
        authority = "https://$tenantUuid.ciamlogin.com/$tenantUuid",
        scope = governedScope,
        nativeSignInEnabled = true,
        nativeRegistrationEnabled = true,
    )

    // Create an offline MockEngine client that will deterministically fail with IOException
    val offlineClient = HttpClient(MockEngine) {
        engine {
            // The handler ignores the request and throws, so no upstream call ever gets a
            // response.
            addHandler { _ ->
                throw IOException("Network is unreachable")
            }
        }
    }

    // Create a coordinator that is also offline
    val coordinator = AccountAuthCoordinator(
        config = EntraHostConfig(
            authority = "https://$tenantUuid.ciamlogin.com/$tenantUuid",
            clientId = clientUuid,
            controlPlaneBaseUrl = "https://cp.vendorhq.example",
            controlPlaneScope = governedScope
        ),
        credentialStore = InMemoryCredentialStore(),
        // Use a failing executor for the coordinator too
        httpExecutor = SyntheticHttpExecutor { _, _ ->
            throw IOException("Network is unreachable")
        }
    )

    application {
        // The caller's json configuration is used so that server serialization matches the test's
        // settings.
        install(ContentNegotiation) { json(test.json) }
        routing {
            customerNativeAuthRoutes(
                config = portalConfig,
                upstream = offlineClient,
                nativeAuthSession = DummyNativeAuthSession()
            )
            // isLocalHost = true goes with the loopback Host and Origin headers sent on both
            // requests below.
            accountAuthRoutes(coordinator = coordinator, isLocalHost = true)
        }
    }

    // 1. Initiate sign-in
    val attemptId = "a".repeat(64)
    val signInRes = client.post("/api/account/auth/native/$attemptId/oauth2/v2.0/initiate") {
        header(HttpHeaders.Host, "127.0.0.1:43115")
        header(HttpHeaders.Origin, "http://127.0.0.1:43115")
        contentType(ContentType.Application.FormUrlEncoded)
        setBody("client_id=$clientUuid&challenge_type=password%20redirect&username=mac-user%40example.com")
    }

    // We expect 503 ServiceUnavailable (initial sign-in requires internet) with a prescriptive message
    assertEquals(HttpStatusCode.ServiceUnavailable, signInRes.status)
    val signInBody = signInRes.bodyAsText()
    assertTrue(
        signInBody.contains("An internet connection is required for initial sign-in and account verification"),
        "Expected clear offline sign-in guidance, got: $signInBody"
    )

    // 2. Initiate registration
    val regRes = client.post("/api/portal/native-registration/start") {
        header(HttpHeaders.Host, "127.0.0.1:43115")
        header(HttpHeaders.Origin, "http://127.0.0.1:43115")
        contentType(ContentType.Application.Json)
        setBody("""{"email":"mac-user@example.com","displayName":"Mac User"}""")
    }

    // We expect 502 or 503 with a clear offline message
    assertTrue(regRes.status.value in setOf(502, 503))
    val regBody = regRes.bodyAsText()
    assertTrue(
        regBody.contains("An internet connection is required for initial sign-in and account verification"),
        "Expected clear offline registration guidance, got: $regBody"
    )

    // Closes the mock client only after both assertions have run.
    offlineClient.close()
}
