/*
 * Test route handler replying to its call with plain text "Free workspace".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.freeWorkspaceRoute() {
    call.respondText("Free workspace")
}
