/*
 * Replies to the route call with plain text "account required", identical to the other
 * account-required helper.
 */
package app.host.account

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondAccountRequiredWithoutAuthority() {
    call.respondText("account required")
}
