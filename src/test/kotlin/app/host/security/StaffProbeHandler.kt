/*
 * Replies to the routing call with plain text "staff", showing which handler answered.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class StaffProbeHandler {
    /**
     * Callable only where a RoutingContext is in scope, such as a route body.
     */
    context(routing: RoutingContext)
    suspend fun handle() { routing.call.respondText("staff") }
}
