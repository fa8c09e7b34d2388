package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A durability marker read back from durable storage. [sha256] covers the other fields, so a
 * marker whose file was altered is told apart from a missing one. [logicalPath] is relative to the
 * storage root, never an absolute host path.
 */
@Serializable
data class DurabilityMarkerDto(
    val markerId: String,
    val createdAt: Instant,
    val revision: String,
    val runtimeSessionId: String,
    val logicalPath: String,
    val sha256: String,
)

/** Where the host's bytes go, as the storage dashboard groups them. */
@Serializable
enum class StorageCategory { DATABASE, ATTACHMENTS, BACKUPS }

/** DURABLE data is never offered for cleanup; CACHE can be rebuilt from durable data. */
@Serializable
enum class RetentionClass { DURABLE, CACHE }

@Serializable
data class StorageCategoryUsageDto(val category: StorageCategory, val bytes: Long, val itemCount: Long)

@Serializable
data class StorageDashboardDto(val totalBytes: Long, val categories: List<StorageCategoryUsageDto>)

/**
 * [safeToClean] is reported next to the class. A DURABLE entry is never offered for cleanup, and
 * [reason] carries the explanation shown to the user.
 */
@Serializable
data class RetentionEntryDto(val name: String, val retentionClass: RetentionClass, val safeToClean: Boolean, val reason: String)

@Serializable
data class RetentionOverviewDto(val entries: List<RetentionEntryDto>)

/** One stored file the cleanup preview looked at; [reason] says why it is or is not reclaimable. */
@Serializable
data class CleanupCandidateDto(
    val id: String,
    val category: StorageCategory,
    val bytes: Long,
    val referenced: Boolean,
    val reason: String,
)

/**
 * Candidates include files that are not reclaimable. This total can therefore be smaller than the
 * sum of the candidates' bytes.
 */
@Serializable
data class CleanupPreviewDto(val candidates: List<CleanupCandidateDto>, val totalReclaimableBytes: Long)

/**
 * A batch targets one category. Ids are matched within it, and each one that cannot be deleted is
 * reported in CleanupResultDto.failures.
 */
@Serializable
data class CleanupRequestDto(val category: StorageCategory, val ids: List<String>)

/** Each refused or unknown id is one text in [failures]; the rest of the batch still runs. */
@Serializable
data class CleanupResultDto(val deleted: Int, val reclaimedBytes: Long, val failures: List<String>)

/** One file of a backup, relative to the backup folder, with the hash that validation checks. */
@Serializable
data class BackupEntryDto(val path: String, val bytes: Long, val sha256: String)

@Serializable
data class BackupManifestDto(
    val format: String,
    val version: Int,
    val createdAt: Instant,
    val excludesSecrets: Boolean,
    val entries: List<BackupEntryDto>,
)

@Serializable
data class BackupResponse(val backupId: String, val manifest: BackupManifestDto)

@Serializable
data class BackupListResponse(val backupIds: List<String>)

/** A restore overwrites the live database, so it runs only with [overwriteConfirmed]. */
@Serializable
data class RestoreRequestDto(val backupId: String, val overwriteConfirmed: Boolean = false)

/**
 * Each check is reported separately, with its texts in [errors]. [overwriteRequired] means a
 * restore would replace the live database and so needs RestoreRequestDto.overwriteConfirmed.
 */
@Serializable
data class RestoreValidationDto(
    val backupId: String,
    val integrityOk: Boolean,
    val schemaCompatible: Boolean,
    val pathTraversalSafe: Boolean,
    val overwriteRequired: Boolean,
    val errors: List<String>,
)

/** [rollbackSnapshot] names the copy of the pre-restore database kept in the data folder. */
@Serializable
data class RestoreResultDto(
    val backupId: String,
    val restored: Boolean,
    val rollbackSnapshot: String?,
    val errors: List<String>,
)
