/*
 * Stores what compaction needs: requests with their current state, finished summaries kept as
 * whole JSON payloads, one active pointer per target naming the summary in force, and the
 * manifests of assembled contexts per run. Target type and id are copied into columns so each
 * lookup filters in SQL, while records and manifests are decoded from their payload and requests
 * are rebuilt from columns.
 */
package app.host.persistence

import app.shared.contracts.http.ActiveContextPointerDto
import app.shared.contracts.http.CompactionRecordDto
import app.shared.contracts.http.CompactionRequestDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.ContextManifestDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.sql.ResultSet

/** Compaction requests and the state each has reached. */
class CompactionRequestRepository(private val database: Database) {
    /**
     * Enums are stored by name; the request's own times are written, and only setState later moves
     * updated_at.
     */
    fun insert(request: CompactionRequestDto) = database.withConnection { c ->
        c.update(
            "INSERT INTO compaction_request(id, target_type, target_id, state, created_at, updated_at) VALUES (?,?,?,?,?,?)",
            request.id, request.targetType.name, request.targetId, request.state.name, request.createdAt.toString(),
            request.updatedAt.toString(),
        )
    }

    /**
     * Returns null when no request has this id.
     */
    fun byId(id: String): CompactionRequestDto? = database.withConnection { c ->
        c.query("SELECT * FROM compaction_request WHERE id = ?", id, map = ::request).firstOrNull()
    }

    /** The newest request for the target. */
    fun latestFor(targetType: CompactionTargetTypeDto, targetId: String): CompactionRequestDto? = database.withConnection { c ->
        c.query(
            "SELECT * FROM compaction_request WHERE target_type = ? AND target_id = ? ORDER BY created_at DESC, id DESC",
            targetType.name, targetId, map = ::request,
        ).firstOrNull()
    }

    /**
     * updated_at is stamped with the current time on every state change; an unknown id updates
     * nothing.
     */
    fun setState(id: String, state: CompactionStateDto) = database.withConnection { c ->
        c.update("UPDATE compaction_request SET state = ?, updated_at = ? WHERE id = ?", state.name, Clock.System.now().toString(), id)
    }

    /**
     * Reads the columns into the positional constructor, so their order must match it; an unknown
     * state name makes valueOf throw.
     */
    private fun request(r: ResultSet) = CompactionRequestDto(
        r.getString("id"), CompactionTargetTypeDto.valueOf(r.getString("target_type")), r.getString("target_id"),
        CompactionStateDto.valueOf(r.getString("state")), Instant.parse(r.getString("created_at")),
        Instant.parse(r.getString("updated_at")),
    )
}

/** Completed compaction summaries, kept whole so a pointer can always be followed. */
class CompactionRecordRepository(private val database: Database) {
    /**
     * The full record goes into payload, and target type, id and time are copied into columns only
     * for filtering and ordering.
     */
    fun insert(record: CompactionRecordDto) = database.withConnection { c ->
        c.update(
            "INSERT INTO compaction_record(id, target_type, target_id, payload, created_at) VALUES (?,?,?,?,?)",
            record.id, record.targetType.name, record.targetId, storedJson.encodeToString(CompactionRecordDto.serializer(), record),
            record.createdAt.toString(),
        )
    }

    /**
     * decode reads column 1, which is payload because the query selects nothing else.
     */
    fun byId(id: String): CompactionRecordDto? = database.withConnection { c ->
        c.query("SELECT payload FROM compaction_record WHERE id = ?", id) { decode(it) }.firstOrNull()
    }

    /**
     * Oldest first, with id ordering records of the same instant.
     */
    fun list(targetType: CompactionTargetTypeDto, targetId: String): List<CompactionRecordDto> = database.withConnection { c ->
        c.query(
            "SELECT payload FROM compaction_record WHERE target_type = ? AND target_id = ? ORDER BY created_at, id",
            targetType.name, targetId,
        ) { decode(it) }
    }

    /**
     * Used only by queries that select payload alone, so column 1 is always payload.
     */
    private fun decode(r: ResultSet) = storedJson.decodeFromString(CompactionRecordDto.serializer(), r.getString(1))
}

/** The compaction that currently replaces the older context of each target. */
class ActiveContextPointerRepository(private val database: Database) {
    /**
     * Delete and insert share one transaction, so the new pointer replaces the old one; without
     * the delete a target would gain a second row.
     */
    fun set(targetType: String, targetId: String, compactionId: String) = database.transaction { c ->
        c.update("DELETE FROM active_context_pointer WHERE target_type = ? AND target_id = ?", targetType, targetId)
        c.update(
            "INSERT INTO active_context_pointer(target_type, target_id, active_compaction_id, updated_at) VALUES (?,?,?,?)",
            targetType, targetId, compactionId, Clock.System.now().toString(),
        )
    }

    /**
     * Returns null when the target has no active compaction.
     */
    fun find(targetType: String, targetId: String): ActiveContextPointerDto? = database.withConnection { c ->
        c.query(
            "SELECT * FROM active_context_pointer WHERE target_type = ? AND target_id = ?", targetType, targetId,
        ) {
            // Rebuilds the pointer from its columns; updated_at is the time of the last set.
            ActiveContextPointerDto(it.getString("target_type"), it.getString("target_id"), it.getString("active_compaction_id"), Instant.parse(it.getString("updated_at")))
        }.firstOrNull()
    }
}

/** The manifests of assembled contexts, newest last per run. */
class ContextManifestRepository(private val database: Database) {
    /**
     * The manifest is kept whole in payload beside its run id and creation time.
     */
    fun insert(manifest: ContextManifestDto) = database.withConnection { c ->
        c.update(
            "INSERT INTO context_manifest(id, agent_run_id, payload, created_at) VALUES (?,?,?,?)",
            manifest.id, manifest.agentRunId, storedJson.encodeToString(ContextManifestDto.serializer(), manifest),
            manifest.createdAt.toString(),
        )
    }

    /**
     * Newest first by creation time, then id, so firstOrNull takes the latest manifest or null
     * when the run has none.
     */
    fun latestForRun(agentRunId: String): ContextManifestDto? = database.withConnection { c ->
        c.query("SELECT payload FROM context_manifest WHERE agent_run_id = ? ORDER BY created_at DESC, id DESC", agentRunId) {
            // Column 1 is payload, the only column selected.
            storedJson.decodeFromString(ContextManifestDto.serializer(), it.getString(1))
        }.firstOrNull()
    }
}
