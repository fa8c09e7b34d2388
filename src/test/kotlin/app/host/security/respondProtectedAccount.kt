/*
 * Route handler that answers every call with the same plain-text body.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

private suspend fun RoutingContext.respondProtectedAccount() {
    call.respondText("Protected account")
}
