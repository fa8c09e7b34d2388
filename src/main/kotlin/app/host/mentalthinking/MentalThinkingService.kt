/*
 * Runs the record lifecycle. configure validates and saves the vault. createRecord and updateBody
 * require that saved config in READ_WRITE mode, and within one database transaction write the row,
 * then the markdown file and a publication entry. read, getRecord, markFreshness and search touch
 * only the database rows. Each successful write ends with a MENTAL_THINKING_RECORD_CHANGED
 * broadcast, sent after the transaction block returns. Failures are returned as codes such as
 * NOT_FOUND, FORBIDDEN, VERSION_CONFLICT and MENTAL_THINKING_NOT_WRITABLE, which the routes map to
 * statuses.
 */
package app.host.mentalthinking

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.MentalThinkingConfigRepository
import app.host.persistence.MentalThinkingConflictRepository
import app.host.persistence.MentalThinkingPermissionRepository
import app.host.persistence.MentalThinkingPublicationRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.host.persistence.MentalThinkingReferenceRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ConfigureMentalThinkingRequest
import app.shared.contracts.http.CreateRecordRequest
import app.shared.contracts.http.CreateRecordResponse
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.MentalThinkingConfigDto
import app.shared.contracts.http.MentalThinkingModeDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.MentalThinkingSearchResponse
import app.shared.contracts.http.MentalThinkingSearchResultDto
import app.shared.contracts.http.UpdateRecordRequest
import kotlinx.datetime.Clock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/**
 * Shared memory of many agents: records live in the database and, as markdown files, in a vault
 * folder the user chose. Each edit commits a new version only if the writer saw the current one
 * (so concurrent writers get exactly one winner and a recorded conflict for the rest), and the
 * row and its file change in one transaction, so a reader never sees a half-written version.
 * Reading another agent's record needs a grant, checked afresh on every read.
 */
