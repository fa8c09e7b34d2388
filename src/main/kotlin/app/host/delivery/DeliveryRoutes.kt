package app.host.delivery

import app.host.session.LOCAL_USER
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The operator's delivery actions beside the host approvals: continue an ended run as a new run
 * (the request pins the run as the operator saw it; GET gives that request for the run as it
 * stands), and ask again for a Git, pull request or board decision a human refused or let expire.
 */
fun Route.deliveryRoutes(orchestrator: DeliveryOrchestrator) {
    route("/api/delivery") {
        get("/runs/{id}/continuation") {
            // The run is looked up in the stored state; an unknown id is a 404, not an error from
            // the orchestrator.
            val run = orchestrator.store.read().runs.firstOrNull { it.id == call.parameters["id"] }
                ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "run not found"))
            // The request pins the run as it stands now, so continuing with it fails if the run
            // changes first.
            call.respond(DeliveryContinuationRequest.of(run, LOCAL_USER, "Continue ${run.id}"))
        }
        post("/runs/{id}/continue") {
            // An unreadable body is rejected before the orchestrator sees it.
            val request = runCatching { call.receive<DeliveryContinuationRequest>() }.getOrElse {
                return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "a continuation request is required"))
            }
            call.answer { orchestrator.continueAdmission(call.parameters["id"].orEmpty(), request) }
        }
        post("/decisions/{id}/renew") {
            val queue = orchestrator.decisions ?: return@post call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "no decision queue"))
            val id = call.parameters["id"].orEmpty()
            call.answer {
                // requireNotNull throws IllegalArgumentException, which answer turns into a 400
                // for an unknown decision.
                val decision = requireNotNull(orchestrator.store.read().decisions.firstOrNull { it.id == id }) { "No decision $id" }
                when {
                    decision.gitAction != null -> queue.renewGitAction(id)
                    decision.pullRequestAction != null -> queue.renewPullRequestAction(id)
                    else -> queue.renewTrelloAction(id)
                }
            }
        }
    }
}

/** Answers what [action] returns; a delivery gate is a conflict and a refused request a validation error. */
private suspend inline fun <reified T : Any> RoutingCall.answer(action: () -> T) {
    // Only gates and IllegalArgumentException are mapped; any other exception propagates to the
    // server.
    try {
        respond(action())
    } catch (gate: DeliveryGate) {
        respond(HttpStatusCode.Conflict, ErrorResponse(gate.state.name, gate.message.orEmpty()))
    } catch (refused: IllegalArgumentException) {
        respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", refused.message.orEmpty()))
    }
}
