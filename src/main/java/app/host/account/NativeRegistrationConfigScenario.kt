/*
 * Builds a coordinator over a recording executor, resolves the portal auth config from it and
 * mounts both the config route and the account auth routes in one Ktor test application, then
 * checks the served config and which registration calls reach the executor.
 */
package app.host.account

import app.host.security.customerPortalAuthRoutes
import app.shared.contracts.http.CustomerPortalAuthConfigDto
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

/**
 * Serves the portal auth config next to the account routes and checks that native sign-in is
 * advertised while native registration is not: "start" answers 404, "confirm" is still forwarded.
 */
internal suspend fun NativeCustomerRegistrationRoutesTest.runNativeConfigScenario(
    builder: ApplicationTestBuilder,
    json: Json,
    tenantId: String,
    clientId: String,
    authority: String,
    scope: String,
) {
    val executor = NativeCustomerRegistrationRoutesTest.RecordingExecutor()
    // The executor is handed to the coordinator, so any call the routes forward lands in its
    // recorded destinations.
    val coordinator = desktopCoordinator(authority, clientId, scope, executor, false)
    // One resolved config feeds both route sets, so the advertised flags and the registration gate
    // cannot disagree.
    val resolved = coordinator.resolvePortalAuthConfig(null, false)

    builder.application {
        install(ContentNegotiation) { json(json) }
        routing {
            customerPortalAuthRoutes(resolved)
            // `== true` maps a null config to false, so registration stays off when nothing
            // resolves.
            accountAuthRoutes(coordinator, nativeRegistrationEnabled = resolved?.nativeRegistrationEnabled == true)
        }
    }

    val response = builder.client.get("/api/portal/auth/config")
    val config = json.decodeFromString(
        CustomerPortalAuthConfigDto.serializer(),
        response.bodyAsText(),
    )
    assertTrue(config.enabled)
    assertEquals(tenantId, config.tenantId)
    assertEquals(clientId, config.clientId)
    assertEquals(authority, config.authority)
    assertEquals(scope, config.scope)
    assertTrue(config.nativeSignInEnabled)
    assertFalse(config.nativeRegistrationEnabled)
    // Only "start" is gated here, so it answers 404 without reaching the executor.
    assertEquals(HttpStatusCode.NotFound, builder.client.registrationPost("start").status)
    assertEquals(HttpStatusCode.Accepted, builder.client.registrationPost("confirm").status)
    // A single recorded destination shows that the rejected "start" made no outbound call.
    assertEquals(listOf("https://cp.example.test/auth/native-registration/confirm"), executor.destinations)
}
