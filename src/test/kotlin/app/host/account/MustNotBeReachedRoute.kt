/*
 * Responds with fixed text marking a route that tests expect requests never to reach.
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondMustNotBeReached() {
    call.respondText("must not be reached")
}
