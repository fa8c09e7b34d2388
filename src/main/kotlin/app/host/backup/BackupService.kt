package app.host.backup

import app.host.governance.StorageGovernanceService
import app.host.persistence.Database
import app.shared.contracts.http.BackupEntryDto
import app.shared.contracts.http.BackupManifestDto
import app.shared.contracts.http.BackupResponse
import app.shared.contracts.http.RestoreRequestDto
import app.shared.contracts.http.RestoreResultDto
import app.shared.contracts.http.RestoreValidationDto
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.sql.DriverManager
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Backup, validation and restore of the data folder's SQLite database and attachment bytes.
 *
 * A backup is a folder `backups/<id>` holding a consistent copy of the database (`VACUUM INTO`,
 * safe while the host runs), the attachment files and a manifest with the SHA-256 of every file.
 * Secret references are blanked in the copy only, so a backup never carries a way to the secret
 * store while the live database keeps working. A restore is validated first (integrity, schema,
 * paths), needs an explicit overwrite confirmation, keeps a rollback snapshot of the live
 * database in `restore-rollback-<time>` and swaps the file under the live [db] handle, so every
 * repository sees the restored data without a restart.
 */
class BackupService(
    private val db: Database,
    private val storageGovernanceService: StorageGovernanceService,
    private val dataDir: String,
    private val dbPath: String,
    private val attachmentDir: String,
) {
    /**
     * The path is worked out on each use from dataDir.
     */
    private val backupRoot: File get() = File(dataDir, "backups")

    fun createBackup(): BackupResponse {
        val createdAt = Clock.System.now()
        val backupId = "backup-" + stamp()
        val dir = File(backupRoot, backupId).also { it.mkdirs() }
        try {
            val database = File(dir, DATABASE_ENTRY)
            // The copy is taken and then scrubbed, so the live database keeps its secret
            // references.
            snapshot(database)
            scrubSecrets(database)
            val attachments = File(dir, "attachments").also { it.mkdirs() }
            // Attachment files are copied flat into attachments/ under their own names.
            storageGovernanceService.attachmentFiles().forEach { file ->
                Files.copy(file.toPath(), File(attachments, file.name).toPath(), StandardCopyOption.COPY_ATTRIBUTES)
            }
            // Entries are gathered before the manifest exists, so the manifest never lists itself.
            // Sorting by path keeps the list stable.
            val entries = dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { file ->
                BackupEntryDto(file.relativeTo(dir).invariantSeparatorsPath, file.length(), sha256(file))
            }.toList()
            val manifest = BackupManifestDto(FORMAT, VERSION, createdAt, excludesSecrets = true, entries = entries)
            // The manifest is written last. listBackups counts only folders with one, so a backup
            // that is still being written is never listed.
            File(dir, MANIFEST).writeText(json.encodeToString(BackupManifestDto.serializer(), manifest))
            return BackupResponse(backupId, manifest)
        } catch (failure: Exception) {
            // A failed backup leaves no folder behind.
            dir.deleteRecursively()
            throw failure
        }
    }

    /**
     * Ids of the complete backups (those with a manifest), oldest first by the manifest's creation
     * time: an id only has the second, and its random part orders backups of the same second at random.
     */
    fun listBackups(): List<String> =
        backupRoot.listFiles()?.filter { File(it, MANIFEST).isFile }?.sortedWith(compareBy<File>({ createdAt(it) }, { it.name }))
            ?.map { it.name } ?: emptyList()

    /**
     * An unreadable manifest gives a null time, which compareBy sorts before every real time.
     */
    private fun createdAt(dir: File) =
        runCatching { json.decodeFromString(BackupManifestDto.serializer(), File(dir, MANIFEST).readText()).createdAt }.getOrNull()

    /** Checks a backup without touching the live data; every problem is reported in `errors`. */
    fun validateRestore(request: RestoreRequestDto): RestoreValidationDto {
        val id = request.backupId
        // The overwrite flag is reported whenever a live database file exists.
        val overwriteRequired = File(dbPath).exists()
        fun refused(pathSafe: Boolean, error: String) =
            RestoreValidationDto(id, false, false, pathSafe, overwriteRequired, listOf(error))
        // The id must match the backup pattern before it is used as a path. For other ids,
        // pathSafe reports whether it holds separators or "..".
        if (!BACKUP_ID.matches(id)) {
            return refused(!id.contains('/') && !id.contains('\\') && !id.contains(".."), "backup $id not found (not a backup id)")
        }
        val dir = File(backupRoot, id)
        val manifestFile = File(dir, MANIFEST)
        if (!manifestFile.isFile) return refused(true, "backup $id not found")
        val manifest = runCatching { json.decodeFromString(BackupManifestDto.serializer(), manifestFile.readText()) }
            .getOrElse { return refused(true, "backup $id has an unreadable manifest") }

        val errors = mutableListOf<String>()
        // An entry is safe only when its canonical path lies strictly inside the backup folder.
        // Absolute and backslash paths are refused even if they would resolve inside.
        val root = dir.canonicalFile
        val unsafe = manifest.entries.filter { entry ->
            val target = File(dir, entry.path).canonicalFile
            entry.path.startsWith("/") || entry.path.contains('\\') || !target.path.startsWith(root.path + File.separator)
        }
        unsafe.forEach { errors += "entry '${it.path}' points outside the backup" }
        // Only safe entries are opened.
        manifest.entries.filter { it !in unsafe }.forEach { entry ->
            val file = File(dir, entry.path)
            if (!file.isFile) errors += "entry '${entry.path}' is missing"
            else if (file.length() != entry.bytes || sha256(file) != entry.sha256) errors += "entry '${entry.path}' does not match its hash"
        }
        val database = File(dir, DATABASE_ENTRY)
        if (manifest.entries.none { it.path == DATABASE_ENTRY }) errors += "backup holds no database"
        // The database is opened only when every entry checked out. Any earlier error leaves
        // integrity false.
        val integrity = errors.isEmpty() && integrityCheck(database).also { if (!it) errors += "database copy fails integrity_check" }
        val formatKnown = manifest.format == FORMAT && manifest.version == VERSION
        // Compatibility needs the known format and version, a sound copy and all core tables.
        val compatible = formatKnown && integrity && hasCoreTables(database)
        // A copy that fails its integrity is reported as that failure, not as an unknown format.
        if (!formatKnown || integrity && !compatible) errors += "backup format ${manifest.format} v${manifest.version} is not compatible with this host"
        // Repeated messages are reported once.
        return RestoreValidationDto(id, integrity, compatible, unsafe.isEmpty(), overwriteRequired, errors.distinct())
    }

    /** Replaces the live database and attachments with the backup; refused unless confirmed and valid. */
    fun restore(request: RestoreRequestDto): RestoreResultDto {
        val id = request.backupId
        // Confirmation is checked before any validation or file access.
        if (!request.overwriteConfirmed) {
            return RestoreResultDto(id, false, null, listOf("restore overwrites the live data: overwrite confirmation required"))
        }
        val validation = validateRestore(request)
        if (!validation.integrityOk || !validation.schemaCompatible || !validation.pathTraversalSafe) {
            return RestoreResultDto(id, false, null, validation.errors)
        }
        val source = File(backupRoot, id)
        val rollbackDir = File(dataDir, "restore-rollback-" + stamp())
        val rollback = File(rollbackDir, DATABASE_ENTRY)
        return try {
            rollbackDir.mkdirs()
            // The rollback is a snapshot of the live database taken before anything is replaced.
            snapshot(rollback)
            // If the install fails, the rollback is put back under the same reopen before the
            // failure is rethrown.
            db.reopenSqlite(dbPath) {
                try {
                    install(File(source, DATABASE_ENTRY), File(dbPath))
                } catch (failure: Exception) {
                    install(rollback, File(dbPath))
                    throw failure
                }
            }
            try {
                // Backup files overwrite live attachments of the same name. Live files absent from
                // the backup stay.
                File(source, "attachments").listFiles()?.filter { it.isFile }?.forEach { file ->
                    Files.copy(file.toPath(), File(attachmentDir, file.name).toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } catch (failure: Exception) {
                // Only the database is rolled back. Attachment files copied before the failure
                // stay in place.
                db.reopenSqlite(dbPath) { install(rollback, File(dbPath)) }
                throw failure
            }
            RestoreResultDto(id, true, rollbackDir.name, emptyList())
        } catch (failure: Exception) {
            // The rollback folder is named only if its snapshot was actually written.
            RestoreResultDto(id, false, rollbackDir.name.takeIf { rollback.isFile }, listOf("restore failed: ${failure.message}"))
        }
    }

    /** UTC date and time to the second, then a random part, so names sort by time and never collide. */
    private fun stamp(): String =
        Clock.System.now().toString().filter { it.isDigit() }.take(14) + "-" + UUID.randomUUID().toString().take(8)

    /** A consistent copy of the live database, taken through the live connection. */
    private fun snapshot(target: File) {
        target.parentFile.mkdirs()
        // VACUUM INTO needs a target that does not already exist or is empty. The
        // timestamp-and-random folder name gives a fresh path.
        db.withConnection { c -> c.prepareStatement("VACUUM INTO ?").use { it.setString(1, target.path); it.execute() } }
    }

    /** Blanks secret references in the copy; tables another area has not created yet are skipped. */
    private fun scrubSecrets(database: File) = sqlite(database) { c ->
        for ((table, column) in SECRET_COLUMNS) {
            // The table names come from the constant list, which is why they can be interpolated
            // below. SQL parameters cannot name tables.
            val exists = c.prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?").use {
                it.setString(1, table)
                it.executeQuery().use { rows -> rows.next() }
            }
            if (exists) c.createStatement().use { it.executeUpdate("UPDATE $table SET $column = '' WHERE $column IS NOT NULL") }
        }
    }

    private fun integrityCheck(database: File): Boolean = runCatching {
        // integrity_check returns the single row "ok" only when no problem is found.
        sqlite(database) { c -> c.createStatement().use { s -> s.executeQuery("PRAGMA integrity_check").use { it.next() && it.getString(1) == "ok" } } }
    }.getOrDefault(false)

    private fun hasCoreTables(database: File): Boolean = runCatching {
        sqlite(database) { c ->
            val tables = c.createStatement().use { s ->
                s.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'").use { rows ->
                    buildSet { while (rows.next()) add(rows.getString(1)) }
                }
            }
            tables.containsAll(CORE_TABLES)
        }
    }.getOrDefault(false)

    /**
     * Each call opens its own JDBC connection to the file and closes it afterwards.
     */
    private fun <T> sqlite(file: File, block: (java.sql.Connection) -> T): T =
        DriverManager.getConnection("jdbc:sqlite:${file.path}").use(block)

    /** Puts [source] in place of [target] through a temporary file, dropping the old WAL files. */
    private fun install(source: File, target: File) {
        // The temporary file sits in the target's folder, so the move stays on one filesystem and
        // can be atomic.
        val temp = File(target.parentFile, ".${target.name}.restore-${UUID.randomUUID()}")
        Files.copy(source.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING)
        // The old WAL and SHM files are removed so SQLite does not apply the old journal to the
        // restored file.
        File(target.path + "-wal").delete()
        File(target.path + "-shm").delete()
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }


    companion object {
        const val FORMAT = "colter-backup"
        const val VERSION = 1
        private const val MANIFEST = "manifest.json"
        private const val DATABASE_ENTRY = "database.sqlite"
        /**
         * Ids hold only letters, digits and dashes, so they cannot carry separators or dots.
         */
        private val BACKUP_ID = Regex("backup-[A-Za-z0-9-]{1,100}")
        private val CORE_TABLES = setOf("conversation", "message", "provider_config")
        /** Columns that hold references into the secure credential store. */
        private val SECRET_COLUMNS = listOf("provider_config" to "credential_ref", "remote_host_identity" to "secure_store_ref")
        /**
         * Unknown manifest fields are ignored when reading.
         */
        private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    }
}

