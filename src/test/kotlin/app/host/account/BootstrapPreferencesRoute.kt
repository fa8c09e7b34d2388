/*
 * Test route handler replying to its call with plain text "bootstrap preferences".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.bootstrapPreferencesRoute() {
    call.respondText("bootstrap preferences")
}
