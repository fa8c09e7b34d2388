package app.host.persistence

import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMemberDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.MessagePageDto
import app.shared.contracts.http.ModelResponseProvenanceDto
import app.shared.contracts.http.ModelResponseStateDto
import app.shared.contracts.http.QuickChatConfigurationDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.domain.MemberKind
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID

/** A request key was already used for a different request (or for a chat that is gone). */
class ConversationIdempotencyConflict(message: String) : RuntimeException(message)

/** A recorded request key: which chat it belonged to, what it asked and what it produced. */
data class StoredRequest(val conversationId: String, val fingerprint: String, val resultId: String?)

/**
 * Conversations, their members and messages. Every write that a client may repeat is keyed in
 * `conversation_request`; those keys outlive the chat so a deleted chat can never be recreated or
 * written to by replaying an old request.
 */
class ConversationRepository(private val database: Database) {

    fun ensureWorkspace(id: String, label: String, rootPath: String) = database.withConnection { c ->
        if (c.sqlQuery("SELECT 1 FROM workspace WHERE id = ?", id) { 1 }.isEmpty()) {
            c.sqlUpdate("INSERT INTO workspace(id,label,root_path,created_at) VALUES(?,?,?,?)", id, label, rootPath, now())
        }
    }

    fun ensureUser(id: String, displayName: String) = database.withConnection { c ->
        if (c.sqlQuery("SELECT 1 FROM app_user WHERE id = ?", id) { 1 }.isEmpty()) {
            c.sqlUpdate("INSERT INTO app_user(id,display_name,created_at) VALUES(?,?,?)", id, displayName, now())
        }
    }

    /**
     * Creates a chat for [userId] with its agent members, or returns the chat an identical earlier
     * request with [idempotencyKey] created. A key reused for a different request, or for a chat
     * that has been deleted, throws [ConversationIdempotencyConflict].
     */
    fun createConversation(
        idempotencyKey: String,
        type: ConversationType,
        title: String?,
        memberAgentIds: List<String>,
        userId: String,
        mode: ConversationMode = ConversationMode.AGENT,
        quickChatConfiguration: QuickChatConfigurationDto? = null,
    ): String = database.transaction { c ->
        val fingerprint = storedJson.encodeToString(
            listOf(type.name, title.orEmpty(), memberAgentIds.joinToString(","), mode.name,
                quickChatConfiguration?.let { storedJson.encodeToString(it) }.orEmpty()),
        )
        request(c, CREATE, idempotencyKey)?.let { stored ->
            if (stored.fingerprint != fingerprint || !exists(c, stored.conversationId)) {
                throw ConversationIdempotencyConflict("Request key $idempotencyKey was already used for another conversation request")
            }
            return@transaction stored.conversationId
        }
        val id = "conv-" + UUID.randomUUID()
        val at = now()
        val quick = mode == ConversationMode.QUICK_CHAT
        c.sqlUpdate(
            "INSERT INTO conversation(id,type,mode,title,title_origin,archived,created_by,quick_chat_configuration," +
                "quick_chat_revision,created_at,updated_at) VALUES(?,?,?,?,?,0,?,?,?,?,?)",
            id, type.name, mode.name, title ?: DEFAULT_TITLE, if (title == null) "DEFAULT" else "USER", userId,
            if (quick) storedJson.encodeToString(quickChatConfiguration ?: QuickChatConfigurationDto()) else null,
            if (quick) 1L else null, at, at,
        )
        val userName = c.sqlQuery("SELECT display_name FROM app_user WHERE id = ?", userId) { it.getString(1) }.firstOrNull() ?: "You"
        addMember(c, id, userId, MemberKind.USER, userName, 0)
        memberAgentIds.forEachIndexed { index, agentId -> addMember(c, id, agentId, MemberKind.AGENT, agentId, index + 1) }
        recordRequest(c, CREATE, idempotencyKey, id, fingerprint, id)
        id
    }

