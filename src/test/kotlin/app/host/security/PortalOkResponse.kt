/*
 * Route-handler extension that answers the current call with the plain text portal-ok.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondPortalOk() {
    call.respondText("portal-ok")
}
