/*
 * Route handler that signs out with reason "outage-logout" while no security principal is
 * attached, then answers "signed out" as plain text.
 */
package app.host.account

import app.host.security.securityPrincipalKey
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.test.assertIs
import kotlin.test.assertNull

public suspend fun RoutingContext.localSignOut(
    coordinator: AccountAuthCoordinator,
) {
    assertNull(call.attributes.getOrNull(securityPrincipalKey))
    val signOut = coordinator.signOut(reason = "outage-logout")
    // Any non-success result throws here, so no response is sent.
    assertIs<AccountAuthControlPlaneResult.Success<Unit>>(signOut)
    call.respondText("signed out")
}