    /** Creates the workspace's root chat [id] (an agent chat without agents yet) unless it exists. */
    fun ensureRootConversation(id: String, workspaceId: String, userId: String) = database.transaction { c ->
        if (exists(c, id)) return@transaction
        val at = now()
        c.sqlUpdate(
            "INSERT INTO conversation(id,type,mode,title,title_origin,archived,created_by,created_at,updated_at) VALUES(?,?,?,?,'USER',0,?,?,?)",
            id, ConversationType.GROUP.name, ConversationMode.AGENT.name, workspaceId, userId, at, at,
        )
        val userName = c.sqlQuery("SELECT display_name FROM app_user WHERE id = ?", userId) { it.getString(1) }.firstOrNull() ?: "You"
        addMember(c, id, userId, MemberKind.USER, userName, 0)
    }

    /** Whether a reply is still being produced in the chat. */
    fun hasActiveRun(conversationId: String): Boolean = database.withConnection { c ->
        c.sqlQuery(
            "SELECT 1 FROM quick_chat_run WHERE conversation_id = ? AND status IN ('STARTING','STREAMING')",
            conversationId,
        ) { 1 }.isNotEmpty()
    }

    private fun addMember(c: Connection, conversationId: String, memberId: String, kind: MemberKind, name: String, position: Int) =
        c.sqlUpdate(
            "INSERT INTO conversation_member(conversation_id,member_id,member_kind,display_name,position) VALUES(?,?,?,?,?)",
            conversationId, memberId, kind.name, name, position,
        )

    fun conversationExists(id: String): Boolean = database.withConnection { exists(it, id) }

    private fun exists(c: Connection, id: String) = c.sqlQuery("SELECT 1 FROM conversation WHERE id = ?", id) { 1 }.isNotEmpty()

    /** The chat as its member [userId] sees it; null when it does not exist or the user is not a member. */
    fun getConversation(id: String, userId: String): ConversationDetailDto? = database.withConnection { c ->
        val members = members(c, id)
        if (members.none { it.id == userId }) return@withConnection null
        c.sqlQuery("SELECT * FROM conversation WHERE id = ?", id) { row ->
            ConversationDetailDto(
                id = row.getString("id"),
                type = ConversationType.valueOf(row.getString("type")),
                mode = ConversationMode.valueOf(row.getString("mode")),
                title = row.getString("title"),
                archived = row.getInt("archived") != 0,
                members = members,
                quickChatSettings = settings(row),
                createdAt = Instant.parse(row.getString("created_at")),
                updatedAt = Instant.parse(row.getString("updated_at")),
            )
        }.firstOrNull()
    }

    /**
     * Every chat [userId] belongs to (every chat of the host for an admin), most recently changed
     * first, in one query.
     */
    fun listConversations(userId: String, isAdmin: Boolean = false): List<ConversationDto> = database.withConnection { c ->
        c.sqlQuery(
            "SELECT c.*, (SELECT m.body FROM message m WHERE m.conversation_id = c.id ORDER BY m.seq DESC LIMIT 1) AS last_body, " +
                "(SELECT m.created_at FROM message m WHERE m.conversation_id = c.id ORDER BY m.seq DESC LIMIT 1) AS last_at " +
                "FROM conversation c WHERE ? = 1 OR EXISTS (SELECT 1 FROM conversation_member cm " +
                "WHERE cm.conversation_id = c.id AND cm.member_id = ?) ORDER BY c.updated_at DESC, c.id",
            isAdmin, userId,
        ) { row ->
            ConversationDto(
                id = row.getString("id"),
                type = ConversationType.valueOf(row.getString("type")),
                mode = ConversationMode.valueOf(row.getString("mode")),
                title = row.getString("title"),
                archived = row.getInt("archived") != 0,
                lastMessagePreview = row.getString("last_body")?.replace('\n', ' '),
                lastMessageAt = row.getString("last_at")?.let(Instant::parse),
                updatedAt = Instant.parse(row.getString("updated_at")),
            )
        }
    }

    fun listMembers(id: String): List<ConversationMemberDto> = database.withConnection { members(it, id) }

    private fun members(c: Connection, id: String) = c.sqlQuery(
        "SELECT member_id, member_kind, display_name FROM conversation_member WHERE conversation_id = ? ORDER BY position",
        id,
    ) { ConversationMemberDto(it.getString(1), MemberKind.valueOf(it.getString(2)), it.getString(3)) }

