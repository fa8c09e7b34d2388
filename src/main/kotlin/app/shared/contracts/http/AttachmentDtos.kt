package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A file attached to a conversation; its bytes are stored once per content hash ([sha256]). */
@Serializable
data class AttachmentDto(
    val id: String,
    val conversationId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val createdAt: Instant,
)

/** What an attachment holds. */
@Serializable
enum class AttachmentKindDto { FILE }

/** Where an attachment is in its processing; READY attachments can be sent with a message. */
@Serializable
enum class AttachmentStateDto { READY }
