package app.host.hq

import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** Founder HQ's home (`/api/hq/home`) for the HQ tenant [authorizer] grants. */
fun Route.hqRoutes(readService: HqReadService, authorizer: HqAccessAuthorizer) {
    get("/api/hq/home") { withHqAccess(authorizer) { context -> call.respond(readService.home(context.tenantId)) } }
}
