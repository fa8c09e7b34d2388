/*
 * Mounts the conversation endpoints under /api/conversations/{id} and a run-stop endpoint under
 * /api/workflows. Handlers delegate to ConversationService for stored chats, to
 * QuickChatRunRepository for read-only run history and to QuickChatResponseRuntime for starting,
 * reading and stopping model runs. Each optional dependency is checked inside its handler, so a
 * host built without one answers 404 or 409 for those routes rather than failing at startup.
 * Service results pass through respondResult, which maps failure codes to HTTP statuses with
 * statusOf.
 */
package app.host.conversation

import app.host.api.notFound
import app.host.attachment.AttachmentService
import app.host.persistence.QuickChatRunRepository
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.StopQuickChatResponseRequest
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.CreateConversationResponse
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.DeleteConversationResponse
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.QuickChatMessagePage
import app.shared.contracts.http.SendConversationMessageRequest
import app.shared.contracts.http.SendConversationMessageResponse
import app.shared.contracts.http.StartQuickChatResponseRequest
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.UpdateQuickChatConfigurationRequest
import app.shared.contracts.http.UpdateQuickChatConfigurationResponse
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Conversation HTTP API: chats, history, messages and quick-chat replies. Without a
 * [quickChatRuntime] nothing could answer, so quick-chat creation and sending are refused before
 * anything is stored. An agent chat's message starts its agents through [replies]. Failures answer with an [ErrorResponse] and an explicit status, never an
 * empty success.
 */
