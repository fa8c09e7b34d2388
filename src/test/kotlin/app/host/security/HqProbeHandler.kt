/*
 * Replies to the routing call with plain text "hq", showing which handler answered.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class HqProbeHandler {
    context(routing: RoutingContext)
    suspend fun handle() { routing.call.respondText("hq") }
}
