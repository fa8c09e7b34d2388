/*
 * Persists the shared-memory vault configuration, its records with a search index, and tables of
 * tags, lost version races and publications. MentalThinkingRecordRepository keeps one lowercased
 * index row per record. The private index rewrites that row in the same transaction as each insert
 * and each successful versioned update, and reindex can rebuild it from mt_record alone. Lists of
 * strings, such as folders and tags, are stored as JSON through storedJson with the stringList
 * serializer. Writers guard concurrent edits with updateIfVersion and can log a losing write with
 * MentalThinkingConflictRepository.
 */
package app.host.persistence

import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.MentalThinkingConfigDto
import app.shared.contracts.http.MentalThinkingModeDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import app.shared.contracts.http.ReindexResponse
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID

/**
 * The one List<String> serializer for folders and tags in every class below.
 */
private val stringList = ListSerializer(String.serializer())

/** The one vault configuration of the host. */
class MentalThinkingConfigRepository(private val database: Database) {
    // The configuration is always row id 1; delete-then-insert in one transaction replaces it
    // whole.
    fun save(config: MentalThinkingConfigDto) = database.transaction { c ->
        c.update("DELETE FROM mt_config WHERE id = 1")
        // updated_at is written but load does not read it back.
        c.update(
            "INSERT INTO mt_config(id, root_path, mode, folders, updated_at) VALUES (1,?,?,?,?)",
            config.path, config.mode.name, storedJson.encodeToString(stringList, config.folders), Clock.System.now().toString(),
        )
    }

    // Returns null until a configuration has been saved.
    fun load(): MentalThinkingConfigDto? = database.withConnection { c ->
        c.query("SELECT root_path, mode, folders FROM mt_config WHERE id = 1") {
            // Columns are read by position 1 to 3, matching the order in the SELECT above.
            MentalThinkingConfigDto(it.getString(1), MentalThinkingModeDto.valueOf(it.getString(2)), storedJson.decodeFromString(stringList, it.getString(3)))
        }.firstOrNull()
    }
}

/**
 * Shared-memory records and their search index. The index holds a derived text per record, so
 * [reindex] can always rebuild it from the records alone (after a restart or a damaged index).
 */
class MentalThinkingRecordRepository(private val database: Database) {

    /**
     * The record and its index row are written in one transaction, so a new record is searchable
     * as soon as the insert commits.
     */
    fun insert(record: MentalThinkingRecordDto) = database.transaction { c ->
        c.update(
            """INSERT INTO mt_record(id, record_type, title, summary, body, state, owner_agent_id, workspace_id, freshness,
               version, file_path, tags, content_hash, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            record.id, record.recordType.name, record.title, record.summary, record.body, record.state.name,
            record.ownerAgentId, record.workspaceId, record.freshness.name, record.version, record.filePath,
            storedJson.encodeToString(stringList, record.tags), record.contentHash, record.createdAt.toString(),
            record.updatedAt.toString(),
        )
        // Indexes the record as given, so the index matches what was just inserted.
        index(c, record)
    }

    /**
     * Commits [record] as the next version only while the stored version is still
     * [expectedVersion]; false when another writer got there first.
     */
    fun updateIfVersion(record: MentalThinkingRecordDto, expectedVersion: Int): Boolean = database.transaction { c ->
        val changed = c.update(
            """UPDATE mt_record SET title = ?, summary = ?, body = ?, version = ?, content_hash = ?, updated_at = ?, tags = ?
               WHERE id = ? AND version = ?""",
            record.title, record.summary, record.body, record.version, record.contentHash, record.updatedAt.toString(),
            storedJson.encodeToString(stringList, record.tags),
            record.id, expectedVersion,
        ) == 1
        // The index is refreshed only when the row changed. A lost race leaves both the row and
        // its index as they were. For example, with version 3 stored, expected 3 and
        // record.version 4, the row and index move to 4, and a second writer still expecting 3
        // then gets false.
        if (changed) index(c, record)
        // The caller sets the new version in record.version; this method only checks the old one.
        changed
    }

    /** Freshness is metadata: body, hash and version stay as committed. */
    fun setFreshness(id: String, freshness: FreshnessStateDto): Boolean = database.withConnection { c ->
        c.update("UPDATE mt_record SET freshness = ? WHERE id = ?", freshness.name, id) == 1
    }

    /**
     * Returns null for an unknown id.
     */
    fun findById(id: String): MentalThinkingRecordDto? = database.withConnection { c ->
        c.query("SELECT * FROM mt_record WHERE id = ?", id, map = ::record).firstOrNull()
    }

    /** Records of [workspaceId] in [state], most recently updated first. */
    fun listByWorkspace(workspaceId: String, state: MentalThinkingRecordStateDto): List<MentalThinkingRecordDto> =
        database.withConnection { c ->
            c.query(
                "SELECT * FROM mt_record WHERE workspace_id = ? AND state = ? ORDER BY updated_at DESC, id",
                workspaceId, state.name, map = ::record,
            )
        }

    /** Records whose indexed text contains [query] (case-insensitive), newest first. */
    fun search(query: String, limit: Int): List<MentalThinkingRecordDto> = database.withConnection { c ->
        val pattern = "%" + query.lowercase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // The pattern is lowercased to match the lowercased index, and \, % and _ are escaped,
        // backslash first so the added escapes are not doubled: 50%_a becomes %50\%\_a%.
        // take(limit) trims in memory after every match has been read.
        c.query(
            """SELECT r.* FROM mt_record r JOIN mt_record_index i ON i.record_id = r.id
               WHERE i.content LIKE ? ESCAPE '\' ORDER BY r.updated_at DESC, r.id""",
            pattern, map = ::record,
        ).take(limit)
    }

