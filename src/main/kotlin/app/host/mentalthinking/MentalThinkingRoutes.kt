/*
 * Connects the HTTP endpoints for shared memory and compactions to MentalThinkingService and
 * CompactionService. Each handler parses its path, query or body first; when a parse helper has
 * already answered with an error, the handler simply returns. Otherwise the service's Result goes
 * to answer, which sends the value with the success status, or an ErrorResponse whose status
 * statusFor picks from the failure code. Search and the two compaction reads respond directly,
 * because those service calls return plain values rather than a Result.
 */
package app.host.mentalthinking

import app.host.api.invalid
import app.host.api.notFound
import app.host.api.receiveValid
import app.host.session.LOCAL_USER
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.ConfigureMentalThinkingRequest
import app.shared.contracts.http.CreateRecordRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.RequestCompactionRequest
import app.shared.contracts.http.UpdateRecordRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

/**
 * Shared memory for the local operator ([localUser] owns what it writes): choose the vault folder,
 * write and read records, edit one at the version last read (`?expectedVersion=`; a stale version
 * answers 409 VERSION_CONFLICT), mark freshness and search. Beside it, compaction requests of a
 * conversation: ask, read the latest, cancel, and list the summaries stored for it.
 */
fun Route.mentalThinkingRoutes(memory: MentalThinkingService, compactions: CompactionService, localUser: String = LOCAL_USER) {
    route("/api/mental-thinking") {
        put("/config") {
            // receiveValid has already answered when it yields null, so the handler only returns.
            val body = call.receiveValid<ConfigureMentalThinkingRequest>() ?: return@put
            call.answer(memory.configure(body))
        }
        post("/records") {
            val body = call.receiveValid<CreateRecordRequest>() ?: return@post
            // A new record answers 201, and the caller recorded as its owner is always localUser.
            call.answer(memory.createRecord(body, localUser), HttpStatusCode.Created)
        }
        route("/records/{id}") {
            // Reads go through the owner and grant check with localUser as the caller.
            get { call.answer(memory.read(call.id, localUser)) }
            patch {
                // A missing or non-numeric expectedVersion answers 400 before the body is read, so
                // an edit cannot skip the version check.
                val expected = call.request.queryParameters["expectedVersion"]?.toIntOrNull()
                    ?: return@patch call.invalid("expectedVersion (the version last read) is required")
                val body = call.receiveValid<UpdateRecordRequest>() ?: return@patch
                call.answer(memory.updateBody(call.id, body, expected, localUser))
            }
            post("/freshness") {
                // valueOf matches the exact enum name, so "stale" is rejected just like an unknown
                // word; the exception it throws becomes null through runCatching.
                val freshness = call.request.queryParameters["state"]?.let { runCatching { FreshnessStateDto.valueOf(it) }.getOrNull() }
                    ?: return@post call.invalid("state must be CURRENT or STALE")
                call.answer(memory.markFreshness(call.id, freshness))
            }
        }
        post("/search") {
            val body = call.receiveValid<MentalThinkingSearchRequest>() ?: return@post
            // Search returns a plain response, so there is no failure branch to map.
            call.respond(memory.search(body))
        }
    }
    route("/api/compactions") {
        post {
            val body = call.receiveValid<RequestCompactionRequest>() ?: return@post
            // A new compaction request answers 201 with its id and starting state.
            call.answer(compactions.requestCompaction(body), HttpStatusCode.Created)
        }
        get("/{targetType}/{targetId}") {
            val type = call.targetType() ?: return@get
            // targetId always exists because the route template captures it; a target with no
            // request answers 404.
            call.respond(compactions.getCompactionRequest(type, call.parameters["targetId"]!!) ?: return@get call.notFound("No compaction requested"))
        }
        get("/{targetType}/{targetId}/records") {
            val type = call.targetType() ?: return@get
            // A target without stored summaries answers 200 with an empty list.
            call.respond(compactions.listCompactionRecords(type, call.parameters["targetId"]!!))
        }
        // Cancelling an unknown id answers 404, and an already finished one answers 409.
        post("/{id}/cancel") { call.answer(compactions.cancelCompaction(call.id)) }
    }
}

/**
 * Only used on routes whose template has an {id} segment.
 */
private val RoutingCall.id: String get() = parameters["id"]!!

/**
 * An unknown or missing type name answers 400 and yields null, so the caller returns without a
 * second response.
 */
private suspend fun RoutingCall.targetType(): CompactionTargetTypeDto? =
    runCatching { CompactionTargetTypeDto.valueOf(parameters["targetType"]!!) }.getOrNull()
        ?: run { invalid("Unknown compaction target type"); null }

/**
 * Sends a memory result; T is reified so respond can serialise the value's actual type.
 */
private suspend inline fun <reified T : Any> RoutingCall.answer(result: MentalThinkingService.Result<T>, success: HttpStatusCode = HttpStatusCode.OK) =
    when (result) {
        is MentalThinkingService.Result.Ok -> respond(success, result.value)
        is MentalThinkingService.Result.Failure -> respond(statusFor(result.code), ErrorResponse(result.code, result.message))
    }

/**
 * Same mapping for compaction results, a separate Result type of identical shape; unlisted codes
 * such as INVALID_STATE or COMPACTION_NOT_REQUESTED fall through statusFor to 409.
 */
private suspend inline fun <reified T : Any> RoutingCall.answer(result: CompactionService.Result<T>, success: HttpStatusCode = HttpStatusCode.OK) =
    when (result) {
        is CompactionService.Result.Ok -> respond(success, result.value)
        is CompactionService.Result.Failure -> respond(statusFor(result.code), ErrorResponse(result.code, result.message))
    }

/** A vault path outside the root or missing is the caller's mistake (400); a moved version or state is 409. */
private fun statusFor(code: String) = when (code) {
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "FORBIDDEN" -> HttpStatusCode.Forbidden
    "VALIDATION", "PATH_NOT_FOUND", "PATH_ESCAPE" -> HttpStatusCode.BadRequest
    else -> HttpStatusCode.Conflict
}
