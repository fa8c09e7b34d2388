/*
 * Replies with plain text "staff-invoice", marking which route handled the request.
 */
package app.host.security

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.staffInvoiceRoute() {
    call.respondText("staff-invoice")
}
