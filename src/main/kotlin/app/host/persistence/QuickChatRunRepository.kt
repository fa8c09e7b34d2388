package app.host.persistence

import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMessageRole
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ExecutiveProvenanceDto
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.ModelResponseStateDto
import app.shared.contracts.http.ModelUsageDto
import app.shared.contracts.http.QuickChatMessageDto
import app.shared.contracts.http.QuickChatRunDto
import app.shared.contracts.http.QuickChatSettingsDto
import app.shared.domain.MemberKind
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import java.sql.Connection
import java.sql.ResultSet

/**
 * Quick-chat reply runs. A run and its reply message change together in one transaction, and a
 * run that has left STARTING/STREAMING never changes again, so late provider output is dropped.
 */
class QuickChatRunRepository(private val database: Database) {
    private val conversations = ConversationRepository(database)
    /**
     * Read on each use, so the paging queries always follow the dialect of the database in use.
     */
    private val hosted get() = database.hostDialect == Dialect.HOSTED_TSQL

    fun byId(id: String): QuickChatRunDto? = database.withConnection { c ->
        c.query("SELECT * FROM quick_chat_run WHERE id = ?", id) { run(it) }.firstOrNull()
    }

    /** The settings of a quick chat, or null when it is no (longer a) quick chat. */
    fun chat(conversationId: String): QuickChatSettingsDto? =
        conversations.quickChatSettings(conversationId)?.takeIf { conversations.conversationMode(conversationId) == ConversationMode.QUICK_CHAT }

    /** The chat's newest reply run, or null before its first. */
    fun latestForConversation(conversationId: String): QuickChatRunDto? = database.withConnection { c ->
        c.query("SELECT * FROM quick_chat_run WHERE conversation_id = ? ORDER BY created_at DESC, id DESC", conversationId, map = ::run).firstOrNull()
    }

    /**
     * Counts active runs across every chat. "Active" is the same STARTING/STREAMING pair that
     * updateIfActive and finishIfActive test.
     */
    fun activeCount(): Int = database.withConnection { c ->
        c.query("SELECT COUNT(*) FROM quick_chat_run WHERE status IN ('STARTING','STREAMING')") { it.getInt(1) }.first()
    }

    fun activeForConversation(conversationId: String): Boolean = database.withConnection { c ->
        c.query(
            "SELECT 1 FROM quick_chat_run WHERE conversation_id = ? AND status IN ('STARTING','STREAMING')",
            conversationId,
        ) { 1 }.isNotEmpty()
    }

    /** The reply text stored so far for the run. */
    fun partial(runId: String): String = database.withConnection { c ->
        c.query(
            "SELECT m.body FROM quick_chat_run r JOIN message m ON m.id = r.response_message_id WHERE r.id = ?",
            runId,
        ) { it.getString(1) }.firstOrNull().orEmpty()
    }

    /** Stores the run with its empty reply message and the request key that started it. */
    fun create(run: QuickChatRunDto, reply: MessageDto, idempotencyKey: String) = database.transaction { c ->
        conversations.insertMessage(c, reply, conversations.nextSeq(c, run.conversationId))
        // The reply message goes in first, at the chat's next sequence, and then the run row. Both
        // share one transaction, so neither can be stored without the other.
        insert(c, run, idempotencyKey)
    }

    /** Stores the run row alone under its request key; its reply message is stored separately. */
    fun insert(run: QuickChatRunDto, idempotencyKey: String) = database.transaction { c -> insert(c, run, idempotencyKey) }

    private fun insert(c: Connection, run: QuickChatRunDto, idempotencyKey: String) {
        c.update(
            "INSERT INTO quick_chat_run(id,conversation_id,user_message_id,response_message_id,status,model_definition_id," +
                "provider_id,configuration_snapshot,prompt_snapshot,chunk_seq,final_response,usage_json,failure,created_at,completed_at," +
                "executive_provenance) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            run.id, run.conversationId, run.userMessageId, run.responseMessageId, run.status.name, run.modelDefinitionId,
            run.providerId, storedJson.encodeToString(run.configurationSnapshot), run.promptSnapshot, run.chunkSeq,
            run.finalResponse, run.usage?.let { storedJson.encodeToString(it) }, run.failure, run.createdAt.toString(),
            run.completedAt?.toString(), run.executiveProvenance?.let { storedJson.encodeToString(it) },
        )
        // The request key is recorded in the run's transaction, so a key points at a run only when
        // that run row exists.
        conversations.recordRequest(c, ConversationRepository.RUN, idempotencyKey, run.conversationId, run.userMessageId, run.id)
    }

    /** Writes [run] and its reply body [partial] unconditionally (recovery and tests of it). */
    fun update(run: QuickChatRunDto, partial: String) = database.transaction { c -> write(c, run, partial) }

    /**
     * Writes [run] and [partial] only while the stored run is still active; returns false (and
     * writes nothing) once it has been stopped, interrupted or finished.
     */
    fun updateIfActive(run: QuickChatRunDto, partial: String): Boolean = database.transaction { c ->
        val active = c.query("SELECT status FROM quick_chat_run WHERE id = ?", run.id) { it.getString(1) }.firstOrNull()
        // An unknown id reads as null, which matches neither status, so it writes nothing and
        // returns false.
        if (active != AgentRunStatusDto.STARTING.name && active != AgentRunStatusDto.STREAMING.name) return@transaction false
        write(c, run, partial)
        true
    }

