package app.host.session

import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The local host's approval inbox: list open approvals, read one, decide one. The owned host has
 * a single local operator, so decisions are made as [localUser]; hosted deployments mount their
 * own authenticated governance routes instead.
 */
fun Route.approvalRoutes(approvals: ApprovalService, localUser: String = LOCAL_USER) {
    route("/api/approvals") {
        get("/open") { call.respond(approvals.listOpen()) }
        get("/{id}") {
            // A missing id becomes the empty string, which find simply does not match, answering
            // 404.
            val approval = approvals.find(call.parameters["id"].orEmpty())
            if (approval == null) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "approval not found"))
            } else {
                call.respond(approval)
            }
        }
        post("/{id}/decide") {
            // A missing or unreadable body answers 400 before any approval is looked up.
            val body = runCatching { call.receive<DecideApprovalRequest>() }.getOrElse {
                return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "a decision body is required"))
            }
            // The decider is always localUser; the request body cannot name another.
            when (val result = approvals.decide(call.parameters["id"].orEmpty(), body, localUser)) {
                is ApprovalService.Result.Ok -> call.respond(result.value)
                is ApprovalService.Result.Failure -> call.respond(statusFor(result.code), ErrorResponse(result.code, result.message))
            }
        }
    }
}

/** The decider recorded for approvals made on an owned, single-operator host. */
const val LOCAL_USER = "local-user"

/**
 * Codes without their own mapping, ILLEGAL_TRANSITION among them, answer 409 Conflict.
 */
private fun statusFor(code: String) = when (code) {
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "VALIDATION" -> HttpStatusCode.BadRequest
    "SELF_APPROVAL" -> HttpStatusCode.Forbidden
    else -> HttpStatusCode.Conflict
}
