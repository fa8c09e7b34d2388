package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Replies with the fixed plain-text body "sign-in started"; only reports, starts nothing itself.
 */
internal suspend fun RoutingContext.respondSignInStarted() {
    call.respondText("sign-in started")
}
