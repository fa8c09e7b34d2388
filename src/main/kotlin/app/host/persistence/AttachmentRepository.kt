package app.host.persistence

import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import kotlinx.datetime.Instant

/** Attachment records of conversations; the bytes live in the attachment store, named by hash. */
class AttachmentRepository(private val database: Database) {
    /**
     * Writes only the columns of the DTO.
     */
    fun insert(attachment: AttachmentDto) = database.withConnection { c ->
        c.update(
            "INSERT INTO attachment(id,conversation_id,file_name,mime_type,size_bytes,sha256,created_at) VALUES(?,?,?,?,?,?,?)",
            attachment.id, attachment.conversationId, attachment.fileName, attachment.mimeType, attachment.sizeBytes,
            attachment.sha256, attachment.createdAt.toString(),
        )
    }

    /** The attachment [id] when it belongs to [conversationId]. */
    fun get(id: String, conversationId: String): AttachmentDto? = database.withConnection { c ->
        c.query("SELECT * FROM attachment WHERE id = ? AND conversation_id = ?", id, conversationId) { row ->
            AttachmentDto(
                id = row.getString("id"),
                conversationId = row.getString("conversation_id"),
                fileName = row.getString("file_name"),
                mimeType = row.getString("mime_type"),
                sizeBytes = row.getLong("size_bytes"),
                sha256 = row.getString("sha256"),
                createdAt = Instant.parse(row.getString("created_at")),
            )
        }.firstOrNull()
    }

    /** An attachment as the store keeps it: its bytes are the file [storedFileName] (the hash). */
    data class StoredAttachment(
        val attachmentId: String,
        val conversationId: String,
        val kind: AttachmentKindDto,
        val originalFileName: String,
        val storedFileName: String,
        val mimeType: String,
        val sizeBytes: Long,
        val sha256: String,
        val extractedText: String?,
        val summary: String?,
        val safetyWarning: Boolean,
        val state: AttachmentStateDto,
        val uploadedByUserId: String,
        val createdAt: Instant,
    )

    /**
     * Kind, state, summary, extracted text, uploader and storedFileName are not written.
     * referencedStoredFileNames treats sha256 as the file name.
     */
    fun insert(attachment: StoredAttachment) = insert(
        AttachmentDto(
            attachment.attachmentId, attachment.conversationId, attachment.originalFileName, attachment.mimeType,
            attachment.sizeBytes, attachment.sha256, attachment.createdAt,
        ),
    )

    /**
     * Ids of the attachments sent with the messages of [conversationId] up to and including
     * [messageId], in the order they were first sent, so a later turn still sees earlier files.
     */
    fun attachedUpTo(conversationId: String, messageId: String): List<String> = database.withConnection { c ->
        c.query(
            """SELECT ma.attachment_id FROM message_attachment ma JOIN message m ON m.id = ma.message_id
               JOIN attachment a ON a.id = ma.attachment_id WHERE m.conversation_id = ? AND m.seq <= (SELECT seq FROM message WHERE id = ? AND conversation_id = ?)
               ORDER BY m.seq, a.created_at, a.id""",
            conversationId, messageId, conversationId,
        ) { it.getString(1) }.distinct()
    }

    /**
     * Counts every attachment record across all conversations.
     */
    fun count(): Long = database.withConnection { c -> c.query("SELECT COUNT(*) FROM attachment") { it.getLong(1) }.single() }

    /** Names of the stored attachment files some record refers to; storage cleanup never deletes these. */
    fun referencedStoredFileNames(): Set<String> = database.withConnection { c ->
        c.query("SELECT DISTINCT sha256 FROM attachment") { it.getString(1) }.toSet()
    }
}
