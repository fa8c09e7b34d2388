package app.host.commercial

import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The company operating system for the signed-in human's tenant (install below `protectRoutes`):
 * the snapshot, and new handoffs under the common contract. A handoff asking to override a
 * control answers 400 `HANDOFF_REFUSED`; commercial or external work comes back raised to
 * founder approval.
 */
fun Route.executiveOperatingSystemRoutes(os: ExecutiveOperatingSystemService) {
    route("/executive-os") {
        get { call.respond(os.getOperatingSystemSnapshot(call.tenantId())) }
        post("/handoffs") {
            val request = call.receive<CreateCommonHandoffRequest>()
            try {
                call.respond(HttpStatusCode.Created, os.createCommonHandoff(call.tenantId(), request))
            } catch (refused: IllegalArgumentException) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("HANDOFF_REFUSED", refused.message ?: "refused"))
            }
        }
    }
}

/** The caller's tenant: its first membership (the owner of a local host is in "local"). */
private fun ApplicationCall.tenantId(): String =
    checkNotNull(securityPrincipal) { "executive OS routes must be installed below protectRoutes" }.human.tenantMemberships.first()
