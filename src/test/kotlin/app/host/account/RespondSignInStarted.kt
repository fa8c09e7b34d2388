/*
 * Route handler that answers the call with the body "sign-in started".
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

private suspend fun RoutingContext.respondSignInStarted() {
    call.respondText("sign-in started")
}
