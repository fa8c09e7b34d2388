package app.host.api

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.origin
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall
import java.util.concurrent.ConcurrentHashMap

/** Requests one client address may make per minute; [enabled] false turns limiting off. */
data class RateLimitDefaults(val enabled: Boolean = true, val requestsPerMinute: Int = 600)

/**
 * Maps failures to JSON errors on the application it is called in: a malformed request is 400, a
 * refused argument 400, a state conflict 409, anything else 500 without its message (which may
 * carry internals).
 */
fun Application.installErrorHandling() {
    install(StatusPages) {
        // Raised by Ktor for bodies it cannot read or convert.
        exception<BadRequestException> { call, _ -> call.respond(HttpStatusCode.BadRequest, ErrorResponse("BAD_REQUEST", "Malformed request")) }
        exception<IllegalArgumentException> { call, cause ->
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", cause.message ?: "Invalid request"))
        }
        // check() and error() failures land here as 409.
        exception<IllegalStateException> { call, cause -> call.respond(HttpStatusCode.Conflict, ErrorResponse("CONFLICT", cause.message ?: "Conflict")) }
        // StatusPages uses the most specific registered type, so this only catches what the
        // handlers above do not.
        exception<Throwable> { call, _ -> call.respond(HttpStatusCode.InternalServerError, ErrorResponse("INTERNAL", "Internal error")) }
    }
}

/** Limits the application it is called in: a fixed one-minute window per client address; over the limit answers 429. */
fun Application.configureRateLimiting(defaults: RateLimitDefaults) {
    if (!defaults.enabled) return
    val windows = ConcurrentHashMap<String, Pair<Long, Int>>()
    // The Plugins phase runs before routing, so a refused call never reaches a route.
    intercept(ApplicationCallPipeline.Plugins) {
        // Windows follow wall-clock minutes, not a client's first request. At 600 per minute, a
        // client may send 600 in the last second of one minute and 600 more in the next.
        val minute = System.currentTimeMillis() / 60_000
        // compute is atomic per key, so concurrent calls from one address are all counted.
        val (_, count) = windows.compute(call.request.origin.remoteHost) { _, current ->
            if (current == null || current.first != minute) minute to 1 else minute to current.second + 1
        }!!
        if (count > defaults.requestsPerMinute) {
            call.respond(HttpStatusCode.TooManyRequests, ErrorResponse("RATE_LIMITED", "Too many requests"))
            // Stops the pipeline after the 429 has been sent.
            finish()
        }
    }
}

/** The request body, or null once a 400 `VALIDATION` has answered a missing or malformed one. */
suspend inline fun <reified T : Any> RoutingCall.receiveValid(): T? = runCatching { receive<T>() }.getOrElse {
    // Any failure to receive, missing or malformed, is answered here. The caller only returns on
    // null.
    invalid("A valid ${T::class.simpleName} body is required")
    null
}

/** Answers 400 `VALIDATION` with [message]. */
suspend fun RoutingCall.invalid(message: String) = respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", message))

/** Answers 404 `NOT_FOUND` with [message]. */
suspend fun RoutingCall.notFound(message: String) = respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", message))
