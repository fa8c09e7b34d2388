package app.host.persistence

import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.MessageDto
import app.shared.domain.MemberKind
import kotlinx.serialization.encodeToString

/**
 * Executive admissions to chats. A join, the executive's membership and the notice that tells the
 * chat are written in one transaction, so a chat never shows an executive without its admission.
 */
class ExecutiveChatJoinRepository(private val database: Database) {
    /**
     * This shares the same Database, so its writes in admit join the caller's transaction.
     */
    private val conversations = ConversationRepository(database)

    /** The admission of [conversationId]'s executive, or null when none joined. */
    operator fun get(conversationId: String): ExecutiveChatJoinDto? = database.withConnection { c ->
        c.query("SELECT payload FROM executive_chat_join WHERE conversation_id = ?", conversationId) {
            storedJson.decodeFromString<ExecutiveChatJoinDto>(it.getString(1))
        }.firstOrNull()
    }

    /** The admission a request key created, or null when the key is new. */
    fun byKey(idempotencyKey: String): ExecutiveChatJoinDto? = database.withConnection { c ->
        c.query("SELECT payload FROM executive_chat_join WHERE idempotency_key = ?", idempotencyKey) {
            storedJson.decodeFromString<ExecutiveChatJoinDto>(it.getString(1))
        }.firstOrNull()
    }

    /** Stores [join] with the executive's membership and the chat's [notice] of it. */
    fun admit(join: ExecutiveChatJoinDto, notice: MessageDto) = database.transaction { c ->
        c.update(
            "INSERT INTO executive_chat_join(conversation_id,id,executive_id,idempotency_key,payload,created_at) VALUES(?,?,?,?,?,?)",
            join.conversationId, join.id, join.executiveId, join.idempotencyKey, storedJson.encodeToString(join), join.joinedAt.toString(),
        )
        // This is reached only if the join row was inserted. conversation_id is that row's key and
        // idempotency_key is unique, so a second admission throws and none of the three writes
        // stays.
        c.update(
            "INSERT INTO conversation_member(id,conversation_id,kind,ref_id,display_name,joined_at) VALUES(?,?,?,?,?,?)",
            "member-${join.id}", join.conversationId, MemberKind.EXECUTIVE.name, join.executiveId, join.executiveName,
            ConversationRepository.sortable(join.joinedAt, 1),
        )
        // nextSeq reads through c, inside this transaction, before the notice is inserted.
        conversations.insertMessage(c, notice, conversations.nextSeq(c, join.conversationId))
    }

    /** Keeps the authority's decision for a governed run, allowed or not. */
    fun recordAuthorization(runId: String, conversationId: String, allowed: Boolean, payload: String) = database.transaction { c ->
        c.update("DELETE FROM executive_chat_authorization WHERE run_id = ?", runId)
        // Delete then insert keeps one decision per run; a later decision replaces the earlier
        // one.
        c.update(
            "INSERT INTO executive_chat_authorization(run_id,conversation_id,allowed,payload,created_at) VALUES(?,?,?,?,?)",
            runId, conversationId, allowed, payload, ConversationRepository.now(),
        )
    }
}
