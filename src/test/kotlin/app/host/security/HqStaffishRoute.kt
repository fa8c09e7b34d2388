/*
 * Replies with plain text "hq-staffish", marking which route handled the request.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.hqStaffishRoute() {
    call.respondText("hq-staffish")
}
