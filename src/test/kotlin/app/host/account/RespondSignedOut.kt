/*
 * Signs out through the given coordinator, checks that it succeeded, then answers the call with
 * "signed out".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.test.assertIs

internal suspend fun RoutingContext.respondSignedOut(coordinator: AccountAuthCoordinator) {
    val result = coordinator.signOut("logout-key-123")
    // Any non-Success result throws here, before a response is sent.
    assertIs<AccountAuthControlPlaneResult.Success<Unit>>(result)
    call.respondText("signed out")
}
