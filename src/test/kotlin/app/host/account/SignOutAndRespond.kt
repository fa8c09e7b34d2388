/*
 * Route handler that signs out with a fixed key and asserts success before it replies "signed
 * out".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext


private suspend fun RoutingContext.signOutAndRespond(coordinator: AccountAuthCoordinator) {
    assertIsOfType<AccountAuthControlPlaneResult.Success<Unit>>(coordinator.signOut("logout-key-123"))
    call.respondText("signed out")
}
