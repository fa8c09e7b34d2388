package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The file format a chat document is kept and exported in. */
@Serializable
enum class ChatDocumentFormat { MARKDOWN, TEXT }

/**
 * What a saved chat document stands for. The user saves it, so it is the user's draft, whatever
 * its sources: an executive's reply quoted in it does not make it executive advice.
 */
@Serializable
enum class ChatDocumentAuthority { USER_DRAFT }

/**
 * Saves chat messages as a document. [body] defaults to the sources' text, [title] to the chat's
 * title; [idempotencyKey] makes a retried save answer with the same document.
 */
@Serializable
data class SaveChatDocumentRequest(
    val idempotencyKey: String,
    val sourceMessageIds: List<String>,
    val title: String? = null,
    val format: ChatDocumentFormat = ChatDocumentFormat.MARKDOWN,
    val body: String? = null,
)

/** One message a document was made from, with where that message came from. */
@Serializable
data class ChatDocumentSourceDto(
    val messageId: String,
    val authorKind: MemberKind,
    val authorId: String,
    val runId: String? = null,
    val executiveProvenance: ExecutiveProvenanceDto? = null,
)

/**
 * The messages a document was made from, each with its author. Per ChatDocumentAuthority, they
 * never change whose document it is.
 */
@Serializable
data class ChatDocumentProvenanceDto(val sources: List<ChatDocumentSourceDto>)

/**
 * A saved chat document. [authority] has only USER_DRAFT, so every document is the user's draft.
 * [provenance] keeps its sources, and [createdBy] is the one who saved it.
 */
@Serializable
data class ChatDocumentDto(
    val id: String,
    val conversationId: String,
    val title: String,
    val format: ChatDocumentFormat,
    val body: String,
    val authority: ChatDocumentAuthority,
    val provenance: ChatDocumentProvenanceDto,
    val createdBy: String,
    val createdAt: Instant,
)