    /** Rebuilds the search index from the stored records. */
    fun reindex(): ReindexResponse = database.transaction { c ->
        c.update("DELETE FROM mt_record_index")
        // Runs after the index table is cleared, so the records are the only source.
        val records = c.query("SELECT * FROM mt_record", map = ::record)
        // The delete inside index finds nothing here, since the table was just cleared.
        records.forEach { index(c, it) }
        // The count reported is the number of records indexed.
        ReindexResponse(records.size)
    }

    /**
     * Delete-then-insert keeps at most one index row per record id.
     */
    private fun index(c: Connection, record: MentalThinkingRecordDto) {
        c.update("DELETE FROM mt_record_index WHERE record_id = ?", record.id)
        // Title, summary, body and space-joined tags are joined by newlines and lowercased. A
        // title "Plan" with tags ["q1","ops"] contributes "plan" and "q1 ops".
        val text = listOf(record.title, record.summary, record.body, record.tags.joinToString(" ")).joinToString("\n").lowercase()
        c.update("INSERT INTO mt_record_index(record_id, content) VALUES (?,?)", record.id, text)
    }

    /**
     * Enum columns must hold names their enums know, or valueOf throws.
     */
    private fun record(r: ResultSet) = MentalThinkingRecordDto(
        id = r.getString("id"),
        recordType = MentalThinkingRecordTypeDto.valueOf(r.getString("record_type")),
        title = r.getString("title"),
        summary = r.getString("summary"),
        body = r.getString("body"),
        state = MentalThinkingRecordStateDto.valueOf(r.getString("state")),
        ownerAgentId = r.getString("owner_agent_id"),
        workspaceId = r.getString("workspace_id"),
        freshness = FreshnessStateDto.valueOf(r.getString("freshness")),
        updatedAt = Instant.parse(r.getString("updated_at")),
        createdAt = Instant.parse(r.getString("created_at")),
        contentHash = r.getString("content_hash"),
        version = r.getInt("version"),
        filePath = r.getString("file_path"),
        tags = storedJson.decodeFromString(stringList, r.getString("tags")),
    )
}

/** What a record refers to; today its tags, which search and filters use. */
class MentalThinkingReferenceRepository(private val database: Database) {
    /**
     * Only TAG rows of this record are removed, so other kinds stay; an empty list clears its
     * tags.
     */
    fun replaceTags(recordId: String, tags: List<String>) = database.transaction { c ->
        c.update("DELETE FROM mt_reference WHERE record_id = ? AND kind = 'TAG'", recordId)
        // distinct drops repeated tags, so ["a","a"] inserts one row.
        tags.distinct().forEach { c.update("INSERT INTO mt_reference(record_id, kind, value) VALUES (?,'TAG',?)", recordId, it) }
    }
}

/** Writes that lost the race for a record version: kept so a rejected edit is never silent. */
class MentalThinkingConflictRepository(private val database: Database) {
    /**
     * Each call adds a row with a fresh "mtc-" UUID id, keeping the expected and the found version
     * side by side.
     */
    fun record(recordId: String, caller: String, expectedVersion: Int, currentVersion: Int) = database.withConnection { c ->
        c.update(
            "INSERT INTO mt_conflict(id, record_id, caller, expected_version, current_version, created_at) VALUES (?,?,?,?,?,?)",
            "mtc-" + UUID.randomUUID(), recordId, caller, expectedVersion, currentVersion, Clock.System.now().toString(),
        )
    }
}

/** Each committed version written to the vault: which file, which content, by whom. */
class MentalThinkingPublicationRepository(private val database: Database) {
    /**
     * The version, file path and hash are copied from record at call time, one row per
     * publication.
     */
    fun record(record: MentalThinkingRecordDto, publishedBy: String) = database.withConnection { c ->
        c.update(
            "INSERT INTO mt_publication(record_id, version, file_path, content_hash, published_by, published_at) VALUES (?,?,?,?,?,?)",
            record.id, record.version, record.filePath, record.contentHash, publishedBy, Clock.System.now().toString(),
        )
    }
}
