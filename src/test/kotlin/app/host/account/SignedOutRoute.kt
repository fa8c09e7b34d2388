/*
 * Test route handler replying to its call with plain text "signed out".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.signedOutRoute() {
    call.respondText("signed out")
}
