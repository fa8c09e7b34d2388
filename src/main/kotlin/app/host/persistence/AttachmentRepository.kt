package app.host.persistence

import app.shared.contracts.http.AttachmentDto
import kotlinx.datetime.Instant

/** Attachment records of conversations; the bytes live in the attachment store, named by hash. */
class AttachmentRepository(private val database: Database) {
    fun insert(attachment: AttachmentDto) = database.withConnection { c ->
        c.sqlUpdate(
            "INSERT INTO attachment(id,conversation_id,file_name,mime_type,size_bytes,sha256,created_at) VALUES(?,?,?,?,?,?,?)",
            attachment.id, attachment.conversationId, attachment.fileName, attachment.mimeType, attachment.sizeBytes,
            attachment.sha256, attachment.createdAt.toString(),
        )
    }

    /** The attachment [id] when it belongs to [conversationId]. */
    fun get(id: String, conversationId: String): AttachmentDto? = database.withConnection { c ->
        c.sqlQuery("SELECT * FROM attachment WHERE id = ? AND conversation_id = ?", id, conversationId) { row ->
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
}
