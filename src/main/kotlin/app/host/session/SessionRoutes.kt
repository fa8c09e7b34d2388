/*
 * Binds HTTP paths to the session, checkpoint and conflict services and turns their results into
 * responses. Every handler that takes a body reads it with receiveValid and stops when that yields
 * null. Service results then go through an answer overload, one per service Result type, and all
 * failures share statusFor. Single-record reads answer 404 through notFound when the service
 * returns null.
 */
package app.host.session

import app.host.api.notFound
import app.host.api.receiveValid
import app.shared.contracts.http.CreateCheckpointRequest
import app.shared.contracts.http.CreateSessionRequest
import app.shared.contracts.http.DetectConflictRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ProposeConflictResolutionRequest
import app.shared.contracts.http.ResolveConflictRequest
import app.shared.contracts.http.TransitionSessionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The local operator's work sessions: create one, move it through its states, checkpoint its
 * worktree, and settle conflicts between claims. Like the approval inbox, an owned host acts as
 * [localUser]; a refused move or a settled conflict answers 409.
 */
fun Route.sessionRoutes(
    sessions: SessionService,
    checkpoints: CommitCheckpointService,
    conflicts: ConflictResolutionService,
    localUser: String = LOCAL_USER,
) {
    route("/api/sessions") {
        post {
            // Sessions created here carry no tenant and always belong to localUser.
            val body = call.receiveValid<CreateSessionRequest>() ?: return@post
            call.answer(
                sessions.create(null, localUser, body.agentProfileId, body.repositoryId, body.baseRef, body.approvalPolicyId, body.title),
                HttpStatusCode.Created,
            )
        }
        get("/{id}") { call.respond(sessions.find(call.id) ?: return@get call.notFound("session ${call.id} not found")) }
        // The target status and the triggering event both come from the body; SessionService
        // decides whether the move is allowed.
        post("/{id}/transition") {
            val body = call.receiveValid<TransitionSessionRequest>() ?: return@post
            call.answer(sessions.transition(call.id, body.to, body.event))
        }
        get("/{id}/checkpoints") { call.respond(checkpoints.listForSession(call.id)) }
    }
    route("/api/checkpoints") {
        post {
            val body = call.receiveValid<CreateCheckpointRequest>() ?: return@post
            call.answer(checkpoints.create(body, localUser), HttpStatusCode.Created)
        }
        get("/{id}") { call.respond(checkpoints.find(call.id) ?: return@get call.notFound("checkpoint ${call.id} not found")) }
    }
    route("/api/conflicts") {
        post {
            val body = call.receiveValid<DetectConflictRequest>() ?: return@post
            // Answered inline rather than through answer, because an Ok value may be null and then
            // answers 204 instead of 201.
            when (val detected = conflicts.detect(body.sessionId, body.worktreeId, body.claimAId, body.claimBId, body.path)) {
                // The two claims can coexist: nothing was recorded.
                is ConflictResolutionService.Result.Ok -> detected.value?.let { call.respond(HttpStatusCode.Created, it) }
                    ?: call.respond(HttpStatusCode.NoContent)
                is ConflictResolutionService.Result.Failure -> call.failure(detected.code, detected.message)
            }
        }
        route("/{id}") {
            get { call.respond(conflicts.find(call.id) ?: return@get call.notFound("conflict ${call.id} not found")) }
            post("/propose") {
                val body = call.receiveValid<ProposeConflictResolutionRequest>() ?: return@post
                call.answer(conflicts.proposeResolution(call.id, body.proposal))
            }
            post("/resolve") {
                val body = call.receiveValid<ResolveConflictRequest>() ?: return@post
                call.answer(conflicts.resolve(call.id, body.keepClaimId, localUser))
            }
            // supersede and cancel take no body; only the conflict id from the path is used.
            post("/supersede") { call.answer(conflicts.supersede(call.id)) }
            post("/cancel") { call.answer(conflicts.cancel(call.id)) }
        }
    }
}

/**
 * Read only inside routes whose path declares {id}.
 */
private val RoutingCall.id: String get() = parameters["id"]!!

private suspend fun RoutingCall.failure(code: String, message: String) = respond(statusFor(code), ErrorResponse(code, message))

/**
 * Inline and reified because Ktor's respond needs the concrete type to serialize value. Each
 * service's Result type needs its own overload.
 */
private suspend inline fun <reified T : Any> RoutingCall.answer(result: SessionService.Result<T>, success: HttpStatusCode = HttpStatusCode.OK) =
    when (result) {
        is SessionService.Result.Ok -> respond(success, result.value)
        is SessionService.Result.Failure -> failure(result.code, result.message)
    }

/**
 * This overload has no default status, so its caller names one; the only call passes Created.
 */
private suspend inline fun <reified T : Any> RoutingCall.answer(result: CommitCheckpointService.Result<T>, success: HttpStatusCode) =
    when (result) {
        is CommitCheckpointService.Result.Ok -> respond(success, result.value)
        is CommitCheckpointService.Result.Failure -> failure(result.code, result.message)
    }

/**
 * Conflict successes always answer 200, the default of respond without a status.
 */
private suspend inline fun <reified T : Any> RoutingCall.answer(result: ConflictResolutionService.Result<T>) = when (result) {
    is ConflictResolutionService.Result.Ok -> respond(result.value)
    is ConflictResolutionService.Result.Failure -> failure(result.code, result.message)
}

/**
 * Any other code, such as ILLEGAL_TRANSITION or CONCURRENT_MODIFICATION from SessionService,
 * becomes 409.
 */
private fun statusFor(code: String) = when (code) {
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "VALIDATION" -> HttpStatusCode.BadRequest
    else -> HttpStatusCode.Conflict
}
