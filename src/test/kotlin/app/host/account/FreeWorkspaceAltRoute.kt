/*
 * Test route handler replying with plain text "Free workspace", same as freeWorkspaceRoute.
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.freeWorkspaceAltRoute() {
    call.respondText("Free workspace")
}
