package app.host.persistence

import app.shared.domain.KnowledgeNote
import kotlinx.serialization.json.Json

/** The company brain's notes, per tenant. */
class KnowledgeBrainRepository(private val database: Database) {

    fun saveNote(note: KnowledgeNote) = database.transaction { connection ->
        connection.update("DELETE FROM knowledge_brain_note WHERE note_id = ? AND tenant_id = ?", note.noteId, note.tenantId)
        connection.update(
            "INSERT INTO knowledge_brain_note(note_id, tenant_id, created_at, body) VALUES (?,?,?,?)",
            note.noteId, note.tenantId, note.createdAt.toString(), Json.encodeToString(KnowledgeNote.serializer(), note),
        )
        Unit
    }

    fun loadNote(noteId: String, tenantId: String): KnowledgeNote? = database.withConnection { connection ->
        connection.query("SELECT body FROM knowledge_brain_note WHERE note_id = ? AND tenant_id = ?", noteId, tenantId) {
            Json.decodeFromString(KnowledgeNote.serializer(), it.getString("body"))
        }.firstOrNull()
    }
}