    /** Ids of the agents taking part in any conversation; quick chats never add one. */
    fun listAgents(): List<String> = database.withConnection { c ->
        c.sqlQuery("SELECT DISTINCT member_id FROM conversation_member WHERE member_kind = 'AGENT' ORDER BY member_id") { it.getString(1) }
    }

    private fun settings(row: ResultSet): QuickChatSettingsDto? {
        val json = row.getString("quick_chat_configuration") ?: return null
        return QuickChatSettingsDto(row.getLong("quick_chat_revision"), storedJson.decodeFromString(json))
    }

    fun quickChatSettings(id: String): QuickChatSettingsDto? = database.withConnection { c ->
        c.sqlQuery("SELECT quick_chat_configuration, quick_chat_revision FROM conversation WHERE id = ?", id) { settings(it) }.firstOrNull()
    }

    fun conversationMode(id: String): ConversationMode? = database.withConnection { c ->
        c.sqlQuery("SELECT mode FROM conversation WHERE id = ?", id) { ConversationMode.valueOf(it.getString(1)) }.firstOrNull()
    }

    /**
     * Replaces the chat's settings (and title, if given) only when [expectedRevision] is still
     * current; returns the new revision, or null when the revision was stale.
     */
    fun updateQuickChatSettings(id: String, expectedRevision: Long, configuration: QuickChatConfigurationDto, title: String?): Long? =
        database.transaction { c ->
            val changed = c.sqlUpdate(
                "UPDATE conversation SET quick_chat_configuration = ?, quick_chat_revision = quick_chat_revision + 1, updated_at = ?" +
                    (if (title != null) ", title = ?, title_origin = 'USER'" else "") +
                    " WHERE id = ? AND quick_chat_revision = ?",
                *listOfNotNull(storedJson.encodeToString(configuration), now(), title, id, expectedRevision).toTypedArray(),
            )
            if (changed == 0) null else expectedRevision + 1
        }

    /** A user rename (which always wins over automatic titles) and/or archiving. */
    fun updateConversation(id: String, title: String?, archived: Boolean?): Boolean = database.transaction { c ->
        var changed = exists(c, id)
        if (title != null) changed = c.sqlUpdate("UPDATE conversation SET title = ?, title_origin = 'USER', updated_at = ? WHERE id = ?", title, now(), id) > 0
        if (archived != null) changed = c.sqlUpdate("UPDATE conversation SET archived = ?, updated_at = ? WHERE id = ?", archived, now(), id) > 0
        changed
    }

    fun titleOrigin(id: String): String? = database.withConnection { c ->
        c.sqlQuery("SELECT title_origin FROM conversation WHERE id = ?", id) { it.getString(1) }.firstOrNull()
    }

    /** Claims the chat's one automatic title: true only for the caller that moved it from DEFAULT. */
    fun claimAutoTitle(id: String): Boolean = database.withConnection { c ->
        c.sqlUpdate("UPDATE conversation SET title_origin = 'CLAIMED' WHERE id = ? AND title_origin = 'DEFAULT'", id) == 1
    }

    /** Sets a claimed title; a user rename in between has moved the origin away, and then wins. */
    fun completeAutoTitle(id: String, title: String, origin: String = "AUTOMATIC"): Boolean = database.withConnection { c ->
        c.sqlUpdate(
            "UPDATE conversation SET title = ?, title_origin = ?, updated_at = ? WHERE id = ? AND title_origin = 'CLAIMED'",
            title, origin, now(), id,
        ) == 1
    }

    /** Chats whose title claim never completed (the process stopped while generating). */
    fun claimedTitles(): List<String> = database.withConnection { c ->
        c.sqlQuery("SELECT id FROM conversation WHERE title_origin = 'CLAIMED'") { it.getString(1) }
    }

    fun nextSeq(conversationId: String): Long = database.withConnection { nextSeq(it, conversationId) }

    internal fun nextSeq(c: Connection, conversationId: String): Long =
        c.sqlQuery("SELECT COALESCE(MAX(seq), 0) + 1 FROM message WHERE conversation_id = ?", conversationId) { it.getLong(1) }.first()

    fun appendMessage(message: MessageDto, seq: Long) = database.transaction { c -> insertMessage(c, message, seq) }