class MentalThinkingService(
    private val database: Database,
    private val configs: MentalThinkingConfigRepository,
    private val records: MentalThinkingRecordRepository,
    private val references: MentalThinkingReferenceRepository,
    private val conflicts: MentalThinkingConflictRepository,
    private val publications: MentalThinkingPublicationRepository,
    private val pathSecurity: PathSecurityService,
    private val broadcaster: RealtimeBroadcaster,
) {
    /**
     * Same shape as the compaction result, so the routes map both through one status table.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure<T>(val code: String, val message: String) : Result<T>
    }

    /**
     * Built over the same database; it reloads grants on every check, so read picks up a revoke at
     * once.
     */
    private val permissions = PermissionService(MentalThinkingPermissionRepository(database))

    /** Points shared memory at a vault folder; a READ_WRITE vault gets its folders created. */
    fun configure(request: ConfigureMentalThinkingRequest): Result<MentalThinkingConfigDto> {
        // validateRoot returns the real path with symlinks resolved, and every folder check below
        // compares against that real root.
        val root = when (val validated = pathSecurity.validateRoot(request.path)) {
            is PathSecurityService.ValidatedRoot.Ok -> validated.root
            is PathSecurityService.ValidatedRoot.Failure -> return Result.Failure(validated.code, validated.message)
        }
        // An empty folder list is refused before anything is created, since createRecord files
        // each new record in the first folder.
        if (request.folders.isEmpty()) return Result.Failure("VALIDATION", "At least one folder is required")
        for (folder in request.folders) {
            // Each folder is resolved inside the root, and the first escaping or invalid one
            // aborts the whole configuration unsaved.
            when (val inside = pathSecurity.resolveInside(root, folder)) {
                is PathSecurityService.PathSecurityResult.Ok ->
                    if (request.mode == MentalThinkingModeDto.READ_WRITE) Files.createDirectories(inside.path)
                is PathSecurityService.PathSecurityResult.Failure -> return Result.Failure(inside.code, inside.message)
            }
        }
        // The saved path is the resolved real root, not the string the caller sent.
        val config = MentalThinkingConfigDto(root.toString(), request.mode, request.folders)
        configs.save(config)
        return Result.Ok(config)
    }

    fun createRecord(request: CreateRecordRequest, caller: String): Result<CreateRecordResponse> {
        // Without a READ_WRITE config nothing is written, neither row nor file.
        val config = writableConfig() ?: return notWritable()
        val id = "mt-" + UUID.randomUUID()
        val now = Clock.System.now()
        // New records start ACTIVE and CURRENT with no workspace. Their file sits in the first
        // folder, for example folders [notes, archive] give notes/mt-<uuid>.md. The version is the
        // DTO's default.
        val record = MentalThinkingRecordDto(
            id = id, recordType = request.recordType, title = request.title, summary = request.summary, body = request.body,
            state = MentalThinkingRecordStateDto.ACTIVE, ownerAgentId = caller, workspaceId = null,
            freshness = FreshnessStateDto.CURRENT, updatedAt = now, createdAt = now,
            contentHash = hash(request.title, request.summary, request.body), filePath = "${config.folders.first()}/$id.md",
            tags = request.tags,
        )
        // Row, tags, file and publication entry are all written in this one transaction block.
        database.transaction {
            records.insert(record)
            references.replaceTags(id, request.tags)
            publish(config, record, caller)
        }
        // Announced only after the transaction block returns.
        announce(record)
        return Result.Ok(CreateRecordResponse(id, record.version, record.contentHash))
    }

    /** [caller]'s read of a record: its owner always, anyone else only with a read grant. */
    fun read(recordId: String, caller: String): Result<MentalThinkingRecordDto> {
        // An unknown id answers NOT_FOUND before any permission check.
        val record = records.findById(recordId) ?: return notFound(recordId)
        // The owner passes without a grant lookup; anyone else needs canRead, which also fails
        // when any of the caller's grants is NO_ACCESS.
        if (record.ownerAgentId != caller && !permissions.canRead(caller, record)) {
            return Result.Failure("FORBIDDEN", "$caller may not read record $recordId")
        }
        return Result.Ok(record)
    }

    /** The record as stored, for the host's own use (no caller to check). */
    fun getRecord(recordId: String): Result<MentalThinkingRecordDto> =
        records.findById(recordId)?.let { Result.Ok(it) } ?: notFound(recordId)

    /** Commits an edit as version [expectedVersion] + 1, or reports VERSION_CONFLICT if it moved on. */
    fun updateBody(recordId: String, request: UpdateRecordRequest, expectedVersion: Int, caller: String): Result<MentalThinkingRecordDto> {
        // The vault is checked first, so with no writable vault even a missing record reports
        // MENTAL_THINKING_NOT_WRITABLE.
        val config = writableConfig() ?: return notWritable()
        val current = records.findById(recordId) ?: return notFound(recordId)
        // A null field in the request keeps the stored value; only fields the request sets are
        // replaced.
        val title = request.title ?: current.title
        val summary = request.summary ?: current.summary
        val body = request.body ?: current.body
        // The new version comes from the caller's expected version, not from the stored one:
        // expected 3 gives 4. Owner, file path and tags are copied unchanged.
        val next = current.copy(
            title = title, summary = summary, body = body, version = expectedVersion + 1,
            contentHash = hash(title, summary, body), updatedAt = Clock.System.now(),
        )
        val committed = database.transaction {
            // The row is written only if the stored version still equals expectedVersion, and the
            // file is published only then, so a losing writer writes no file.
            records.updateIfVersion(next, expectedVersion).also { if (it) publish(config, next, caller) }
        }
        if (!committed) {
            // The version is re-read to report the winner. For example, two writers both read
            // version 3: the first commits 4, and the second is recorded as a conflict of 3
            // against 4. If the row is gone, the version read earlier is used.
            val latest = records.findById(recordId)?.version ?: current.version
            conflicts.record(recordId, caller, expectedVersion, latest)
            return Result.Failure("VERSION_CONFLICT", "Record $recordId is at version $latest, not $expectedVersion")
        }
        announce(next)
        return Result.Ok(next)
    }

    /** Marks a record current or stale; its body, hash and version stay as committed. */
    fun markFreshness(recordId: String, freshness: FreshnessStateDto): Result<MentalThinkingRecordDto> {
        // Freshness alone changes, with no vault check; false from the repository means no such
        // row.
        if (!records.setFreshness(recordId, freshness)) return notFound(recordId)
        // Re-read so the response shows the stored row with its new freshness.
        val record = records.findById(recordId)!!
        announce(record)
        return Result.Ok(record)
    }

    /**
     * Query and limit go straight to the repository, and each hit is wrapped as a result entry.
     */
    fun search(request: MentalThinkingSearchRequest): MentalThinkingSearchResponse =
        MentalThinkingSearchResponse(records.search(request.query, request.limit).map(::MentalThinkingSearchResultDto))

    /**
     * Null both when nothing is configured and when the saved mode is anything but READ_WRITE.
     */
    private fun writableConfig() = configs.load()?.takeIf { it.mode == MentalThinkingModeDto.READ_WRITE }

    private fun <T> notWritable() = Result.Failure<T>("MENTAL_THINKING_NOT_WRITABLE", "No READ_WRITE vault is configured")

    private fun <T> notFound(id: String) = Result.Failure<T>("NOT_FOUND", "No record $id")

    /** Writes the record's file (whole, by an atomic move) and records the publication. */
    private fun publish(config: MentalThinkingConfigDto, record: MentalThinkingRecordDto, caller: String) {
        // The stored file path is re-resolved inside the vault at every publish; an escape throws
        // from inside the transaction block.
        val target = when (val inside = pathSecurity.resolveInside(Path.of(config.path), record.filePath!!)) {
            is PathSecurityService.PathSecurityResult.Ok -> inside.path
            is PathSecurityService.PathSecurityResult.Failure -> throw IllegalStateException(inside.message)
        }
        // Recreates the folder in case it was removed after configuration.
        Files.createDirectories(target.parent)
        // The temporary file is created in the target's own folder, so the atomic move stays on
        // one filesystem.
        val temp = Files.createTempFile(target.parent, ".${record.id}", ".tmp")
        // File layout: the title as a heading, then the summary and the body, separated by blank
        // lines.
        Files.writeString(temp, "# ${record.title}\n\n${record.summary}\n\n${record.body}\n")
        // Replaces any earlier file in one step, so a reader of the file sees either the old
        // version or the new one.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        publications.record(record, caller)
    }

    private fun announce(record: MentalThinkingRecordDto) = broadcaster.broadcast(
        EventEnvelope(EventType.MENTAL_THINKING_RECORD_CHANGED, Clock.System.now(), EventPayload.MentalThinkingRecord(record.id, record.version)),
    )

    /**
     * Parts are joined with a NUL character, so ("ab", "c") and ("a", "bc") hash differently; the
     * result is 64 lowercase hex characters.
     */
    private fun hash(vararg parts: String): String = MessageDigest.getInstance("SHA-256")
        .digest(parts.joinToString("\u0000").toByteArray()).joinToString("") { "%02x".format(it) }
}
