package app.host.governance

import app.host.persistence.AttachmentRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.CleanupCandidateDto
import app.shared.contracts.http.CleanupPreviewDto
import app.shared.contracts.http.CleanupRequestDto
import app.shared.contracts.http.CleanupResultDto
import app.shared.contracts.http.RetentionClass
import app.shared.contracts.http.RetentionEntryDto
import app.shared.contracts.http.RetentionOverviewDto
import app.shared.contracts.http.StorageCategory
import app.shared.contracts.http.StorageCategoryUsageDto
import app.shared.contracts.http.StorageDashboardDto
import java.io.File

/**
 * Storage governance of the data folder: what takes space, what may ever be cleaned, and cleanup
 * of attachment bytes that no attachment record references. Metadata is authoritative: a file
 * named by a recorded attachment hash is never deleted, and only plain files directly inside the
 * attachment folder are candidates, so no id can reach outside it.
 */
class StorageGovernanceService(
    private val db: Database,
    private val attachmentRepository: AttachmentRepository,
    private val providerRepository: ProviderRepository,
    val dataDir: String,
    val attachmentDir: String,
    val dbPath: String,
) {
    /** Where backups of this data folder are kept. */
    val backupDir: File get() = File(dataDir, "backups")

    fun dashboard(): StorageDashboardDto {
        // This counts the SQLite database and its -wal and -shm side files, but only those
        // present.
        val dbFiles = listOf("", "-wal", "-shm").map { File(dbPath + it) }.filter { it.isFile }
        val attachments = attachmentFiles()
        // Each backup is a subdirectory, and its size is summed recursively.
        val backups = backupDir.listFiles()?.filter { it.isDirectory } ?: emptyList()
        val categories = listOf(
            StorageCategoryUsageDto(StorageCategory.DATABASE, dbFiles.sumOf { it.length() }, dbFiles.size.toLong()),
            StorageCategoryUsageDto(
                StorageCategory.ATTACHMENTS,
                attachments.sumOf { it.length() },
                attachmentRepository.count(),
            ),
            StorageCategoryUsageDto(
                StorageCategory.BACKUPS,
                backups.sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } },
                backups.size.toLong(),
            ),
        )
        return StorageDashboardDto(categories.sumOf { it.bytes }, categories)
    }

    /** Everything the user created is durable; only what can be rebuilt from it is a cache. */
    fun retentionOverview(): RetentionOverviewDto = RetentionOverviewDto(
        listOf(
            RetentionEntryDto("conversations", RetentionClass.DURABLE, false, "user conversations"),
            RetentionEntryDto("messages", RetentionClass.DURABLE, false, "conversation history"),
            RetentionEntryDto("mental-thinking", RetentionClass.DURABLE, false, "mental thinking records"),
            RetentionEntryDto("checkpoints", RetentionClass.DURABLE, false, "session checkpoints"),
            RetentionEntryDto("attachments", RetentionClass.DURABLE, false, "referenced attachment bytes"),
            RetentionEntryDto("backups", RetentionClass.DURABLE, false, "the user's recovery points"),
            RetentionEntryDto("search-index", RetentionClass.CACHE, true, "rebuilt from messages"),
        ),
    )

    fun cleanupPreview(): CleanupPreviewDto {
        val referenced = attachmentRepository.referencedStoredFileNames()
        val candidates = attachmentFiles().map { file ->
            val isReferenced = file.name in referenced
            CleanupCandidateDto(
                id = file.name,
                category = StorageCategory.ATTACHMENTS,
                bytes = file.length(),
                referenced = isReferenced,
                reason = if (isReferenced) "REFERENCED_AUTHORITATIVE" else "ORPHAN_NO_METADATA",
            )
        }
        // Only unreferenced files count toward the reclaimable total.
        return CleanupPreviewDto(candidates, candidates.filterNot { it.referenced }.sumOf { it.bytes })
    }

    /** Deletes the named orphan files; referenced or unknown ids are refused one by one. */
    fun executeCleanup(request: CleanupRequestDto): CleanupResultDto {
        // Attachments are the only category with cleanable items.
        if (request.category != StorageCategory.ATTACHMENTS) {
            return CleanupResultDto(0, 0, listOf("category ${request.category} has no cleanable items"))
        }
        // Files and references are read again here rather than taken from a preview. A file
        // referenced since the preview is then refused.
        val files = attachmentFiles().associateBy { it.name }
        val referenced = attachmentRepository.referencedStoredFileNames()
        var deleted = 0
        var reclaimed = 0L
        val failures = mutableListOf<String>()
        // Duplicate ids are dropped so each file is counted and reported only once.
        for (id in request.ids.distinct()) {
            val file = files[id]
            when {
                file == null -> failures += "$id: unknown attachment file"
                id in referenced -> failures += "$id: refused, referenced by an attachment record"
                else -> {
                    // The length is read before deletion; afterwards it would be 0.
                    val bytes = file.length()
                    if (file.delete()) {
                        deleted++
                        reclaimed += bytes
                    } else {
                        failures += "$id: could not be deleted"
                    }
                }
            }
        }
        return CleanupResultDto(deleted, reclaimed, failures)
    }

    /** The plain files directly inside the attachment folder (temporary files excluded). */
    fun attachmentFiles(): List<File> =
        File(attachmentDir).listFiles()?.filter { it.isFile && !it.name.startsWith(".") }?.sortedBy { it.name } ?: emptyList()
}

/**
 * The same service configured by overrides: [blobRootOverride] is the data folder; the attachment
 * folder and database default to `attachments` and `app.db` inside it.
 */
fun StorageGovernanceService(
    database: Database,
    attachmentRepository: AttachmentRepository,
    providerRepository: ProviderRepository,
    blobRootOverride: String,
    attachmentRootOverride: String? = null,
    sqlitePathOverride: String? = null,
): StorageGovernanceService = StorageGovernanceService(
    db = database,
    attachmentRepository = attachmentRepository,
    providerRepository = providerRepository,
    dataDir = blobRootOverride,
    attachmentDir = attachmentRootOverride ?: File(blobRootOverride, "attachments").path,
    dbPath = sqlitePathOverride ?: File(blobRootOverride, "app.db").path,
)

/** The same service named by the runtime's folders (the database defaults to `app.db` in [runtimeDataDir]). */
@JvmName("storageGovernanceServiceForRuntime")
fun StorageGovernanceService(
    database: Database,
    attachmentRepository: AttachmentRepository,
    providerRepository: ProviderRepository,
    runtimeDataDir: String,
    attachmentRootPath: String,
    appDatabasePath: String?,
): StorageGovernanceService = StorageGovernanceService(
    database, attachmentRepository, providerRepository, runtimeDataDir, attachmentRootPath,
    appDatabasePath ?: File(runtimeDataDir, "app.db").path,
)
