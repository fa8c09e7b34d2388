/*
 * Replies to the routing call with plain text "staff-account-owners", showing which handler
 * answered.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class StaffAccountOwnersProbeHandler {
    context(routing: RoutingContext)
    suspend fun handle() { routing.call.respondText("staff-account-owners") }
}
