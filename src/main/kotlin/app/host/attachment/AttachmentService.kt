package app.host.attachment

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.shared.contracts.http.AttachmentDto
import kotlinx.datetime.Clock
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.UUID

/**
 * Accepts files for a conversation. Text files (CSV, Markdown, plain text) are later put into a
 * local model's prompt, so they must be real UTF-8 text without NUL bytes and small enough for a
 * local context. Bytes are stored once per SHA-256, so deleting one chat's record never removes
 * bytes another chat still refers to.
 */
class AttachmentService(
    private val repo: AttachmentRepository,
    private val conversations: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val storageRoot: String,
) {
    /**
     * Refusals are values rather than exceptions, so the route maps each one to its own status and
     * code.
     */
    sealed interface UploadResult {
        data class Ready(val attachment: AttachmentDto) : UploadResult
        /** [status] is the HTTP status the refusal maps to (404, 413 or 422). */
        data class Rejected(val status: Int, val code: String, val message: String) : UploadResult
    }

    fun upload(conversationId: String, originalName: String, contentType: String, body: ByteArray): UploadResult {
        val fileName = originalName
        val bytes = body
        if (!conversations.conversationExists(conversationId)) return UploadResult.Rejected(404, "NOT_FOUND", "Conversation $conversationId does not exist")
        // Parameters are dropped and case is folded, e.g. "Text/CSV; charset=utf-8" becomes
        // "text/csv".
        val type = contentType.substringBefore(';').trim().lowercase()
        // A file counts as text by its type or by its extension. Text gets the smaller 2 MiB cap,
        // and every other file gets the 25 MiB cap.
        if (isText(type, fileName)) {
            if (bytes.size > MAX_TEXT_BYTES) {
                return UploadResult.Rejected(413, "ATTACHMENT_TOO_LARGE_FOR_LOCAL_MODEL", "Text attachments may be at most ${MAX_TEXT_BYTES / 1024} KiB")
            }
            // Text is decoded strictly, so invalid UTF-8 is refused rather than stored with
            // replacement characters.
            val text = decodeUtf8(bytes)
            if (text == null || text.contains('\u0000')) {
                return UploadResult.Rejected(422, "INVALID_TEXT_ATTACHMENT", "$fileName is not valid UTF-8 text")
            }
            // Text that is only whitespace, e.g. "\n\n  ", is refused.
            if (text.isBlank()) return UploadResult.Rejected(422, "EMPTY_TEXT_ATTACHMENT", "$fileName holds no text")
        } else if (bytes.size > MAX_FILE_BYTES) {
            return UploadResult.Rejected(413, "ATTACHMENT_TOO_LARGE", "Attachments may be at most ${MAX_FILE_BYTES / (1024 * 1024)} MiB")
        }
        // The 32-byte digest becomes 64 lower-case hex characters, which serve as the stored
        // file's name.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val store = File(storageRoot).also { it.mkdirs() }
        val target = File(store, sha)
        // Identical bytes are written only once, so every record with this hash shares one file.
        if (!target.exists()) {
            // The bytes are written under a unique temporary name and renamed into place, so the
            // hash name never points at a half-written file.
            val temporary = File(store, "$sha.${UUID.randomUUID()}.part")
            temporary.writeBytes(bytes)
            // If the rename fails, the temporary file is removed so no .part file stays in the
            // store.
            if (!temporary.renameTo(target)) temporary.delete()
        }
        // Only the last path segment of the uploaded name is kept, e.g. "a/b/report.csv" is stored
        // as "report.csv".
        val attachment = AttachmentDto(
            "att-" + UUID.randomUUID(), conversationId, File(fileName).name, type, bytes.size.toLong(), sha, Clock.System.now(),
        )
        repo.insert(attachment)
        return UploadResult.Ready(attachment)
    }

    fun get(id: String, conversationId: String): AttachmentDto? = repo.get(id, conversationId)

    /** The stored bytes of an attachment of [conversationId]. */
    fun bytes(id: String, conversationId: String): ByteArray? =
        get(id, conversationId)?.let { File(storageRoot, it.sha256).takeIf(File::exists)?.readBytes() }

    private fun isText(type: String, fileName: String) =
        type.startsWith("text/") || fileName.substringAfterLast('.', "").lowercase() in setOf("csv", "md", "markdown", "txt")

    /**
     * REPORT makes malformed or unmappable input throw CharacterCodingException instead of being
     * replaced, and that exception becomes null.
     */
    private fun decodeUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        null
    }

    companion object {
        /** The service with its collaborators named as the live grounding run names them. */
        operator fun invoke(
            attachments: AttachmentRepository,
            conversations: ConversationRepository,
            realtime: RealtimeBroadcaster,
            storageRoot: String,
        ) = AttachmentService(attachments, conversations, realtime, storageRoot)

        /**
         * 2 MiB is 2,097,152 bytes, which the refusal message shows as 2048 KiB. 25 MiB is
         * 26,214,400 bytes.
         */
        const val MAX_TEXT_BYTES = 2 * 1024 * 1024
        const val MAX_FILE_BYTES = 25 * 1024 * 1024
    }
}
