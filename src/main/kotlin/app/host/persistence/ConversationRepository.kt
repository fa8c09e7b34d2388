package app.host.persistence

import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ExecutiveChatJoinDto
import app.shared.contracts.http.ExecutiveProvenanceDto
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
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.domain.MemberKind
import app.shared.contracts.http.ConversationMemberSummaryDto
import app.shared.contracts.http.ConversationPageDto
import app.shared.contracts.http.MessageCursorPageDto
import app.shared.contracts.http.ModelStateDto
import app.shared.contracts.http.PresenceDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import java.sql.Connection
import java.sql.ResultSet
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.security.MessageDigest
import java.util.Base64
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

    /**
     * Check then insert: calling it again for an existing id changes nothing, including the label
     * and root path.
     */
    fun ensureWorkspace(id: String, label: String, rootPath: String) = database.withConnection { c ->
        if (c.query("SELECT 1 FROM workspace WHERE id = ?", id) { 1 }.isEmpty()) {
            c.update("INSERT INTO workspace(id,label,root_path,created_at) VALUES(?,?,?,?)", id, label, rootPath, now())
        }
    }

    /** The workspace this host serves: the first one created. */
    fun workspaceId(): String = database.withConnection { c ->
        c.query("SELECT id FROM workspace ORDER BY created_at, id") { it.getString(1) }.firstOrNull()
    } ?: error("No workspace has been created")

    /**
     * Likewise, an existing user keeps its display name.
     */
    fun ensureUser(id: String, displayName: String) = database.withConnection { c ->
        if (c.query("SELECT 1 FROM user_profile WHERE id = ?", id) { 1 }.isEmpty()) {
            c.update("INSERT INTO user_profile(id,display_name,created_at) VALUES(?,?,?)", id, displayName, now())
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
        conversationId: String? = null,
    ): String = database.transaction { c ->
        val fingerprint = storedJson.encodeToString(
            listOf(type.name, title.orEmpty(), memberAgentIds.joinToString(","), mode.name,
                quickChatConfiguration?.let { storedJson.encodeToString(it) }.orEmpty()),
        )
        // A key already recorded under CREATE answers the chat it made, but only for the same
        // fingerprint and while that chat still exists. The request row outlives the chat, so
        // replaying after a delete is refused instead of recreating the chat.
        request(c, CREATE, idempotencyKey)?.let { stored ->
            if (stored.fingerprint != fingerprint || !exists(c, stored.conversationId)) {
                throw ConversationIdempotencyConflict("Request key $idempotencyKey was already used for another conversation request")
            }
            return@transaction stored.conversationId
        }
        // [conversationId] lets the caller choose the id; otherwise a random one is made.
        val id = conversationId ?: ("conv-" + UUID.randomUUID())
        val at = now()
        val quick = mode == ConversationMode.QUICK_CHAT
        // A missing title stores DEFAULT_TITLE with origin DEFAULT, which claimAutoTitle looks
        // for; a given title has origin USER and is never replaced automatically. Quick chats
        // start at settings revision 1, with the default configuration when none is given. Other
        // modes store no settings.
        c.update(
            "INSERT INTO conversation(id,type,mode,title,title_origin,created_by,quick_chat_configuration," +
                "quick_chat_revision,created_at,updated_at,is_group,last_activity_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
            id, type.name, mode.name, title ?: DEFAULT_TITLE, if (title == null) "DEFAULT" else "USER", userId,
            if (quick) storedJson.encodeToString(quickChatConfiguration ?: QuickChatConfigurationDto()) else null,
            if (quick) 1L else null, at, at, type == ConversationType.GROUP, sortable(Clock.System.now()),
        )
        // A user without a profile row is shown as "You".
        val userName = c.query("SELECT display_name FROM user_profile WHERE id = ?", userId) { it.getString(1) }.firstOrNull() ?: "You"
        // Position 0 for the user and 1, 2, ... for the agents, so ordering by joined_at keeps
        // this order.
        addMember(c, id, userId, MemberKind.USER, userName, 0)
        memberAgentIds.forEachIndexed { index, agentId -> addMember(c, id, agentId, MemberKind.AGENT, agentId, index + 1) }
        c.update("INSERT INTO conversation_user_state(conversation_id,user_id) VALUES(?,?)", id, userId)
        // Recorded in the same transaction as the chat, so the key and its chat are committed
        // together or not at all.
        recordRequest(c, CREATE, idempotencyKey, id, fingerprint, id)
        id
    }

    /** [createConversation] by its owner [ownerUserId], with the agents [participants]. */
    fun createConversation(
        idempotencyKey: String,
        type: ConversationType,
        title: String?,
        participants: List<String>,
        ownerUserId: String,
    ): String = createConversation(
        idempotencyKey = idempotencyKey, type = type, title = title, memberAgentIds = participants, userId = ownerUserId,
    )

    /** [createConversation] under the chosen [id] (also its request key), by [createdBy], with the agents [participantIds]. */
    fun createConversation(id: String, type: ConversationType, title: String?, participantIds: Collection<String>, createdBy: String): String =
        createConversation(id, type, title, participantIds.toList(), createdBy, conversationId = id)

    /** Creates the workspace's root chat [id] (an agent chat without agents yet) unless it exists. */
    fun ensureRootConversation(id: String, workspaceId: String, userId: String) = database.transaction { c ->
        if (exists(c, id)) return@transaction
        // The root chat is titled with the workspace id, with origin USER so no automatic title
        // replaces it. It is a group whose only member is the user.
        val at = now()
        c.update(
            "INSERT INTO conversation(id,type,mode,title,title_origin,created_by,created_at,updated_at,workspace_id,is_group,last_activity_at) " +
                "VALUES(?,?,?,?,'USER',?,?,?,?,1,?)",
            id, ConversationType.GROUP.name, ConversationMode.AGENT.name, workspaceId, userId, at, at, workspaceId, sortable(Clock.System.now()),
        )
        val userName = c.query("SELECT display_name FROM user_profile WHERE id = ?", userId) { it.getString(1) }.firstOrNull() ?: "You"
        addMember(c, id, userId, MemberKind.USER, userName, 0)
    }

    /** Whether a reply is still being produced in the chat. */
    fun hasActiveRun(conversationId: String): Boolean = database.withConnection { c ->
        c.query(
            "SELECT 1 FROM quick_chat_run WHERE conversation_id = ? AND status IN ('STARTING','STREAMING')",
            conversationId,
        ) { 1 }.isNotEmpty()
    }

    /** Members join in list order: each one's join time is one nanosecond after the previous. */
    private fun addMember(c: Connection, conversationId: String, memberId: String, kind: MemberKind, name: String, position: Int) =
        c.update(
            "INSERT INTO conversation_member(id,conversation_id,kind,ref_id,display_name,joined_at) VALUES(?,?,?,?,?,?)",
            "cm-" + UUID.randomUUID(), conversationId, kind.name, memberId, name, sortable(Clock.System.now(), position.toLong()),
        )

    fun conversationExists(id: String): Boolean = database.withConnection { exists(it, id) }

    /** How many conversations the host holds, of every user. */
    fun countConversations(): Int = database.withConnection { c -> c.query("SELECT COUNT(*) FROM conversation") { it.getInt(1) }.single() }

    private fun exists(c: Connection, id: String) = c.query("SELECT 1 FROM conversation WHERE id = ?", id) { 1 }.isNotEmpty()

    /** The chat as its member [userId] sees it; null when it does not exist or the user is not a member. */
    fun getConversation(id: String, userId: String): ConversationDetailDto? = database.withConnection { c ->
        val members = members(c, id)
        // A non-member gets null, the same answer as for a chat that does not exist.
        if (members.none { it.id == userId }) return@withConnection null
        c.query("SELECT * FROM conversation WHERE id = ?", id) { row ->
            ConversationDetailDto(
                id = row.getString("id"),
                type = ConversationType.valueOf(row.getString("type")),
                mode = ConversationMode.valueOf(row.getString("mode")),
                title = row.getString("title"),
                archived = c.query(
                    "SELECT archived FROM conversation_user_state WHERE conversation_id = ? AND user_id = ?", id, userId,
                ) { it.getInt(1) != 0 }.firstOrNull() ?: false,
                members = members,
                quickChatSettings = settings(row),
                createdAt = Instant.parse(row.getString("created_at")),
                updatedAt = Instant.parse(row.getString("updated_at") ?: row.getString("last_activity_at") ?: row.getString("created_at")),
                executiveJoin = executiveJoin(c, id),
            )
        }.firstOrNull()
    }

    /** The admission of the chat's official executive, or null when none joined. */
    fun executiveJoin(conversationId: String): ExecutiveChatJoinDto? = database.withConnection { executiveJoin(it, conversationId) }

    /**
     * Only the first join row of the chat is used.
     */
    private fun executiveJoin(c: Connection, conversationId: String): ExecutiveChatJoinDto? =
        c.query("SELECT payload FROM executive_chat_join WHERE conversation_id = ?", conversationId) {
            storedJson.decodeFromString<ExecutiveChatJoinDto>(it.getString(1))
        }.firstOrNull()

    /** The user's conversations, archived ones only when [includeArchived]. */
    fun listConversations(userId: String, includeArchived: Boolean): List<ConversationDto> =
        listConversations(userId, isAdmin = false, archived = includeArchived)

    /**
     * True on the hosted T-SQL database; the query builders below choose TOP or LIMIT by it.
     */
    private val hosted get() = database.hostDialect == Dialect.HOSTED_TSQL

    /** The newest matching row in either dialect: T-SQL `TOP (1)`, SQLite `LIMIT 1`. */
    private fun first(select: String, rest: String) = if (hosted) "(SELECT TOP (1) $select $rest)" else "(SELECT $select $rest LIMIT 1)"

    /**
     * [userId]'s conversation list (every chat of the host for an admin): pinned first, then by
     * last activity. Archived chats are left out unless [archived]; [pinnedOnly] and a title
     * [query] narrow it further. The whole projection, members included, takes two statements.
     */
    fun listConversations(
        userId: String,
        isAdmin: Boolean = false,
        pinnedOnly: Boolean = false,
        archived: Boolean = false,
        query: String? = null,
    ): List<ConversationDto> = database.withConnection { c ->
        val where = StringBuilder("(? = 1 OR EXISTS (SELECT 1 FROM conversation_member um WHERE um.conversation_id = c.id AND um.kind = 'USER' AND um.ref_id = ?))")
        // These fill the admin flag and the membership check, in that order. An admin's true
        // satisfies "? = 1" and sees every chat of the host.
        val args = mutableListOf<Any?>(isAdmin, userId)
        // COALESCE makes a chat without a user-state row count as unpinned and unarchived.
        if (pinnedOnly) where.append(" AND COALESCE(us.pinned, 0) = 1")
        if (!archived) where.append(" AND COALESCE(us.archived, 0) = 0")
        if (!query.isNullOrBlank()) {
            where.append(" AND LOWER(c.title) LIKE ?")
            // Both sides are lowercased, and the trimmed query may match anywhere in the title.
            args += "%" + query.trim().lowercase() + "%"
        }
        project(c, userId, where.toString(), args, "COALESCE(us.pinned, 0) DESC, c.last_activity_at DESC, c.id")
    }

    /**
     * Rows of the conversation projection, at most [rowLimit]; the members of every chat [where]
     * selects come in one second statement joined to their agent definitions.
     */
    private fun project(c: Connection, userId: String, where: String, args: List<Any?>, order: String, rowLimit: Int? = null): List<ConversationDto> {
        // The user-state join has its own placeholder, bound before the WHERE arguments in both
        // statements below.
        val from = "FROM conversation c LEFT JOIN conversation_user_state us ON us.conversation_id = c.id AND us.user_id = ?"
        val latest = "FROM message m WHERE m.conversation_id = c.id ORDER BY m.seq DESC"
        // Placeholder order depends on the dialect. T-SQL puts TOP (?) ahead of everything, while
        // SQLite puts LIMIT ? last; the when below orders the arguments to match. "unread" counts
        // messages above last_read_seq, or all of them when nothing was read.
        val rows = c.query(
            "SELECT ${if (hosted && rowLimit != null) "TOP (?) " else ""}c.id, c.type, c.mode, c.title, c.last_activity_at, COALESCE(us.pinned, 0) AS pinned, " +
                "COALESCE(us.muted, 0) AS muted, COALESCE(us.archived, 0) AS archived, ${first("m.body", latest)} AS last_body, " +
                "${first("m.created_at", latest)} AS last_at, (SELECT COUNT(*) FROM message m WHERE m.conversation_id = c.id " +
                "AND m.seq > COALESCE(us.last_read_seq, 0)) AS unread $from WHERE $where ORDER BY $order" +
                if (!hosted && rowLimit != null) " LIMIT ?" else "",
            *when {
                // Without a limit, neither TOP nor LIMIT appears, so only the user id and the
                // filter arguments are bound.
                rowLimit == null -> listOf(userId) + args
                hosted -> listOf(rowLimit, userId) + args
                else -> listOf(userId) + args + rowLimit
            }.toTypedArray(),
        ) { row -> row.getString("id") to row.conversation() }
        // No chats means the members statement is not run.
        if (rows.isEmpty()) return emptyList()
        // Members are selected by the same FROM and WHERE as the list, not by the returned ids, so
        // chats beyond [rowLimit] are read too; only the rows of the page are used below.
        val members = c.query(
            "SELECT cm.conversation_id, cm.kind, cm.ref_id, a.name, a.avatar_color, a.is_local, a.presence FROM conversation_member cm " +
                "LEFT JOIN agent_definition a ON a.id = cm.ref_id AND cm.kind = 'AGENT' " +
                "WHERE cm.conversation_id IN (SELECT c.id $from WHERE $where) ORDER BY cm.conversation_id, cm.joined_at, cm.ref_id",
            *(listOf(userId) + args).toTypedArray(),
        ) { row ->
            val kind = runCatching { MemberKind.valueOf(row.getString("kind")) }.getOrDefault(MemberKind.AGENT)
            // A kind name MemberKind does not hold was read as AGENT above. A user member is named
            // "You" only when it is the reader, and an agent without a definition falls back to
            // its ref id.
            val ref = row.getString("ref_id")
            // Every kind but USER is treated as an agent here. A missing is_local counts as local,
            // and any presence but ONLINE counts as offline; users are always local and online.
            val agent = kind != MemberKind.USER
            row.getString("conversation_id") to ConversationMemberSummaryDto(
                id = ref,
                kind = kind,
                name = if (agent) row.getString("name") ?: ref else if (ref == userId) "You" else ref,
                avatarColor = row.getString("avatar_color"),
                isLocal = !agent || row.getString("is_local") == null || row.getInt("is_local") != 0,
                presence = if (agent && row.getString("presence") != "ONLINE") PresenceDto.OFFLINE else PresenceDto.ONLINE,
            )
        }.groupBy({ it.first }, { it.second })
        // Executive members show the admitted executive's name and title. A missing or mismatched
        // admission throws in admittedExecutive and fails the whole list.
        return rows.map { (id, summary) ->
            val chatMembers = members[id].orEmpty().map { member ->
                if (member.kind != MemberKind.EXECUTIVE) member
                else admittedExecutive(c, id, chatMembers = members[id].orEmpty()).let { member.copy(name = it.executiveName, role = it.executiveTitle) }
            }
            // An official executive is a governed participant, not an agent: it counts neither
            // as active agent nor towards where the chat's models run.
            val agents = chatMembers.filter { it.kind == MemberKind.AGENT || it.kind == MemberKind.MODEL }
            summary.copy(
                memberSummary = chatMembers,
                activeAgentCount = agents.count { it.presence == PresenceDto.ONLINE },
                modelState = when {
                    // Examples: two local agents give LOCAL, one local and one cloud agent give
                    // MIXED, and a chat with only the user, or only an executive, gives UNKNOWN.
                    agents.isEmpty() -> ModelStateDto.UNKNOWN
                    agents.all { it.isLocal } -> ModelStateDto.LOCAL
                    agents.none { it.isLocal } -> ModelStateDto.CLOUD
                    else -> ModelStateDto.MIXED
                },
            )
        }
    }

    /**
     * The admission behind [conversationId]'s executive member. A chat shows an executive only
     * as admitted: a member row without its admission, or naming another executive, is damage
     * and fails the read rather than showing an unadmitted participant.
     */
    private fun admittedExecutive(c: Connection, conversationId: String, chatMembers: List<ConversationMemberSummaryDto>): ExecutiveChatJoinDto {
        val join = executiveJoin(c, conversationId)
            ?: throw IllegalStateException("Conversation $conversationId has an executive member without an admission")
        val executives = chatMembers.filter { it.kind == MemberKind.EXECUTIVE }
        // Exactly one executive member, with the admission's id, is accepted; two executive
        // members fail as well.
        check(executives.size == 1 && executives.single().id == join.executiveId) {
            "Conversation $conversationId has executive membership that does not match its admission"
        }
        return join
    }

    /**
     * updatedAt comes from last_activity_at, which is set when a chat is created and advanced by
     * every inserted message.
     */
    private fun ResultSet.conversation() = ConversationDto(
        id = getString("id"),
        type = ConversationType.valueOf(getString("type")),
        mode = ConversationMode.valueOf(getString("mode")),
        title = getString("title"),
        archived = getInt("archived") != 0,
        lastMessagePreview = getString("last_body")?.replace('\n', ' '),
        lastMessageAt = getString("last_at")?.let(Instant::parse),
        updatedAt = Instant.parse(getString("last_activity_at")),
        pinned = getInt("pinned") != 0,
        muted = getInt("muted") != 0,
        unreadCount = getInt("unread"),
    )

    /**
     * Up to [limit] messages before the message [cursor] (the newest when null), oldest first.
     * A cursor is a message id of this conversation; one from another conversation gives null.
     */
    fun listMessagePage(conversationId: String, limit: Int, cursor: String?): MessageCursorPageDto? = database.withConnection { c ->
        val before = if (cursor == null) Long.MAX_VALUE else {
            // A cursor not found in this chat (unknown, or another chat's message) ends the call
            // with null rather than an empty page.
            c.query("SELECT seq FROM message WHERE id = ? AND conversation_id = ?", cursor, conversationId) { it.getLong(1) }
                .firstOrNull() ?: return@withConnection null
        }
        val columns = "id, conversation_id, author_id, author_kind, author_name, kind, body, created_at, author_avatar_color, model_response_provenance"
        val rest = "FROM message WHERE conversation_id = ? AND seq < ? ORDER BY seq DESC"
        // One row more than [limit] is fetched only to learn whether older messages remain.
        // Example: with limit 20 and 21 rows, the 20 newest are shown oldest first, and the oldest
        // of them becomes the next cursor.
        val rows = c.queryTop(hosted, limit + 1, columns, rest, conversationId, before) { it.pageMessage() }
        val items = rows.take(limit).reversed()
        MessageCursorPageDto(items, if (rows.size > limit) items.first().id else null)
    }

    private fun ResultSet.pageMessage() = MessageDto(
        id = getString("id"),
        conversationId = getString("conversation_id"),
        authorId = getString("author_id"),
        authorKind = MemberKind.valueOf(getString("author_kind")),
        authorName = getString("author_name"),
        kind = MessageKind.valueOf(getString("kind")),
        body = getString("body"),
        createdAt = Instant.parse(getString("created_at")),
        modelResponseProvenance = getString("model_response_provenance")?.let { storedJson.decodeFromString<ModelResponseProvenanceDto>(it) },
        authorAvatarColor = getString("author_avatar_color"),
    )

    /** The inbox ordering under a cursor changed (a chat moved, appeared or left): the client must start over. */
    class InboxChanged : RuntimeException("The inbox changed since this page was read; reload it from the start")

    /** One page of a remote customer's inbox. */
    data class CustomerInboxPage(val scope: RemoteConversationScope, val page: ConversationPageDto)

    /**
     * The chats of remote [scope], newest activity first, [limit] per page. A cursor is bound to
     * its scope and to how many chats came before it: a cursor of another scope gives null, and
     * an inbox whose order changed under the cursor throws [InboxChanged] instead of a page that
     * would skip or repeat chats.
     */
    fun listCustomerInboxPage(userId: String, scope: RemoteConversationScope, limit: Int, cursor: String?): CustomerInboxPage? =
        database.withConnection { c ->
            val inScope = "EXISTS (SELECT 1 FROM remote_conversation_scope s WHERE s.conversation_id = c.id AND s.account_id = ? " +
                "AND s.tenant_id = ? AND s.host_id = ? AND s.workspace_id = ?)"
            // The scope values are bound in this order wherever inScope appears.
            val scopeArgs = listOf(scope.accountId, scope.tenantId, scope.hostId, scope.workspaceId)
            // The user and the four scope values, separated by NUL characters, are hashed with
            // SHA-256 into the cursor's scope key. A cursor made for another user or scope fails
            // the check below.
            val key = sha256(userId + "\u0000" + scopeArgs.joinToString("\u0000"))
            // A cursor that cannot be decoded answers null, like a cursor of another scope.
            val anchor = cursor?.let { InboxCursor.decode(it) ?: return@withConnection null }
            if (anchor != null && anchor.scopeKey != key) return@withConnection null
            val where = StringBuilder(inScope)
            val args = scopeArgs.toMutableList<Any?>()
            if (anchor != null) {
                // Counts the chats of the scope at or ahead of the anchor in page order: newer
                // activity, or the same activity with an id up to the anchor's. Example: after two
                // pages of 20 the cursor says 40. A chat that moved, appeared or left changes this
                // count, and so does a change of the anchor's own activity; either one throws
                // InboxChanged.
                val ahead = c.query(
                    "SELECT COUNT(*) FROM conversation c WHERE $inScope AND (c.last_activity_at > ? OR (c.last_activity_at = ? AND c.id <= ?))",
                    *(scopeArgs + listOf(anchor.activity, anchor.activity, anchor.id)).toTypedArray(),
                ) { it.getLong(1) }.first()
                val anchorActivity = c.query("SELECT last_activity_at FROM conversation WHERE id = ?", anchor.id) { it.getString(1) }.firstOrNull()
                if (ahead != anchor.delivered || anchorActivity != anchor.activity) throw InboxChanged()
                where.append(" AND (c.last_activity_at < ? OR (c.last_activity_at = ? AND c.id > ?))")
                // Resumes strictly after the anchor in the ORDER BY's order: older activity, or
                // equal activity with a larger id.
                args.addAll(listOf(anchor.activity, anchor.activity, anchor.id))
            }
            // One extra row tells whether another page follows.
            val rows = project(c, userId, where.toString(), args, "c.last_activity_at DESC, c.id", limit + 1)
            val items = rows.take(limit)
            val next = if (rows.size > limit) {
                val last = items.last()
                // The cursor keeps the raw last_activity_at text, read again here because the
                // projection parses it into an Instant. The comparisons above use this same text.
                val activity = c.query("SELECT last_activity_at FROM conversation WHERE id = ?", last.id) { it.getString(1) }.first()
                // delivered accumulates: the previous total plus this page's size.
                InboxCursor(key, activity, last.id, (anchor?.delivered ?: 0) + items.size).encode()
            } else null
            CustomerInboxPage(scope, ConversationPageDto(items, next))
        }

    /** Where an inbox page ended: the scope it belongs to, its last chat and how many came so far. */
    private data class InboxCursor(val scopeKey: String, val activity: String, val id: String, val delivered: Long) {
        /**
         * The fields are joined by newlines and written as unpadded URL-safe Base64.
         */
        fun encode(): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(listOf(scopeKey, activity, id, delivered.toString()).joinToString("\n").toByteArray())

        companion object {
            fun decode(text: String): InboxCursor? = runCatching {
                // Text that is not Base64, splits into fewer than four fields, or ends in a
                // non-number makes runCatching answer null.
                val (key, activity, id, delivered) = String(Base64.getUrlDecoder().decode(text)).split("\n")
                InboxCursor(key, activity, id, delivered.toLong())
            }.getOrNull()
        }
    }

    /**
     * Lowercase hex of the digest, 64 characters long.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun listMembers(id: String): List<ConversationMemberDto> = database.withConnection { members(it, id) }

    /**
     * Ordered by joined_at, so members keep their creation order. A NULL display name falls back
     * to ref_id.
     */
    private fun members(c: Connection, id: String) = c.query(
        "SELECT ref_id, kind, display_name FROM conversation_member WHERE conversation_id = ? ORDER BY joined_at, ref_id",
        id,
    ) { ConversationMemberDto(it.getString(1), MemberKind.valueOf(it.getString(2)), it.getString(3) ?: it.getString(1)) }

    /** Ids of the agents taking part in any conversation; quick chats never add one. */
    fun listAgents(): List<String> = database.withConnection { c ->
        c.query("SELECT DISTINCT ref_id FROM conversation_member WHERE kind = 'AGENT' ORDER BY ref_id") { it.getString(1) }
    }

    private fun settings(row: ResultSet): QuickChatSettingsDto? {
        // Chats that are not quick chats store no configuration, and so have no settings.
        val json = row.getString("quick_chat_configuration") ?: return null
        return QuickChatSettingsDto(row.getLong("quick_chat_revision"), storedJson.decodeFromString(json))
    }

    fun quickChatSettings(id: String): QuickChatSettingsDto? = database.withConnection { c ->
        c.query("SELECT quick_chat_configuration, quick_chat_revision FROM conversation WHERE id = ?", id) { settings(it) }.firstOrNull()
    }

    fun conversationMode(id: String): ConversationMode? = database.withConnection { c ->
        c.query("SELECT mode FROM conversation WHERE id = ?", id) { ConversationMode.valueOf(it.getString(1)) }.firstOrNull()
    }

    /**
     * Replaces the chat's settings (and title, if given) only when [expectedRevision] is still
     * current; returns the new revision, or null when the revision was stale.
     */
    fun updateQuickChatSettings(id: String, expectedRevision: Long, configuration: QuickChatConfigurationDto, title: String?): Long? =
        database.transaction { c ->
            val changed = c.update(
                "UPDATE conversation SET quick_chat_configuration = ?, quick_chat_revision = quick_chat_revision + 1, updated_at = ?" +
                    (if (title != null) ", title = ?, title_origin = 'USER'" else "") +
                    " WHERE id = ? AND quick_chat_revision = ?",
                *listOfNotNull(storedJson.encodeToString(configuration), now(), title, id, expectedRevision).toTypedArray(),
            )
            // The revision is matched in the WHERE clause, so of two writers with the same
            // expected revision only one changes a row; the other gets null. With a null [title],
            // listOfNotNull drops it just as the SQL leaves out its placeholder.
            if (changed == 0) null else expectedRevision + 1
        }

    /**
     * A user rename (which always wins over automatic titles) and [userId]'s own pin, mute and
     * archive flags; false when the chat does not exist.
     */
    fun updateConversation(conversationId: String, userId: String, patch: UpdateConversationRequest): Boolean = database.transaction { c ->
        if (!exists(c, conversationId)) return@transaction false
        // A rename always sets origin USER, which makes a pending completeAutoTitle change
        // nothing.
        patch.title?.let {
            c.update("UPDATE conversation SET title = ?, title_origin = 'USER', updated_at = ? WHERE id = ?", it, now(), conversationId)
        }
        if (patch.pinned != null || patch.muted != null || patch.archived != null) {
            // The user's state row is created on first need. COALESCE then keeps every flag the
            // patch leaves null.
            if (c.query("SELECT 1 FROM conversation_user_state WHERE conversation_id = ? AND user_id = ?", conversationId, userId) { 1 }.isEmpty()) {
                c.update("INSERT INTO conversation_user_state(conversation_id,user_id) VALUES(?,?)", conversationId, userId)
            }
            c.update(
                "UPDATE conversation_user_state SET pinned = COALESCE(?, pinned), muted = COALESCE(?, muted), archived = COALESCE(?, archived) " +
                    "WHERE conversation_id = ? AND user_id = ?",
                patch.pinned, patch.muted, patch.archived, conversationId, userId,
            )
        }
        true
    }

    fun titleOrigin(id: String): String? = database.withConnection { c ->
        c.query("SELECT title_origin FROM conversation WHERE id = ?", id) { it.getString(1) }.firstOrNull()
    }

    /** Claims the chat's one automatic title: true only for the caller that moved it from DEFAULT. */
    fun claimAutoTitle(id: String): Boolean = database.withConnection { c ->
        c.update("UPDATE conversation SET title_origin = 'CLAIMED' WHERE id = ? AND title_origin = 'DEFAULT'", id) == 1
    }

    /** Sets a claimed title; a user rename in between has moved the origin away, and then wins. */
    fun completeAutoTitle(id: String, title: String, origin: String = "AUTOMATIC"): Boolean = database.withConnection { c ->
        c.update(
            "UPDATE conversation SET title = ?, title_origin = ?, updated_at = ? WHERE id = ? AND title_origin = 'CLAIMED'",
            title, origin, now(), id,
        ) == 1
    }

    /** Chats whose title claim never completed (the process stopped while generating). */
    fun claimedTitles(): List<String> = database.withConnection { c ->
        c.query("SELECT id FROM conversation WHERE title_origin = 'CLAIMED'") { it.getString(1) }
    }

    fun nextSeq(conversationId: String): Long = database.withConnection { nextSeq(it, conversationId) }

    /**
     * Sequence numbers are per conversation and start at 1 in an empty chat.
     */
    internal fun nextSeq(c: Connection, conversationId: String): Long =
        c.query("SELECT COALESCE(MAX(seq), 0) + 1 FROM message WHERE conversation_id = ?", conversationId) { it.getLong(1) }.first()

    fun appendMessage(message: MessageDto, seq: Long) = database.transaction { c -> insertMessage(c, message, seq) }

    /**
     * Runs on the caller's connection and transaction, so the search copy, the attachment links
     * and the activity update commit or roll back with the message.
     */
    internal fun insertMessage(c: Connection, message: MessageDto, seq: Long) {
        c.update(
            "INSERT INTO message(id,conversation_id,seq,author_id,author_kind,author_name,kind,body,agent_run_id," +
                "model_response_state,model_response_provenance,created_at,model_id,waiting_for_user,author_avatar_color,executive_provenance) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            message.id, message.conversationId, seq, message.authorId, message.authorKind.name, message.authorName,
            message.kind.name, message.body, message.modelResponseProvenance?.runId,
            message.modelResponseState?.let { storedJson.encodeToString(it) },
            message.modelResponseProvenance?.let { storedJson.encodeToString(it) },
            message.createdAt.toString(), message.modelId, message.waitingForUser, message.authorAvatarColor,
            message.executiveProvenance?.let { storedJson.encodeToString(it) },
        )
        // message_fts holds a copy of the body for searchMessages; updateModelMessage and
        // deleteConversation keep it in step.
        c.update("INSERT INTO message_fts(message_id,conversation_id,body) VALUES(?,?,?)", message.id, message.conversationId, message.body)
        message.attachmentIds.forEach {
            c.update("INSERT INTO message_attachment(message_id,attachment_id) VALUES(?,?)", message.id, it)
        }
        // The chat's activity moves to the message's own createdAt, not to the time of this write.
        c.update(
            "UPDATE conversation SET updated_at = ?, last_activity_at = ? WHERE id = ?",
            message.createdAt.toString(), sortable(message.createdAt), message.conversationId,
        )
    }

    /** Rewrites a streamed reply's body and state together, so readers never see one without the other. */
    internal fun updateModelMessage(c: Connection, messageId: String, body: String, state: ModelResponseStateDto) {
        c.update(
            "UPDATE message SET body = ?, model_response_state = ? WHERE id = ?",
            body, storedJson.encodeToString(state), messageId,
        )
        // Same connection as the body update, so the search copy changes with it.
        c.update("UPDATE message_fts SET body = ? WHERE message_id = ?", body, messageId)
    }

    fun listMessages(conversationId: String): List<MessageDto> = database.withConnection { c ->
        c.query("SELECT * FROM message WHERE conversation_id = ? ORDER BY seq", conversationId) { message(c, it) }
    }

    /**
     * Up to [limit] messages whose text holds [query] (any case), newest first, found through the
     * search copy; LIKE wildcards in the query match literally.
     */
    fun searchMessages(query: String, limit: Int = 50): List<MessageDto> = database.withConnection { c ->
        val pattern = "%" + query.lowercase().replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%"
        // '!' is the escape character. It is doubled before % and _ are prefixed with it, so the
        // added escapes are not escaped again. Example: "50%_off" becomes "%50!%!_off%".
        val match = "FROM message_fts f JOIN message m ON m.id = f.message_id WHERE LOWER(f.body) LIKE ? ESCAPE '!' ORDER BY m.created_at DESC, m.id"
        // Newest first by created_at, with the id breaking ties.
        c.queryTop(hosted, limit, "m.*", match, pattern) { message(c, it) }
    }

    fun messageById(id: String): MessageDto? = database.withConnection { c ->
        c.query("SELECT * FROM message WHERE id = ?", id) { message(c, it) }.firstOrNull()
    }

    /** Up to [limit] messages before sequence [beforeSeq] (the newest when null), oldest first. */
    fun messagePageBeforeCursor(conversationId: String, beforeSeq: Long?, limit: Int): MessagePageDto = database.withConnection { c ->
        val rows = c.queryTop(
            hosted, limit + 1, "*", "FROM message WHERE conversation_id = ? AND seq < ? ORDER BY seq DESC",
            conversationId, beforeSeq ?: Long.MAX_VALUE,
        ) { message(c, it) }
        // The same one-row look-ahead: the flag says whether older messages remain.
        MessagePageDto(rows.take(limit).reversed(), rows.size > limit)
    }

    internal fun message(c: Connection, row: ResultSet): MessageDto {
        val id = row.getString("id")
        val kind = MessageKind.valueOf(row.getString("kind"))
        val state = row.getString("model_response_state")?.let { storedJson.decodeFromString<ModelResponseStateDto>(it) }
        val provenance = row.getString("executive_provenance")?.let { storedJson.decodeFromString<ExecutiveProvenanceDto>(it) }
        // A governed executive reply is shown only once it completed: text of a stopped or
        // interrupted governed run stays stored as evidence but is never shown as advice.
        val unvalidated = kind == MessageKind.EXECUTIVE && provenance != null && state?.status != AgentRunStatusDto.COMPLETED
        return MessageDto(
            id = id,
            conversationId = row.getString("conversation_id"),
            authorId = row.getString("author_id"),
            authorKind = MemberKind.valueOf(row.getString("author_kind")),
            authorName = row.getString("author_name"),
            kind = kind,
            body = if (unvalidated) "" else row.getString("body"),
            createdAt = Instant.parse(row.getString("created_at")),
            attachmentIds = c.query("SELECT attachment_id FROM message_attachment WHERE message_id = ? ORDER BY attachment_id", id) { it.getString(1) },
            modelResponseState = state,
            executiveProvenance = provenance,
            modelResponseProvenance = row.getString("model_response_provenance")?.let { storedJson.decodeFromString<ModelResponseProvenanceDto>(it) },
            modelId = row.getString("model_id"),
            waitingForUser = row.getInt("waiting_for_user") != 0,
            authorAvatarColor = row.getString("author_avatar_color"),
        )
    }

    fun request(scope: String, key: String): StoredRequest? = database.withConnection { request(it, scope, key) }

    internal fun request(c: Connection, scope: String, key: String): StoredRequest? = c.query(
        "SELECT conversation_id, fingerprint, result_id FROM conversation_request WHERE scope = ? AND idempotency_key = ?",
        scope, key,
    ) { StoredRequest(it.getString(1), it.getString(2), it.getString(3)) }.firstOrNull()

    internal fun recordRequest(c: Connection, scope: String, key: String, conversationId: String, fingerprint: String, resultId: String?) {
        c.update(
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
            // A recorded key is checked before the chat. Another chat's key, or this chat's key
            // after a delete, gives OtherChat; the same chat with different content gives
            // Conflict; otherwise the first message's id is returned as a replay.
            request(c, MESSAGE, idempotencyKey)?.let { stored ->
                return@transaction when {
                    stored.conversationId != conversationId || !exists(c, conversationId) -> PostOutcome.OtherChat
                    stored.fingerprint != fingerprint -> PostOutcome.Conflict
                    else -> PostOutcome.Stored(stored.resultId!!, replayed = true)
                }
            }
            // A fresh key on a missing chat is also OtherChat.
            if (!exists(c, conversationId)) return@transaction PostOutcome.OtherChat
            // The author name is the member row's display name, or "You" when the user has no
            // member row.
            val name = c.query("SELECT display_name FROM conversation_member WHERE conversation_id = ? AND ref_id = ?", conversationId, userId) {
                it.getString(1)
            }.firstOrNull() ?: "You"
            val message = MessageDto(
                "msg-" + UUID.randomUUID(), conversationId, userId, MemberKind.USER, name, MessageKind.HUMAN, content,
                Clock.System.now(), attachmentIds,
            )
            // The sequence is read and used on the same connection, inside this transaction.
            insertMessage(c, message, nextSeq(c, conversationId))
            recordRequest(c, MESSAGE, idempotencyKey, conversationId, fingerprint, message.id)
            // A message key is unique host-wide, so it also enters the shared key ledger.
            c.update("INSERT INTO idempotency(\"key\", result, created_at) VALUES(?,?,?)", idempotencyKey, message.id, message.createdAt.toString())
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
        c.query("SELECT 1 FROM session WHERE conversation_id = ?", conversationId) { 1 }.isNotEmpty() ||
            c.query("SELECT 1 FROM executive_chat_join WHERE conversation_id = ?", conversationId) { 1 }.isNotEmpty()
    }

    /**
     * Deletes the chat and everything it owns in one transaction, records the deletion and its
     * request key, and removes the conversation row last, so a failure anywhere rolls it all back.
     */
    fun deleteConversation(id: String, idempotencyKey: String) = database.transaction { c ->
        val messages = "SELECT id FROM message WHERE conversation_id = ?"
        // Attachment links go first, while the message rows the subquery finds still exist.
        c.update("DELETE FROM message_attachment WHERE message_id IN ($messages)", id)
        c.update("DELETE FROM message_fts WHERE conversation_id = ?", id)
        c.update("DELETE FROM message WHERE conversation_id = ?", id)
        c.update("DELETE FROM quick_chat_run WHERE conversation_id = ?", id)
        c.update("DELETE FROM attachment WHERE conversation_id = ?", id)
        c.update("DELETE FROM conversation_member WHERE conversation_id = ?", id)
        c.update("DELETE FROM conversation_user_state WHERE conversation_id = ?", id)
        // The deletion and its DELETE key are recorded before the chat row goes. The request keys
        // under CREATE and MESSAGE are kept, so replays of them are refused afterwards.
        c.update("INSERT INTO conversation_deletion(conversation_id,idempotency_key,deleted_at) VALUES(?,?,?)", id, idempotencyKey, now())
        recordRequest(c, DELETE, idempotencyKey, id, id, id)
        // Deleted last, after every dependent row is gone.
        c.update("DELETE FROM conversation WHERE id = ?", id)
    }

    companion object {
        const val DEFAULT_TITLE = "New chat"
        /**
         * Scopes of conversation_request: a key is looked up within its scope.
         */
        const val CREATE = "CREATE"
        const val MESSAGE = "MESSAGE"
        const val DELETE = "DELETE"
        const val RUN = "RUN"
        const val SETTINGS = "SETTINGS"

        internal fun now(): String = Clock.System.now().toString()

        /**
         * Always nine fraction digits, unlike Instant.toString(), which drops trailing zeros.
         * Without that, "05.1Z" would sort after "05.12Z" as text, though it is earlier.
         */
        private val fixedWidth = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC)

        /** A fixed-width UTC time (plus [nanos]), so ordering the text orders the times. */
        internal fun sortable(at: Instant, nanos: Long = 0): String =
            fixedWidth.format(java.time.Instant.ofEpochSecond(at.epochSeconds, at.nanosecondsOfSecond.toLong()).plusNanos(nanos))
    }
}

/** The remote customer a chat serves: the account and business tenant on a host's workspace. */
data class RemoteConversationScope(val accountId: String, val tenantId: String, val hostId: String, val workspaceId: String)