fun Route.conversationRoutes(
    service: ConversationService,
    chatRuns: QuickChatRunRepository? = null,
    quickChatRuntime: QuickChatResponseRuntime? = null,
    attachments: AttachmentService? = null,
    replies: ((conversationId: String, messageId: String, idempotencyKey: String) -> Unit)? = null,
    executiveService: ExecutiveChatService? = null,
) {
    // A single error body is shared by every 409 given for a missing runtime.
    val noRuntime = ErrorResponse("UNAVAILABLE", "No response runtime is available on this host; nothing was stored")
    route("/api/conversations") {
        get { call.respond(service.listConversations()) }
        post {
            val request = call.receive<CreateConversationRequest>()
            // Only quick-chat creation needs the runtime, and it is refused before
            // createConversation, so nothing is stored.
            if (request.mode == ConversationMode.QUICK_CHAT && quickChatRuntime == null) return@post call.respond(HttpStatusCode.Conflict, noRuntime)
            call.respondResult(service.createConversation(request)) { CreateConversationResponse(it) }
        }
        route("/{id}") {
            get {
                val detail = service.getConversation(call.id) ?: return@get call.notFound("Conversation ${call.id} does not exist")
                call.respond(detail)
            }
            patch {
                val result = service.updateConversation(call.id, call.receive<UpdateConversationRequest>())
                // The response is the conversation re-read after the update, which the !! assumes
                // still exists.
                call.respondResult(result) { service.getConversation(call.id)!! }
            }
            delete {
                // A delete sent with a JSON body carries its key and confirmation there and answers 204;
                // otherwise they come as query parameters and the answer is the deletion record.
                val body = if (call.request.contentType().match(ContentType.Application.Json)) call.receive<DeleteConversationRequest>() else null
                // Only the strict strings "true" and "false" parse, so "yes", "1" or a missing
                // parameter all mean false.
                val confirm = call.request.queryParameters["confirm"]?.toBooleanStrictOrNull() ?: false
                // clientRequestKey wins over idempotencyKey, and if neither is sent the key is the
                // empty string.
                val key = call.request.queryParameters["clientRequestKey"] ?: call.request.queryParameters["idempotencyKey"] ?: ""
                val request = body ?: DeleteConversationRequest(key, confirm)
                val delete = { service.deleteConversation(call.id, request) }
                // With a runtime, the delete runs through whileInactive; without one, or if
                // whileInactive yields null, it runs directly.
                val result = quickChatRuntime?.whileInactive(call.id, delete) ?: delete()
                // Only a successful JSON-body delete answers 204; a failure from either form still
                // gets its mapped error.
                if (body != null && result is ServiceResult.Ok) return@delete call.respond(HttpStatusCode.NoContent)
                call.respondResult(result) { DeleteConversationResponse(call.id, deleted = true) }
            }
            get("/messages") {
                val before = call.request.queryParameters["beforeSequence"]?.toLongOrNull()
                // The limit defaults to 50 here and is passed through without the clamping that
                // quick-chat-messages applies.
                val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
                val page = service.messages(call.id, before, limit) ?: return@get call.notFound("Conversation ${call.id} does not exist")
                call.respond(page)
            }
            post("/messages") {
                val request = call.receive<SendConversationMessageRequest>()
                val runtime = quickChatRuntime ?: return@post call.respond(HttpStatusCode.Conflict, noRuntime)
                val turn = PostMessageRequest(request.idempotencyKey, call.id, request.content, request.attachmentIds)
                // A new execution service is built for each request from this route's
                // dependencies, and its response is returned unmapped.
                call.respondResult(ConversationExecutionService(service, replies, attachments, runtime).postMessage(call.id, turn)) { it }
            }
            get("/quick-chat-messages") {
                val runs = chatRuns ?: return@get call.notFound("Quick chats are not served here")
                if (runs.chat(call.id) == null) return@get call.notFound("Quick chat ${call.id} does not exist")
                val before = call.request.queryParameters["beforeSequence"]?.toLongOrNull()
                // The limit is clamped to 1..200: limit=500 gives 200, limit=0 gives 1, and a
                // non-number gives 50.
                val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
                // hasOlder is sent with the page so the client knows whether to ask again with an
                // earlier beforeSequence.
                val (items, hasOlder) = runs.messagePageBeforeCursor(call.id, before, limit)
                call.respond(QuickChatMessagePage(items, hasOlder))
            }
            get("/model-response") {
                val runs = chatRuns ?: return@get call.notFound("Quick chats are not served here")
                if (runs.chat(call.id) == null) return@get call.notFound("Quick chat ${call.id} does not exist")
                // An existing chat with no run yet answers 204, not 404.
                val latest = runs.latestForConversation(call.id) ?: return@get call.respond(HttpStatusCode.NoContent)
                call.respond(latest)
            }
            post("/model-response/start") {
                val request = call.receive<StartQuickChatResponseRequest>()
                val runtime = quickChatRuntime ?: return@post call.respond(HttpStatusCode.Conflict, noRuntime)
                call.respondResult(runtime.start(call.id, request.triggerMessageId, request.idempotencyKey)) { it }
            }
            get("/model-response/{runId}") {
                val runtime = quickChatRuntime ?: return@get call.notFound("Quick chats are not served here")
                call.respondResult(runtime.getRun(call.id, call.parameters["runId"]!!)) { it }
            }
            get("/executive-options") {
                val executives = executiveService ?: return@get call.notFound("Executive chat is not served here")
                call.respondResult(executives.options(call.id, call.request.queryParameters["tenantId"])) { it }
            }
            post("/executive-join") {
                val executives = executiveService ?: return@post call.notFound("Executive chat is not served here")
                when (val joined = executives.join(call.id, call.receive<BringExecutiveRequest>())) {
                    is ServiceResult.Ok -> call.respond(HttpStatusCode.Created, joined.value)
                    is ServiceResult.Failure -> call.respondResult(joined) { it }
                }
            }
            post("/model-response/stop") {
                val request = call.receive<StopQuickChatResponseRequest>()
                val runtime = quickChatRuntime ?: return@post call.notFound("Quick chats are not served here")
                // Without a runId the active run is stopped; if none is active, the answer is 204,
                // so a stop with nothing running is not an error.
                val runId = request.runId ?: runtime.activeRun(call.id)?.id ?: return@post call.respond(HttpStatusCode.NoContent)
                when (val stopped = runtime.stop(call.id, runId, request.idempotencyKey)) {
                    is ServiceResult.Ok -> call.respond(HttpStatusCode.NoContent)
                    is ServiceResult.Failure -> call.respondResult(stopped) { it }
                }
            }
            get("/runs/{runId}") {
                val runtime = quickChatRuntime ?: return@get call.notFound("Quick chats are not served here")
                call.respondResult(runtime.getRun(call.id, call.parameters["runId"]!!)) { it }
            }
            patch("/quick-chat-configuration") {
                val request = call.receive<UpdateQuickChatConfigurationRequest>()
                val current = service.getConversation(call.id)?.quickChatSettings
                    ?: return@patch call.notFound("Quick chat ${call.id} does not exist")
                // The stored revision is supplied by the server, so this endpoint writes the
                // configuration over whatever revision is current instead of asking the client for
                // one.
                val result = service.updateQuickChatSettings(call.id, UpdateQuickChatSettingsRequest(current.revision, request.configuration))
                // The response pairs the re-read conversation with the configuration the update
                // returned.
                call.respondResult(result) { UpdateQuickChatConfigurationResponse(service.getConversation(call.id)!!, it.configuration) }
            }
            patch("/quick-chat-settings") {
                call.respondResult(service.updateQuickChatSettings(call.id, call.receive<UpdateQuickChatSettingsRequest>())) { it }
            }
        }
    }
    route("/api/workflows/{runId}/stop") {
        // DELETE and POST share this handler; the run is found by id alone and its conversation is
        // taken from the stored run.
        val stop: suspend RoutingCall.() -> Unit = {
            val runId = parameters["runId"]!!
            val run = chatRuns?.byId(runId)
            if (run == null || quickChatRuntime == null) {
                notFound("Response run $runId does not exist")
            } else {
                // The fixed key "stop:<runId>" gives repeated stops of a run the same idempotency
                // key, and the reply is the run re-read after stopping.
                respondResult(quickChatRuntime.stop(run.conversationId, runId, "stop:$runId", AgentRunStatusDto.STOPPED)) { chatRuns.byId(runId)!! }
            }
        }
        delete { call.stop() }
        post { call.stop() }
    }
}

/**
 * Only used inside the {id} route, where the parameter is always present.
 */
private val RoutingCall.id: String get() = parameters["id"]!!

/** Responds with the mapped value on success, or the failure's status and [ErrorResponse]. */
internal suspend inline fun <T, reified R : Any> RoutingCall.respondResult(result: ServiceResult<T>, map: (T) -> R) = when (result) {
    is ServiceResult.Ok -> respond(map(result.value))
    is ServiceResult.Failure -> respond(statusOf(result.code), ErrorResponse(result.code, result.message))
}

/**
 * Codes without a mapping, "UNAVAILABLE" among them, answer 409 Conflict.
 */
internal fun statusOf(code: String): HttpStatusCode = when (code) {
    "VALIDATION" -> HttpStatusCode.BadRequest
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "FORBIDDEN" -> HttpStatusCode.Forbidden
    else -> HttpStatusCode.Conflict
}
