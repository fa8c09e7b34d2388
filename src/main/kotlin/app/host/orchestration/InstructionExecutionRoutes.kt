/*
 * Exposes HTTP endpoints for running an instruction's agent and for the questions around an
 * instruction, turning results into status codes and ErrorResponse bodies. The execution routes
 * delegate to InstructionExecutionService and pass its Result through answer. That function maps
 * known failure codes to 404, 403, 401 or 400, and any other code to 409. The question routes
 * check bodies and conversation membership themselves. They then hand off to OrchestrationService
 * or RealQuestionClarificationCoordinator, whose turn outcomes go through the second answer
 * overload.
 */
package app.host.orchestration

import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.AskQuestionRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.InstructionExecutionResponse
import app.shared.contracts.http.SubmitInstructionRequest
import app.shared.domain.MemberKind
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
    // The instructionId parameter is part of this path template, so the !! reads below always find
    // it.
    route("/api/instructions/{instructionId}/execution") {
        post {
            // A body that cannot be read as ExecuteInstructionRequest answers 400 before the
            // service is called.
            val request = runCatching { call.receive<ExecuteInstructionRequest>() }.getOrElse {
                return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "A valid execution request is required"))
            }
            // Answers 202 with the readback the service returns right after admitting and starting
            // the run.
            call.answer(service.execute(call.parameters["instructionId"]!!, request), HttpStatusCode.Accepted)
        }
        get { call.answer(service.readback(call.parameters["instructionId"]!!), HttpStatusCode.OK) }
        // Stop answers 202 too: the run has been asked to stop, with its state as the service
        // reads it afterwards.
        post("/stop") { call.answer(service.stop(call.parameters["instructionId"]!!), HttpStatusCode.Accepted) }
    }
}

/**
 * Codes without a case here, such as STATE_CONFLICT, EXECUTION_UNSUPPORTED and MODEL_UNAVAILABLE,
 * fall to 409 Conflict; code and message pass into the ErrorResponse unchanged.
 */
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

/**
 * An agent's questions to the user about an instruction: the agent asks, the user answers, and
 * both read them back with their answers. A question the metadata service may not take (the run is
 * the instruction's own execution) answers 409, as does an answer to a question that is no longer open.
 * A user's instruction to one agent of a conversation runs a turn of [clarifications]; the answer to
 * the clarifying question it asked (one no run asked) continues that instruction.
 */
fun Route.instructionQuestionRoutes(
    orchestration: OrchestrationService,
    questions: OrchestrationRepository,
    instructions: InstructionRepository,
    conversations: ConversationRepository,
    clarifications: RealQuestionClarificationCoordinator,
) {
    post("/api/conversations/{id}/instructions") {
        // An unreadable body and a blank instruction both give the same 400.
        val request = runCatching { call.receive<SubmitInstructionRequest>() }.getOrNull()?.takeIf { it.instruction.isNotBlank() }
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "An agent id and an instruction are required"))
        val members = conversations.listMembers(call.parameters["id"]!!)
        // A conversation with no members is treated as not existing.
        if (members.isEmpty()) return@post call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "No conversation ${call.parameters["id"]}"))
        // The agent id must belong to a member of kind AGENT; a non-agent member with that id is
        // refused as well.
        if (members.none { it.kind == MemberKind.AGENT && it.id == request.agentId }) {
            return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "${request.agentId} is not an agent of this conversation"))
        }
        call.answer(clarifications.submitInstruction(call.parameters["id"]!!, request.agentId, request.instruction))
    }
    route("/api/instructions/{instructionId}/questions") {
        get { call.respond(questions.questionsForInstruction(call.parameters["instructionId"]!!)) }
        post {
            val request = runCatching { call.receive<AskQuestionRequest>() }.getOrElse {
                return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "A valid question is required"))
            }
            val instructionId = call.parameters["instructionId"]!!
            // The instruction must exist before a question is asked; the looked-up instruction is
            // not used further.
            instructions.byId(instructionId)
                ?: return@post call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "No instruction $instructionId"))
            // Only an IllegalStateException from askQuestion becomes 409 STATE_CONFLICT carrying
            // its message; any other exception is rethrown to the routing pipeline.
            val asked = runCatching {
                orchestration.askQuestion(instructionId, request.runId, request.agentId, request.questionText)
            }.getOrElse { e ->
                if (e !is IllegalStateException) throw e
                return@post call.respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", e.message.orEmpty()))
            }
            call.respond(HttpStatusCode.Created, asked)
        }
    }
    post("/api/questions/{questionId}/answer") {
        // The body's questionId must equal the one in the path, so an answer posted to one
        // question's URL cannot answer another.
        val request = runCatching { call.receive<AnswerQuestionRequestV2>() }.getOrNull()
            ?.takeIf { it.questionId == call.parameters["questionId"] }
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "A valid answer to this question is required"))
        // A stored question with no run is a clarification and goes to the coordinator; an unknown
        // question and a run's question both fall through to OrchestrationService.
        questions.question(request.questionId)?.takeIf { it.runId == null }?.let {
            return@post call.answer(clarifications.submitClarificationAnswer(it.id, request.answerText))
        }
        // Unlike answer above, only NOT_FOUND and FORBIDDEN get their own status here; every other
        // failure code is 409.
        when (val answered = orchestration.answerQuestion(request)) {
            is OrchestrationService.InstructionResult.Ok -> call.respond(answered.value)
            is OrchestrationService.InstructionResult.Failure -> call.respond(
                when (answered.code) {
                    "NOT_FOUND" -> HttpStatusCode.NotFound
                    "FORBIDDEN" -> HttpStatusCode.Forbidden
                    else -> HttpStatusCode.Conflict
                },
                ErrorResponse(answered.code, answered.message),
            )
        }
    }
}

/** An instruction turn's outcome as it stands; a turn that could not go on (already answered, the agent kept asking, its model could not answer) answers 409. */
private suspend fun RoutingCall.answer(outcome: ClarificationTurnOutcome) =
    if (outcome is ClarificationTurnOutcome.Failed) respond(HttpStatusCode.Conflict, ErrorResponse("STATE_CONFLICT", outcome.reason)) else respond(outcome)
