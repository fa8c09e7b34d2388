/*
 * Replies with plain text "respondent", marking which route handled the request.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondentRoute() {
    call.respondText("respondent")
}
