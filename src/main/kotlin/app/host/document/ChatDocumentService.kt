/*
 * Builds a user's document from chosen chat messages and serves it back over HTTP. `save` checks
 * the request key, the chat and each source message in turn, and stops at the first failure with a
 * VALIDATION, CONFLICT or NOT_FOUND result. Only after every check passes does it assemble the
 * document and insert it together with its key. `document` answers a stored document only while
 * the current user still sees its chat. The routes use it both to read a document and to export
 * the body as a file.
 */
package app.host.document

import app.host.conversation.ServiceResult
import app.host.conversation.respondResult
import app.host.persistence.AgentRunRepository
import app.host.persistence.ChatDocumentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.QuickChatRunRepository
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ChatDocumentAuthority
import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.ChatDocumentFormat
import app.shared.contracts.http.ChatDocumentProvenanceDto
import app.shared.contracts.http.ChatDocumentSourceDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SaveChatDocumentRequest
import app.shared.domain.MemberKind
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Saves messages of a chat as a document the user keeps. Every source must be a message of that
 * chat, and a model, agent or executive reply only once its run completed: partial or unvalidated
 * output is never saved. The document records where each source came from (an executive reply
 * keeps its governed provenance) and is always the user's draft.
 */
class ChatDocumentService(
    private val repository: ChatDocumentRepository,
    private val conversationRepository: ConversationRepository,
    private val quickChatRunRepository: QuickChatRunRepository,
    private val agentRunRepository: AgentRunRepository,
    private val currentUserIdProvider: () -> String,
) {
    fun save(conversationId: String, request: SaveChatDocumentRequest): ServiceResult<ChatDocumentDto> {
        if (request.idempotencyKey.isBlank()) return invalid("A request key is required")
        // A known key returns the stored document unchanged, so a retried request gets the same id
        // and `createdAt` rather than a second document. This runs before any other check, so a
        // replay is answered even if its body differs.
        repository.byKey(request.idempotencyKey)?.let { stored ->
            return if (stored.conversationId == conversationId) ServiceResult.Ok(stored)
            else ServiceResult.Failure("CONFLICT", "This request key already saved a document of another chat")
        }
        val userId = currentUserIdProvider()
        val conversation = conversationRepository.getConversation(conversationId, userId)
            ?: return ServiceResult.Failure("NOT_FOUND", "Conversation $conversationId does not exist")
        // The chat is checked first, so an unknown chat answers NOT_FOUND even when the list is
        // also empty.
        if (request.sourceMessageIds.isEmpty()) return invalid("A document needs at least one source message")
        // `distinct` keeps first occurrences in order. For example, [m2, m1, m2] becomes [m2, m1],
        // and the default body follows that order.
        val sources = request.sourceMessageIds.distinct().map { id ->
            val message = conversationRepository.messageById(id)
            // `map` is inline, so this `return` leaves `save` itself, and the first bad message
            // ends the whole call.
            if (message == null || message.conversationId != conversationId) return invalid("Message $id is not a message of this chat")
            // A model-response run id takes precedence over an executive one.
            val runId = message.modelResponseProvenance?.runId ?: message.executiveProvenance?.runId
            // The run check applies only when the author is not a user and a run id exists. A run
            // found in neither repository has a null status, so it counts as not completed.
            if (message.authorKind != MemberKind.USER && runId != null && runStatus(runId) != AgentRunStatusDto.COMPLETED) {
                return invalid("Message $id is a reply that did not complete; only completed replies can be saved")
            }
            message to ChatDocumentSourceDto(message.id, message.authorKind, message.authorId, runId, message.executiveProvenance)
        }
        // A supplied body replaces the joined messages entirely; either way a blank result is
        // rejected next.
        val body = request.body ?: sources.joinToString("\n\n") { it.first.body }
        if (body.isBlank()) return invalid("A document needs some text")
        val document = ChatDocumentDto(
            id = "doc-" + UUID.randomUUID(), conversationId = conversationId,
            title = request.title?.trim()?.takeIf { it.isNotEmpty() } ?: conversation.title,
            format = request.format, body = body, authority = ChatDocumentAuthority.USER_DRAFT,
            provenance = ChatDocumentProvenanceDto(sources.map { it.second }), createdBy = userId, createdAt = Clock.System.now(),
        )
        repository.insert(document, request.idempotencyKey)
        return ServiceResult.Ok(document)
    }

    /**
     * A document whose chat the current user cannot get answers null, which the routes report as
     * not found.
     */
    fun document(id: String): ChatDocumentDto? = repository.byId(id)
        ?.takeIf { conversationRepository.getConversation(it.conversationId, currentUserIdProvider()) != null }

    private fun runStatus(runId: String): AgentRunStatusDto? =
        quickChatRunRepository.byId(runId)?.status ?: agentRunRepository.byId(runId)?.status

    private fun invalid(message: String) = ServiceResult.Failure("VALIDATION", message)
}

/** Saving chat messages as documents and exporting a document as a file. */
fun Route.chatDocumentRoutes(documents: ChatDocumentService) {
    post("/api/conversations/{id}/documents") {
        // The route pattern always supplies `id`. `respondResult` turns the `ServiceResult` into
        // the HTTP answer.
        val result = documents.save(call.parameters["id"]!!, call.receive<SaveChatDocumentRequest>())
        call.respondResult(result) { it }
    }
    get("/api/documents/{id}") {
        val document = documents.document(call.parameters["id"]!!)
            ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "No such document"))
        call.respond(document)
    }
    get("/api/documents/{id}/export") {
        val document = documents.document(call.parameters["id"]!!)
            ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "No such document"))
        val (extension, type) = when (document.format) {
            ChatDocumentFormat.MARKDOWN -> "md" to ContentType("text", "markdown")
            ChatDocumentFormat.TEXT -> "txt" to ContentType.Text.Plain
        }
        // Every run of other characters becomes one underscore. For example, "Q3 plan: draft" in
        // Markdown becomes "Q3_plan_draft.md", and non-ASCII letters are replaced too.
        val name = document.title.replace(Regex("[^A-Za-z0-9._-]+"), "_") + "." + extension
        // The name holds only letters, digits, dot, dash and underscore, so it is quoted as it is.
        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$name\"")
        // The charset is stated explicitly so that clients decode the body as UTF-8.
        call.respondText(document.body, type.withParameter("charset", "utf-8"))
    }
}
