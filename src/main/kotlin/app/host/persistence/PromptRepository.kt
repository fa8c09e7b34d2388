package app.host.persistence

import app.shared.domain.PromptDefinition
import app.shared.domain.PromptExecutionReceipt
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * The prompt library: every registered version of every prompt, their execution receipts and the
 * one-trace-at-a-time execution locks. A version row is never replaced by different content; the
 * service decides which changes are legal, this class only stores them.
 */
class PromptRepository(private val database: Database) {
    /**
     * Defaults are not encoded, so a field left at its default value is not written into the body.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The SHA-256 (hex) of [content]: the hash a prompt's text is pinned by. */
    fun contentHash(content: String): String =
        MessageDigest.getInstance("SHA-256").digest(content.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * (prompt_id, version) is the primary key, so inserting a version that already exists fails
     * instead of replacing it.
     */
    fun insertDefinition(definition: PromptDefinition) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO prompt_definition(prompt_id, version, prompt_number, content_hash, body) VALUES (?,?,?,?,?)",
            definition.promptId, definition.version, definition.promptNumber, definition.contentHash, encode(definition),
        )
        Unit
    }

    /** Rewrites the stored row of one version; used for status changes, never for content. */
    fun updateDefinition(definition: PromptDefinition) = database.withConnection { connection ->
        connection.update(
            "UPDATE prompt_definition SET body = ? WHERE prompt_id = ? AND version = ? AND content_hash = ?",
            encode(definition), definition.promptId, definition.version, definition.contentHash,
        )
        // A definition whose contentHash differs from the stored one matches no row, so a content
        // change sent here is dropped without error.
        Unit
    }

    /** The given version of [promptId], or its highest version when [version] is null. */
    fun loadDefinition(promptId: String, version: Int? = null): PromptDefinition? = database.withConnection { connection ->
        if (version == null) {
            // The first row of the descending order is the highest version: with versions 1, 2 and
            // 3 stored this returns 3.
            connection.query("SELECT body FROM prompt_definition WHERE prompt_id = ? ORDER BY version DESC", promptId) { decode(it.getString(1)) }
        } else {
            // Null when that exact version was never stored.
            connection.query("SELECT body FROM prompt_definition WHERE prompt_id = ? AND version = ?", promptId, version) { decode(it.getString(1)) }
        }.firstOrNull()
    }

    /** Every stored version of every prompt, by number then version. */
    fun loadAllDefinitions(): List<PromptDefinition> = database.withConnection { connection ->
        connection.query("SELECT body FROM prompt_definition ORDER BY prompt_number, prompt_id, version") { decode(it.getString(1)) }
    }

    /** Stores [receipt] unless its trace is already recorded; answers the receipt kept for the trace. */
    fun insertReceiptIfAbsent(receipt: PromptExecutionReceipt): PromptExecutionReceipt = database.transaction { connection ->
        val existing = connection.query("SELECT body FROM prompt_execution_receipt WHERE trace_id = ?", receipt.traceId) {
            // trace_id is UNIQUE, so at most one receipt can match.
            json.decodeFromString(PromptExecutionReceipt.serializer(), it.getString(1))
        }.firstOrNull()
        // When the trace already has a receipt, that stored receipt is returned, not the argument,
        // even if the two differ. The caller always sees the first receipt kept for the trace.
        existing ?: receipt.also {
            connection.update(
                "INSERT INTO prompt_execution_receipt(trace_id, receipt_id, prompt_id, body) VALUES (?,?,?,?)",
                it.traceId, it.receiptId, it.promptId, json.encodeToString(PromptExecutionReceipt.serializer(), it),
            )
        }
    }

    /**
     * A trace recorded under another prompt gives null here.
     */
    fun loadReceipt(promptId: String, traceId: String): PromptExecutionReceipt? = database.withConnection { connection ->
        connection.query("SELECT body FROM prompt_execution_receipt WHERE prompt_id = ? AND trace_id = ?", promptId, traceId) {
            json.decodeFromString(PromptExecutionReceipt.serializer(), it.getString(1))
        }.firstOrNull()
    }

    /**
     * seq order, so receipts come back in the order they were stored.
     */
    fun loadReceipts(promptId: String): List<PromptExecutionReceipt> = database.withConnection { connection ->
        connection.query("SELECT body FROM prompt_execution_receipt WHERE prompt_id = ? ORDER BY seq", promptId) {
            json.decodeFromString(PromptExecutionReceipt.serializer(), it.getString(1))
        }
    }

    /** Takes the execution lock of [promptId] for [traceId]; true when it is held by that trace now. */
    fun acquireExecutionLock(promptId: String, traceId: String): Boolean = database.transaction { connection ->
        val holder = connection.query("SELECT trace_id FROM prompt_execution_lock WHERE prompt_id = ?", promptId) { it.getString(1) }.firstOrNull()
        // The lock is reentrant. The same trace asking again gets true, and a different trace gets
        // false while the lock is held.
        when (holder) {
            // prompt_id is the primary key, so a second trace inserting at the same moment fails
            // instead of sharing the lock.
            null -> { connection.update("INSERT INTO prompt_execution_lock(prompt_id, trace_id) VALUES (?,?)", promptId, traceId); true }
            else -> holder == traceId
        }
    }

    /**
     * The lock is released only by the trace that holds it. A release from any other trace deletes
     * nothing.
     */
    fun releaseExecutionLock(promptId: String, traceId: String) = database.withConnection { connection ->
        connection.update("DELETE FROM prompt_execution_lock WHERE prompt_id = ? AND trace_id = ?", promptId, traceId)
        Unit
    }

    private fun encode(definition: PromptDefinition) = json.encodeToString(PromptDefinition.serializer(), definition)

    private fun decode(body: String) = json.decodeFromString(PromptDefinition.serializer(), body)
}

val promptLibrarySchema = SchemaGroup(
    "prompt_library",
    listOf(
        """CREATE TABLE IF NOT EXISTS prompt_definition (
            prompt_id VARCHAR(200) NOT NULL,
            version INTEGER NOT NULL,
            prompt_number INTEGER NOT NULL,
            content_hash VARCHAR(64) NOT NULL,
            body TEXT NOT NULL,
            PRIMARY KEY (prompt_id, version)
        )""",
        """CREATE TABLE IF NOT EXISTS prompt_execution_receipt (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            trace_id VARCHAR(200) NOT NULL UNIQUE,
            receipt_id VARCHAR(200) NOT NULL,
            prompt_id VARCHAR(200) NOT NULL,
            body TEXT NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS prompt_execution_lock (
            prompt_id VARCHAR(200) PRIMARY KEY,
            trace_id VARCHAR(200) NOT NULL
        )""",
    ),
)
