/*
 * Replies to the routing call with plain text "staff-customers", showing which handler answered.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class StaffCustomersProbeHandler {
    context(routing: RoutingContext)
    suspend fun handle() { routing.call.respondText("staff-customers") }
}
