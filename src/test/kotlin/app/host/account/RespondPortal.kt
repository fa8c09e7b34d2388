/*
 * Route handler that answers the call with the plain-text body "portal".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

private suspend fun RoutingContext.respondPortal() {
    call.respondText("portal")
}
