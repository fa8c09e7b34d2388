package app.host

import app.shared.contracts.http.HealthResponse
import app.shared.contracts.http.ReadyResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Serves `GET /api/health` with the one session id of this host instance, and `GET /api/ready`:
 * 200 once the host's database answers, 503 (with the reason) while it does not, so a supervisor
 * can tell a live host from one able to work.
 */
fun Route.healthRoutes() {
    get("/api/health") {
        // Answers without touching the database, so it stays 200 while /api/ready answers 503.
        call.respond(HealthResponse(status = "ok", sessionId = HostRuntime.sessionId))
    }
    get("/api/ready") {
        // Any failure counts as unreachable, including the first open of the database. A lazy open
        // that threw is tried again on the next request.
        val reachable = runCatching {
            HostRuntime.database.withConnection { c -> c.createStatement().use { it.executeQuery("SELECT 1").use { rows -> rows.next() } } }
        }.getOrDefault(false)
        if (reachable) call.respond(ReadyResponse(ready = true))
        else call.respond(HttpStatusCode.ServiceUnavailable, ReadyResponse(ready = false, reason = "The host's database cannot be reached"))
    }
}
