/*
 * Stores each chat document as one row holding its serialized DTO together with the request key
 * that saved it. Reads find the row by document id or by that key and decode the payload column
 * back into the DTO.
 */
package app.host.persistence

import app.shared.contracts.http.ChatDocumentDto
import kotlinx.serialization.encodeToString

/** Documents saved from chats, each kept as its JSON under the request key that saved it. */
class ChatDocumentRepository(private val database: Database) {

    fun insert(document: ChatDocumentDto, idempotencyKey: String) = database.transaction { c ->
        c.update(
            "INSERT INTO chat_document(id,conversation_id,idempotency_key,payload,created_at) VALUES(?,?,?,?,?)",
            document.id, document.conversationId, idempotencyKey, storedJson.encodeToString(document), document.createdAt.toString(),
        )
    }

    fun byId(id: String): ChatDocumentDto? = database.withConnection { c ->
        c.query("SELECT payload FROM chat_document WHERE id = ?", id) { storedJson.decodeFromString<ChatDocumentDto>(it.getString(1)) }.firstOrNull()
    }

    /**
     * Looks up a replay by request key. If several rows carry the key, firstOrNull returns only
     * the first the query yields, and it returns null when none does.
     */
    fun byKey(idempotencyKey: String): ChatDocumentDto? = database.withConnection { c ->
        c.query("SELECT payload FROM chat_document WHERE idempotency_key = ?", idempotencyKey) {
            storedJson.decodeFromString<ChatDocumentDto>(it.getString(1))
        }.firstOrNull()
    }
}
