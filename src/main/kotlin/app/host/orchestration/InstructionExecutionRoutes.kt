package app.host.orchestration

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.InstructionExecutionResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/** Execute, read back and stop an instruction's execution. */
fun Route.instructionExecutionRoutes(service: InstructionExecutionService) {
    route("/api/instructions/{instructionId}/execution") {
        post {
            val request = runCatching { call.receive<ExecuteInstructionRequest>() }.getOrElse {
                return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "A valid execution request is required"))
            }
            call.answer(service.execute(call.parameters["instructionId"]!!, request), HttpStatusCode.Accepted)
        }
        get { call.answer(service.readback(call.parameters["instructionId"]!!), HttpStatusCode.OK) }
        post("/stop") { call.answer(service.stop(call.parameters["instructionId"]!!), HttpStatusCode.Accepted) }
    }
}

private suspend fun RoutingCall.answer(result: InstructionExecutionService.Result<InstructionExecutionResponse>, success: HttpStatusCode) {
    when (result) {
        is InstructionExecutionService.Result.Ok -> respond(success, result.value)
        is InstructionExecutionService.Result.Failure -> respond(
            when (result.code) {
                "NOT_FOUND" -> HttpStatusCode.NotFound
                "FORBIDDEN" -> HttpStatusCode.Forbidden
                "UNAUTHENTICATED" -> HttpStatusCode.Unauthorized
                "VALIDATION" -> HttpStatusCode.BadRequest
                else -> HttpStatusCode.Conflict
            },
            ErrorResponse(result.code, result.message),
        )
    }
}
