package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.security.CustomerPortalAuthConfig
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
import kotlin.test.assertNull

import kotlinx.serialization.json.Json

/**
 * The desktop coordinator resolves no portal auth config here: not in hosted-portal mode, not for
 * a portal config with a different client id, and not when no config is given. The config route
 * then reports everything disabled and the registration start route is a 404, while the confirm
 * route is still forwarded through the coordinator's executor.
 *
 * [desktopCoordinator] builds a coordinator with its last optional argument left at its default;
 * [desktopCoordinatorWithNullOption] passes that argument explicitly as null.
 */
internal suspend fun NativeCustomerRegistrationRoutesTest.verifyNativeRegistrationDisabledWhenNotHosted(
    testApplication: ApplicationTestBuilder,
    tenantId: String,
    authority: String,
    scope: String,
    clientId: String,
    json: Json,
    desktopCoordinator: (String, String, String, HttpExecutor, Boolean) -> AccountAuthCoordinator,
    desktopCoordinatorWithNullOption: (String, String, String, HttpExecutor, Boolean, Nothing?) -> AccountAuthCoordinator,
) {
    val executor = NativeCustomerRegistrationRoutesTest.RecordingExecutor()

    // The executor is shared with the null-option coordinator below, so every recorded destination
    // lands in one list.
    val coordinator = desktopCoordinator(authority, clientId, scope, executor, true)
    // Hosted-portal mode: nothing is resolved.
    val hostedResolved = coordinator.resolvePortalAuthConfig(null, true)
    // Every flag is on and only the client id differs, so a null result can come from the id
    // mismatch alone.
    val mismatchedPortal =
        CustomerPortalAuthConfig(
            tenantId,
            "99999999-9999-9999-9999-999999999999",
            authority,
            scope,
            true,
            true,
        )
    assertNull(hostedResolved)
    // A portal config for another client id is not taken over.
    assertNull(coordinator.resolvePortalAuthConfig(mismatchedPortal, false))
    // Passing the last option as an explicit null has to behave the same as leaving it at its
    // default.
    assertNull(
        desktopCoordinatorWithNullOption(authority, clientId, scope, executor, true, null)
            .resolvePortalAuthConfig(null, false),
    )

    testApplication.application {
        install(ContentNegotiation) { json(json) }
        routing {
            // The routes receive the same null that hosted mode produced, so the config endpoint
            // has no portal settings to report.
            customerPortalAuthRoutes(hostedResolved)
            // A null config falls back to false, which is the only thing here that keeps the start
            // route unregistered.
            accountAuthRoutes(coordinator, hostedResolved?.nativeRegistrationEnabled ?: false)
        }
    }

    // The config route reports the bridge as disabled …
    val statusText = testApplication.client.get("/api/portal/auth/config").bodyAsText()
    val status = json.decodeFromString(CustomerPortalAuthConfigDto.serializer(), statusText)
    assertFalse(status.enabled)
    assertFalse(status.nativeSignInEnabled)
    assertFalse(status.nativeRegistrationEnabled)

    // … registration start is not routed, while confirm is forwarded.
    assertEquals(HttpStatusCode.NotFound, registrationPost(testApplication.client, "start").status)
    // Confirm is still routed even though start is absent, and the request goes to the executor
    // rather than being answered locally. Only the confirm call should be recorded, so a start
    // request that somehow reached the executor would make this list longer.
    assertEquals(HttpStatusCode.Accepted, registrationPost(testApplication.client, "confirm").status)
    assertEquals(
        listOf("https://cp.example.test/auth/native-registration/confirm"),
        executor.destinations,
    )
}