/** The same service configured by overrides, defaulting inside the data folder [blobRootOverride]. */
fun BackupService(
    database: Database,
    storageGovernanceService: StorageGovernanceService,
    blobRootOverride: String,
    sqlitePathOverride: String? = null,
    attachmentRootOverride: String? = null,
): BackupService = BackupService(
    db = database,
    storageGovernanceService = storageGovernanceService,
    dataDir = blobRootOverride,
    dbPath = sqlitePathOverride ?: File(blobRootOverride, "app.db").path,
    attachmentDir = attachmentRootOverride ?: File(blobRootOverride, "attachments").path,
)

/** The SHA-256 of [file]'s bytes in lower-case hex, read in chunks so a large database copy is never held whole. */
internal fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            // read returns −1 at end of stream, and a chunk may be shorter than the buffer.
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** The same service named by the runtime's folders (attachments default to `attachments` in [runtimeDataDir]). */
@JvmName("backupServiceForRuntime")
fun BackupService(
    database: Database,
    storage: StorageGovernanceService,
    runtimeDataDir: String,
    appDatabasePath: String,
    attachmentRootPath: String?,
): BackupService = BackupService(
    database, storage, runtimeDataDir, appDatabasePath, attachmentRootPath ?: File(runtimeDataDir, "attachments").path,
)
