/*
 * Replies with plain text "staff-offer-transition", marking which route handled the request.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.staffOfferTransitionRoute() {
    call.respondText("staff-offer-transition")
}
