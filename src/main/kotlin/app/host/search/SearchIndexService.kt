package app.host.search

import app.host.persistence.Database
import app.host.persistence.conversationSchema

/** One index table rebuilt, with the number of source rows it now holds. */
data class IndexRebuildEntry(val table: String, val rowsIndexed: Long)

data class IndexRebuildResult(val entries: List<IndexRebuildEntry>)

/** One index table compared with its source: in sync when it exists and holds every source row once. */
data class IndexIntegrityEntry(val table: String, val present: Boolean, val indexedRows: Long, val sourceRows: Long) {
    val ok: Boolean get() = present && indexedRows == sourceRows
}

data class IndexIntegrityResult(val entries: List<IndexIntegrityEntry>) {
    val allOk: Boolean get() = entries.all { it.ok }
}

/**
 * The message search index (`message_fts`) is derived data: it can always be dropped and rebuilt
 * from `message`, which makes rebuild the recovery step after a damaged or missing index (for
 * instance after a migration). Source rows are only read, never changed.
 */
class SearchIndexService(private val db: Database) {
    init {
        // The table exists from construction, so count queries find it even before any rebuild.
        db.withConnection { c -> c.createStatement().use { it.execute(indexDdl) } }
    }

    /**
     * Drop, recreate and refill run inside one db.transaction.
     */
    fun rebuild(): IndexRebuildResult = db.transaction { c ->
        c.createStatement().use { statement ->
            statement.execute("DROP TABLE IF EXISTS message_fts")
            statement.execute(indexDdl)
            // The per-conversation index is created only after its table exists.
            statement.execute(indexByConversationDdl)
            statement.executeUpdate("INSERT INTO message_fts(message_id, conversation_id, body) SELECT id, conversation_id, body FROM message")
        }
        // The reported count is read back from the index table, not from message.
        IndexRebuildResult(listOf(IndexRebuildEntry("message_fts", count(c, "message_fts"))))
    }

    fun integrityCheck(): IndexIntegrityResult = db.withConnection { c ->
        val present = c.prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?").use {
            it.setString(1, "message_fts")
            it.executeQuery().use { rows -> rows.next() }
        }
        // Only index rows whose message still exists with the same body count, so rows for deleted
        // or edited messages are left out.
        val indexed = if (present) {
            c.createStatement().use { s ->
                s.executeQuery("SELECT COUNT(*) FROM message_fts f JOIN message m ON m.id = f.message_id AND m.body = f.body")
                    .use { it.next(); it.getLong(1) }
            }
        } else {
            0L
        }
        // These are index rows matching no current message. For example 10 index rows with 8
        // matches leave 2 stray.
        val stray = if (present) count(c, "message_fts") - indexed else 0L
        // Matched rows are compared with all messages: 8 matched against 9 messages is not ok.
        IndexIntegrityResult(listOf(IndexIntegrityEntry("message_fts", present && stray == 0L, indexed, count(c, "message"))))
    }

    /**
     * The table name is interpolated into the SQL; here it is only ever given constants.
     */
    private fun count(c: java.sql.Connection, table: String): Long =
        c.createStatement().use { s -> s.executeQuery("SELECT COUNT(*) FROM $table").use { it.next(); it.getLong(1) } }

    private companion object {
        /** The index's own DDL, as the conversation schema declares it. */
        val indexDdl: String = conversationSchema.statements.first { it.contains("TABLE IF NOT EXISTS message_fts") }
        val indexByConversationDdl: String = conversationSchema.statements.first { it.contains("INDEX IF NOT EXISTS idx_message_fts") }
    }
}
