/*
 * Replies to the routing call with plain text "demo-workspace", showing which handler answered.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class DemoWorkspaceProbeHandler {
    context(routing: RoutingContext)
    suspend fun handle() { routing.call.respondText("demo-workspace") }
}
