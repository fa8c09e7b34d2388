/*
 * Tests backup freshness parsing, the create-then-validate backup path, and the operations backup
 * summary when no backup exists, all against a real database in a temporary directory. Before each
 * test, `setUp` builds a fresh data directory holding an `attachments` folder and `app.db`, opens
 * the database, and wires `StorageGovernanceService` and `BackupService` to the same three paths
 * so they agree on where files live. `tearDown` closes the database before deleting the directory.
 * The restore test opens the backup's database file directly, checks the copied row, then confirms
 * that validation left the live database unchanged.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.governance.StorageGovernanceService
import app.host.persistence.AttachmentRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.shared.contracts.http.RestoreRequestDto
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class OpsBackupRestoreTest {

    private lateinit var tempDir: File
    private lateinit var dataDir: File
    private lateinit var attachmentDir: File
    private lateinit var dbPath: String
    private lateinit var db: Database
    private lateinit var backupService: BackupService

    @BeforeEach
    fun setUp() {
        tempDir = createTempDir("colter-ops-backup-test")
        dataDir = File(tempDir, "data")
        attachmentDir = File(dataDir, "attachments").also { it.mkdirs() }
        // The database file sits inside `dataDir`, and the same path string goes to both services
        // below, so the backup service reads the very file this test writes to.
        dbPath = "${dataDir.absolutePath}/app.db"
        db = Database.open(dbPath)

        val storageGov = StorageGovernanceService(
            db,
            AttachmentRepository(db),
            ProviderRepository(db),
            dataDir = dataDir.absolutePath,
            attachmentDir = attachmentDir.absolutePath,
            dbPath = dbPath
        )
        backupService = BackupService(
            db,
            storageGov,
            dataDir = dataDir.absolutePath,
            dbPath = dbPath,
            attachmentDir = attachmentDir.absolutePath
        )
    }

    @AfterEach
    fun tearDown() {
        // Closing first releases the database file before the whole temporary tree is removed.
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun backup_freshness_parses_real_backup_id_naming() {
        // Backup ids follow the form `backup-<epoch millis>`, and freshness is measured from that
        // embedded timestamp to `now`.
        val now = Clock.System.now()
        // A backup recent enough is fresh.
        assertFalse(OperationalHealthService.isBackupOverdue("backup-${now.toEpochMilliseconds()}", now))
        // A backup older than the threshold is overdue.
        val old = now.toEpochMilliseconds() - (2 * 24 * 60 * 60 * 1000L)
        assertTrue(OperationalHealthService.isBackupOverdue("backup-$old", now))
        // An id that is not a backup id is also overdue.
        assertTrue(OperationalHealthService.isBackupOverdue("not-a-backup", now))
    }

    @Test
    fun backup_then_integrity_validation_reconstructs_state_without_touching_live_db() {
        // Create an operational record in the live DB.
        val notif = OpsNotificationRepository(db)
        val now = Clock.System.now()
        // A single OPEN row for tenant-a gives the backup some state to carry, which the test
        // looks for in the copy later.
        notif.insert(
            OpsNotificationRow(
                notificationId = "n1",
                tenantId = "tenant-a",
                dedupKey = "k",
                severity = "CRITICAL",
                category = "INCIDENT",
                title = "s",
                body = "",
                sourceType = "SYS",
                sourceId = "",
                state = "OPEN",
                occurrenceCount = 1,
                firstOccurredAt = now,
                lastOccurredAt = now,
                acknowledgedAt = null,
                acknowledgedBy = null,
                resolvedAt = null
            )
        )
        val liveBefore = notif.listForTenant("tenant-a").size
        assertEquals(1, liveBefore)

        // Create a backup.
        val created = backupService.createBackup()
        assertTrue(created.backupId.isNotBlank())

        // Validate restore WITHOUT writing over the live DB.
        val validation = backupService.validateRestore(RestoreRequestDto(created.backupId, overwriteConfirmed = false))
        assertTrue(validation.integrityOk, "backup integrity proven: ${validation.errors}")
        assertTrue(validation.schemaCompatible, "backup schema compatible: ${validation.errors}")
        assertTrue(validation.pathTraversalSafe, "backup paths safe: ${validation.errors}")

        // Open the BACKUP copy (backed up DB file) and verify it reconstructs the operational state.
        val backupDb = File(File(dataDir, "backups"), "${created.backupId}/database.sqlite")
        assertTrue(backupDb.exists(), "backup database present")
        // The copy is opened as its own `Database` and closed in `finally`, so it is released even
        // if an assertion fails, before `tearDown` deletes the directory.
        val restored = Database.open(backupDb.absolutePath)
        try {
            val notif2 = OpsNotificationRepository(restored)
            val reconstructed = notif2.listForTenant("tenant-a")
            assertEquals(1, reconstructed.size, "restored state reconstructs the operational row")
            assertEquals("n1", reconstructed[0].notificationId)
        } finally {
            restored.close()
        }

        // The live DB still has exactly 1 row — validation must not have consumed/overwritten it.
        assertEquals(1, notif.listForTenant("tenant-a").size)
    }

    @Test
    fun operations_query_backup_projection_is_honest_when_no_backups_exist() {
        val opsRepo = OpsReleaseRepository(db)
        // The economics, denial-of-wallet and audit services are built with minimal inputs (an
        // empty map and the default config) because this test reads only the backup projection.
        val query = OperationsQueryService(
            releases = opsRepo,
            backupService = backupService,
            modelEconomics = ModelEconomicsService(CommercialLedgerRepository(db)),
            denialOfWalletService = DenialOfWalletService(emptyMap(), DenialOfWalletService.DoWConfig()),
            securityAuditService = SecurityAuditService({ db.withConnection { it } })
        )
        // `createBackup` is never called here, so the count is 0, and the projection must report
        // overdue with no proven restore rather than a neutral state.
        val backup = query.backup()
        assertTrue(backup.overdue, "no backups -> overdue (honest empty state, §32)")
        assertFalse(backup.restoreProven)
        assertEquals(0, backup.backupCount)
    }
}
