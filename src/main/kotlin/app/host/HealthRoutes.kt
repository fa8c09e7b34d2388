package app.host

import app.shared.contracts.http.HealthResponse
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** Serves `GET /api/health` with the one session id of this host instance. */
fun Route.healthRoutes() {
    get("/api/health") {
        call.respond(HealthResponse(status = "ok", sessionId = HostRuntime.sessionId))
    }
}