    internal fun insertMessage(c: Connection, message: MessageDto, seq: Long) {
        c.sqlUpdate(
            "INSERT INTO message(id,conversation_id,seq,author_id,author_kind,author_name,kind,body,agent_run_id," +
                "model_response_state,model_response_provenance,created_at,author_avatar_color) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
            message.id, message.conversationId, seq, message.authorId, message.authorKind.name, message.authorName,
            message.kind.name, message.body, message.modelResponseProvenance?.runId,
            message.modelResponseState?.let { storedJson.encodeToString(it) },
            message.modelResponseProvenance?.let { storedJson.encodeToString(it) },
            message.createdAt.toString(), message.authorAvatarColor,
        )
        c.sqlUpdate("INSERT INTO message_fts(message_id,conversation_id,body) VALUES(?,?,?)", message.id, message.conversationId, message.body)
        message.attachmentIds.forEach {
            c.sqlUpdate("INSERT INTO message_attachment(message_id,attachment_id) VALUES(?,?)", message.id, it)
        }
        c.sqlUpdate("UPDATE conversation SET updated_at = ? WHERE id = ?", message.createdAt.toString(), message.conversationId)
    }

    /** Rewrites a streamed reply's body and state together, so readers never see one without the other. */
    internal fun updateModelMessage(c: Connection, messageId: String, body: String, state: ModelResponseStateDto) {
        c.sqlUpdate(
            "UPDATE message SET body = ?, model_response_state = ? WHERE id = ?",
            body, storedJson.encodeToString(state), messageId,
        )
        c.sqlUpdate("UPDATE message_fts SET body = ? WHERE message_id = ?", body, messageId)
    }

    fun listMessages(conversationId: String): List<MessageDto> = database.withConnection { c ->
        c.sqlQuery("SELECT * FROM message WHERE conversation_id = ? ORDER BY seq", conversationId) { message(c, it) }
    }

    fun messageById(id: String): MessageDto? = database.withConnection { c ->
        c.sqlQuery("SELECT * FROM message WHERE id = ?", id) { message(c, it) }.firstOrNull()
    }

    /** Up to [limit] messages before sequence [beforeSeq] (the newest when null), oldest first. */
    fun messagePageBeforeCursor(conversationId: String, beforeSeq: Long?, limit: Int): MessagePageDto = database.withConnection { c ->
        val rows = c.sqlQuery(
            "SELECT * FROM message WHERE conversation_id = ? AND seq < ? ORDER BY seq DESC LIMIT ?",
            conversationId, beforeSeq ?: Long.MAX_VALUE, limit + 1,
        ) { message(c, it) }
        MessagePageDto(rows.take(limit).reversed(), rows.size > limit)
    }

    internal fun message(c: Connection, row: ResultSet): MessageDto {
        val id = row.getString("id")
        return MessageDto(
            id = id,
            conversationId = row.getString("conversation_id"),
            authorId = row.getString("author_id"),
            authorKind = MemberKind.valueOf(row.getString("author_kind")),
            authorName = row.getString("author_name"),
            kind = MessageKind.valueOf(row.getString("kind")),
            body = row.getString("body"),
            createdAt = Instant.parse(row.getString("created_at")),
            attachmentIds = c.sqlQuery("SELECT attachment_id FROM message_attachment WHERE message_id = ? ORDER BY attachment_id", id) { it.getString(1) },
            modelResponseState = row.getString("model_response_state")?.let { storedJson.decodeFromString<ModelResponseStateDto>(it) },
            modelResponseProvenance = row.getString("model_response_provenance")?.let { storedJson.decodeFromString<ModelResponseProvenanceDto>(it) },
            authorAvatarColor = row.getString("author_avatar_color"),
        )
    }

    fun request(scope: String, key: String): StoredRequest? = database.withConnection { request(it, scope, key) }

    internal fun request(c: Connection, scope: String, key: String): StoredRequest? = c.sqlQuery(
        "SELECT conversation_id, fingerprint, result_id FROM conversation_request WHERE scope = ? AND idempotency_key = ?",
        scope, key,
    ) { StoredRequest(it.getString(1), it.getString(2), it.getString(3)) }.firstOrNull()

