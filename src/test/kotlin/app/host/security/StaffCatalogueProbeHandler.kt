/*
 * Replies to the routing call with plain text "staff-catalogue", showing which handler answered.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class StaffCatalogueProbeHandler {
    context(routing: RoutingContext)
    suspend fun handle() { routing.call.respondText("staff-catalogue") }
}
