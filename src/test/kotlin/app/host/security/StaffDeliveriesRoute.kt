/*
 * Replies with plain text "staff-deliveries", marking which route handled the request.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.staffDeliveriesRoute() {
    call.respondText("staff-deliveries")
}
