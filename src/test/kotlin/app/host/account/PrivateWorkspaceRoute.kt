/*
 * Test route handler replying to its call with plain text "private workspace".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.privateWorkspaceRoute() {
    call.respondText("private workspace")
}
