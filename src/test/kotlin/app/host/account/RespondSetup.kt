/*
 * Replies to the current route call with the plain-text body "setup".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondSetup() {
    call.respondText("setup")
}