    internal fun recordRequest(c: Connection, scope: String, key: String, conversationId: String, fingerprint: String, resultId: String?) {
        c.sqlUpdate(
            "INSERT INTO conversation_request(scope,idempotency_key,conversation_id,fingerprint,result_id,created_at) VALUES(?,?,?,?,?,?)",
            scope, key, conversationId, fingerprint, resultId, now(),
        )
    }

    /**
     * Stores a user message under [idempotencyKey] in one transaction; an identical earlier post to
     * the same chat returns its message id instead of storing a second one.
     */
    fun postUserMessage(conversationId: String, idempotencyKey: String, userId: String, content: String, attachmentIds: List<String>): PostOutcome =
        database.transaction { c ->
            val fingerprint = storedJson.encodeToString(listOf(content) + attachmentIds)
            request(c, MESSAGE, idempotencyKey)?.let { stored ->
                return@transaction when {
                    stored.conversationId != conversationId || !exists(c, conversationId) -> PostOutcome.OtherChat
                    stored.fingerprint != fingerprint -> PostOutcome.Conflict
                    else -> PostOutcome.Stored(stored.resultId!!, replayed = true)
                }
            }
            if (!exists(c, conversationId)) return@transaction PostOutcome.OtherChat
            val name = c.sqlQuery("SELECT display_name FROM conversation_member WHERE conversation_id = ? AND member_id = ?", conversationId, userId) {
                it.getString(1)
            }.firstOrNull() ?: "You"
            val message = MessageDto(
                "msg-" + UUID.randomUUID(), conversationId, userId, MemberKind.USER, name, MessageKind.HUMAN, content,
                Clock.System.now(), attachmentIds,
            )
            insertMessage(c, message, nextSeq(c, conversationId))
            recordRequest(c, MESSAGE, idempotencyKey, conversationId, fingerprint, message.id)
            PostOutcome.Stored(message.id, replayed = false)
        }

    sealed interface PostOutcome {
        data class Stored(val messageId: String, val replayed: Boolean) : PostOutcome
        /** The key belongs to another (or a deleted) chat. */
        data object OtherChat : PostOutcome
        /** The key was used in this chat for a different message. */
        data object Conflict : PostOutcome
    }

    /** Governed sessions make a chat an audit record: it may be archived, never destroyed. */
    fun hasGovernedSession(conversationId: String): Boolean = database.withConnection { c ->
        c.sqlQuery("SELECT 1 FROM session WHERE conversation_id = ?", conversationId) { 1 }.isNotEmpty()
    }

    /**
     * Deletes the chat and everything it owns in one transaction, records the deletion and its
     * request key, and removes the conversation row last, so a failure anywhere rolls it all back.
     */
    fun deleteConversation(id: String, idempotencyKey: String) = database.transaction { c ->
        val messages = "SELECT id FROM message WHERE conversation_id = ?"
        c.sqlUpdate("DELETE FROM message_attachment WHERE message_id IN ($messages)", id)
        c.sqlUpdate("DELETE FROM message_fts WHERE conversation_id = ?", id)
        c.sqlUpdate("DELETE FROM message WHERE conversation_id = ?", id)
        c.sqlUpdate("DELETE FROM quick_chat_run WHERE conversation_id = ?", id)
        c.sqlUpdate("DELETE FROM attachment WHERE conversation_id = ?", id)
        c.sqlUpdate("DELETE FROM conversation_member WHERE conversation_id = ?", id)
        c.sqlUpdate("INSERT INTO conversation_deletion(conversation_id,idempotency_key,deleted_at) VALUES(?,?,?)", id, idempotencyKey, now())
        recordRequest(c, DELETE, idempotencyKey, id, id, id)
        c.sqlUpdate("DELETE FROM conversation WHERE id = ?", id)
    }

    companion object {
        const val DEFAULT_TITLE = "New chat"
        const val CREATE = "CREATE"
        const val MESSAGE = "MESSAGE"
        const val DELETE = "DELETE"
        const val RUN = "RUN"
        const val SETTINGS = "SETTINGS"

        internal fun now(): String = Clock.System.now().toString()
    }
}