    /**
     * Updates the run row and its reply message together. The message's response state repeats the
     * run's status, chunk sequence and usage.
     */
    private fun write(c: Connection, run: QuickChatRunDto, partial: String) {
        c.update(
            "UPDATE quick_chat_run SET status = ?, chunk_seq = ?, final_response = ?, usage_json = ?, failure = ?, completed_at = ? WHERE id = ?",
            run.status.name, run.chunkSeq, run.finalResponse, run.usage?.let { storedJson.encodeToString(it) }, run.failure,
            run.completedAt?.toString(), run.id,
        )
        conversations.updateModelMessage(c, run.responseMessageId, partial, ModelResponseStateDto(run.status, run.chunkSeq, run.usage))
    }

    /**
     * Ends the run with [status] if it is still active, keeping the text streamed so far as its
     * final response; returns false when it had already ended.
     */
    fun finishIfActive(runId: String, status: AgentRunStatusDto, failure: String? = null): Boolean = database.transaction { c ->
        val run = c.query("SELECT * FROM quick_chat_run WHERE id = ?", runId) { run(it) }.firstOrNull() ?: return@transaction false
        // A run that has already ended is never rewritten, so the first caller to finish it wins
        // and later calls return false.
        if (run.status != AgentRunStatusDto.STARTING && run.status != AgentRunStatusDto.STREAMING) return@transaction false
        // The body is read in the same transaction as the status check, so the final response is
        // exactly the stored text. A missing message gives "".
        val body = c.query("SELECT body FROM message WHERE id = ?", run.responseMessageId) { it.getString(1) }.firstOrNull().orEmpty()
        // completedAt is the time of this call. The reply body is written back unchanged, as both
        // the final response and the message text.
        write(c, run.copy(status = status, finalResponse = body, failure = failure, completedAt = kotlinx.datetime.Clock.System.now()), body)
        true
    }

    /** Runs left active by a process that stopped. */
    fun activeRuns(): List<QuickChatRunDto> = database.withConnection { c ->
        c.query("SELECT * FROM quick_chat_run WHERE status IN ('STARTING','STREAMING')") { run(it) }
    }

    /** The chat's user turns and model replies after sequence [afterSeq], oldest first. */
    fun messagePageAfterCursor(conversationId: String, afterSeq: Long?, limit: Int): List<QuickChatMessageDto> =
        database.withConnection { c ->
            val rest = "FROM message WHERE conversation_id = ? AND seq > ? AND author_kind IN ('USER','MODEL') ORDER BY seq"
            // A null cursor becomes 0, so every turn with a positive sequence is eligible.
            c.queryTop(hosted, limit, "*", rest, conversationId, afterSeq ?: 0L) { quickMessage(it) }
        }

    /** Up to [limit] turns before sequence [beforeSeq] (the newest when null), oldest first. */
    fun messagePageBeforeCursor(conversationId: String, beforeSeq: Long?, limit: Int): Pair<List<QuickChatMessageDto>, Boolean> =
        database.withConnection { c ->
            val rest = "FROM message WHERE conversation_id = ? AND seq < ? AND author_kind IN ('USER','MODEL') ORDER BY seq DESC"
            // Fetches one row past the limit to learn whether older turns remain. A null cursor
            // becomes Long.MAX_VALUE, which starts from the newest turn. For example, with limit
            // 20 the query asks for 21 rows; if 21 come back, the flag is true and 20 are kept.
            val rows = c.queryTop(hosted, limit + 1, "*", rest, conversationId, beforeSeq ?: Long.MAX_VALUE) { quickMessage(it) }
            // Rows arrive newest first, so take keeps the newest [limit] and reversed puts them
            // oldest first.
            rows.take(limit).reversed() to (rows.size > limit)
        }

    /**
     * Any author kind other than USER maps to ASSISTANT. The paging queries admit only USER and
     * MODEL.
     */
    private fun quickMessage(row: ResultSet) = QuickChatMessageDto(
        id = row.getString("id"),
        sequence = row.getLong("seq"),
        role = if (row.getString("author_kind") == MemberKind.USER.name) ConversationMessageRole.USER else ConversationMessageRole.ASSISTANT,
        content = row.getString("body"),
        createdAt = Instant.parse(row.getString("created_at")),
        runId = row.getString("agent_run_id"),
    )

    /**
     * valueOf throws on a stored status name the enum does not have.
     */
    private fun run(row: ResultSet) = QuickChatRunDto(
        id = row.getString("id"),
        conversationId = row.getString("conversation_id"),
        userMessageId = row.getString("user_message_id"),
        responseMessageId = row.getString("response_message_id"),
        status = AgentRunStatusDto.valueOf(row.getString("status")),
        modelDefinitionId = row.getString("model_definition_id"),
        providerId = row.getString("provider_id"),
        configurationSnapshot = storedJson.decodeFromString(row.getString("configuration_snapshot")),
        promptSnapshot = row.getString("prompt_snapshot"),
        chunkSeq = row.getLong("chunk_seq"),
        finalResponse = row.getString("final_response"),
        usage = row.getString("usage_json")?.let { storedJson.decodeFromString<ModelUsageDto>(it) },
        failure = row.getString("failure"),
        createdAt = Instant.parse(row.getString("created_at")),
        completedAt = row.getString("completed_at")?.let(Instant::parse),
        executiveProvenance = row.getString("executive_provenance")?.let { storedJson.decodeFromString<ExecutiveProvenanceDto>(it) },
    )
}
