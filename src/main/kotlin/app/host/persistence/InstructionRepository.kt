/*
 * Stores instructions in the instructions table and reads them back as InstructionDto. insert
 * admits one instruction per request key: it looks the key up, inserts a QUEUED row at version 1
 * when none exists, and re-reads the row, all in one database.transaction block. updateState moves
 * the state with a guarded UPDATE that also raises the version. Target agent ids are kept as one
 * newline-joined column and timestamps as ISO-8601 text. The private byId(Connection, id) lets
 * insert read on its own connection, while the public byId opens one of its own.
 */
package app.host.persistence

import app.shared.contracts.http.InstructionDto
import app.shared.contracts.http.InstructionStateDto
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Instructions; state changes bump the version so an execution can insist on the one it read. */
class InstructionRepository(private val database: Database) {

    /**
     * Admits the instruction once per [id] (its request key); a repeat returns the stored one.
     * [expiresAt] is when the instruction stops being wanted, if ever.
     */
    fun insert(
        id: String,
        conversationId: String,
        triggerMessageId: String,
        requestedBy: String,
        title: String,
        body: String,
        targetAgentIds: List<String>,
        permissionProfileId: String? = null,
        expiresAt: Instant? = null,
    ): InstructionDto = database.transaction { c ->
        c.query("SELECT * FROM instructions WHERE idempotency_key = ?", id, map = ::read).singleOrNull()?.let { return@transaction it }
        // One instant fills both created_at and updated_at, so a new row starts with equal
        // timestamps.
        val now = Clock.System.now().toString()
        // The id is bound twice, as id and as idempotency_key, so the lookup above finds this row
        // on a repeat. A repeat with different fields still returns the first row unchanged.
        c.update(
            """INSERT INTO instructions(id, idempotency_key, conversation_id, trigger_message_id, requested_by, title, body,
               target_agent_ids, permission_profile_id, state, version, created_at, updated_at, expires_at)
               VALUES (?,?,?,?,?,?,?,?,?,?,1,?,?,?)""",
            id, id, conversationId, triggerMessageId, requestedBy, title, body, targetAgentIds.joinToString("\n"),
            permissionProfileId, InstructionStateDto.QUEUED.name, now, now, expiresAt?.toString(),
        )
        // The result is re-read on the transaction's connection, so the caller gets the row as
        // stored (QUEUED, version 1). checkNotNull throws IllegalStateException if the row cannot
        // be read back.
        checkNotNull(byId(c, id))
    }

    /**
     * Opens its own connection; it is for callers outside a transaction.
     */
    fun byId(id: String): InstructionDto? = database.withConnection { byId(it, id) }

    /**
     * singleOrNull yields null for no row, and also for more than one.
     */
    private fun byId(c: Connection, id: String) = c.query("SELECT * FROM instructions WHERE id = ?", id, map = ::read).singleOrNull()

    /** Moves the instruction to [state] unless it is already in one of [finalStates]; true when it moved. */
    fun updateState(id: String, state: InstructionStateDto, finalStates: Set<InstructionStateDto> = FINAL): Boolean =
        database.withConnection { c ->
            c.update(
                "UPDATE instructions SET state = ?, version = version + 1, updated_at = ? WHERE id = ? AND state NOT IN (${finalStates.joinToString { "?" }})",
                state.name, Clock.System.now().toString(), id, *finalStates.map { it.name }.toTypedArray(),
            ) == 1
        }

    /**
     * Target ids are split on newlines and empty pieces are dropped. [] is stored as "" and reads
     * back as [], not [""]; ["a","b"] round-trips through "a\nb". This holds only for ids without
     * newlines. valueOf throws on a state name the enum lacks.
     */
    private fun read(r: ResultSet) = InstructionDto(
        instructionId = r.getString("id"),
        conversationId = r.getString("conversation_id"),
        triggerMessageId = r.getString("trigger_message_id"),
        requestedBy = r.getString("requested_by"),
        title = r.getString("title"),
        body = r.getString("body"),
        targetAgentIds = r.getString("target_agent_ids").split("\n").filter { it.isNotEmpty() },
        state = InstructionStateDto.valueOf(r.getString("state")),
        version = r.getLong("version"),
        createdAt = Instant.parse(r.getString("created_at")),
    )

    /**
     * FINAL is updateState's default set. Its placeholder list expands to four "?" bound to these
     * names, so an instruction in any of them no longer moves.
     */
    companion object {
        val FINAL = setOf(
            InstructionStateDto.COMPLETED, InstructionStateDto.FAILED, InstructionStateDto.CANCELLED, InstructionStateDto.STALE,
        )
    }
}
