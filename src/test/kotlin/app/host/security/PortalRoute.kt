/*
 * Replies with plain text "portal", marking which route handled the request.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.portalRoute() {
    call.respondText("portal")
}
