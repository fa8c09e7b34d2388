/*
 * Tests BackupService against a real SQLite database and attachment folder created fresh in a
 * temporary directory for each test. Each test creates one or more backups and then checks what
 * lands on disk: the manifest, the scrubbed database copy, the attachment entries and the listing
 * order. It also checks how validateRestore and restore treat missing, tampered, unconfirmed and
 * failing restores. setUp builds StorageGovernanceService before BackupService, because the backup
 * service takes it as a dependency, and hands both the same data, attachment and database paths.
 * tearDown closes the database before deleting the directory tree.
 */
package app.host.backup

import app.host.governance.StorageGovernanceService
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.RestoreRequestDto
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * JUnit makes a new instance of this class for every test, so setUp fills these lateinit fields
 * again each time and no state carries over between tests.
 */
class BackupServiceTest {
    private lateinit var tempDir: File
    private lateinit var dataDir: File
    private lateinit var attachmentDir: File
    private lateinit var dbPath: String
    private lateinit var db: Database
    private lateinit var conversationRepository: ConversationRepository
    private lateinit var storageGovernanceService: StorageGovernanceService
    private lateinit var service: BackupService

    @BeforeEach
    fun setUp() {
        // Everything the service writes, including the backups and restore-rollback folders, lives
        // under this directory, so tearDown's recursive delete removes all of it.
        tempDir = createTempDir("colter-backup-test")
        dataDir = File(tempDir, "data")
        attachmentDir = File(dataDir, "attachments").also { it.mkdirs() }
        dbPath = dataDir.absolutePath + "/app.db"
        // Each test opens its own database file, so the helper inserts and the listing order start
        // from empty tables and an empty backups folder.
        db = Database.open(dbPath)
        conversationRepository = ConversationRepository(db)
        val providerRepository = ProviderRepository(db)
        val attachmentRepository = AttachmentRepository(db)
        storageGovernanceService =
            StorageGovernanceService(
                db = db,
                attachmentRepository = attachmentRepository,
                providerRepository = providerRepository,
                dataDir = dataDir.absolutePath,
                attachmentDir = attachmentDir.absolutePath,
                dbPath = dbPath,
            )
        service =
            BackupService(
                db = db,
                storageGovernanceService = storageGovernanceService,
                dataDir = dataDir.absolutePath,
                dbPath = dbPath,
                attachmentDir = attachmentDir.absolutePath,
            )
        // Seeds the workspace and the user-local owner that the conversation tests pass as
        // ownerUserId and read back with.
        conversationRepository.ensureWorkspace("ws", "W", "/tmp")
        conversationRepository.ensureUser("user-local", "Robin")
    }

    @AfterEach
    fun tearDown() {
        // The connection is closed before the delete so the database file is no longer held open
        // when its directory is removed.
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun create_backup_writes_manifest_database_and_is_listable() {
        // A 64-character name is written straight into the attachment folder, so the backup should
        // list it as an entry under attachments/.
        val sha = "f".repeat(64)
        File(attachmentDir, sha).writeText("backup-bytes")

        val resp = service.createBackup()
        assertTrue(resp.backupId.startsWith("backup-"))
        assertEquals("colter-backup", resp.manifest.format)
        assertEquals(1, resp.manifest.version)
        assertTrue(resp.manifest.excludesSecrets, "backup manifest declares secrets excluded")

        // Backups are expected under dataDir/backups/<backupId>, with the manifest and the
        // database copy as sibling files.
        val backupDir = File(dataDir, "backups/${resp.backupId}")
        assertTrue(File(backupDir, "manifest.json").exists())
        assertTrue(File(backupDir, "database.sqlite").exists())
        assertTrue(resp.manifest.entries.any { it.path == "database.sqlite" })
        assertTrue(resp.manifest.entries.any { it.path == "attachments/$sha" })

        val listed = service.listBackups()
        assertTrue(listed.contains(resp.backupId), "created backup is listable")
    }

    @Test
    fun credentials_are_scrubbed_in_the_backup_copy_but_not_the_live_database() {
        seedProviderCredential("provider-test", "super-secret-ref")
        seedRemoteHostIdentity("host-test", "host-secret-ref")

        val resp = service.createBackup()

        val backupDb = File(dataDir, "backups/${resp.backupId}/database.sqlite")
        // A plain JDBC connection opens the backup file itself, apart from the live Database
        // object, so these reads cannot reach the live file by mistake.
        java.sql
            .DriverManager
            .getConnection("jdbc:sqlite:${backupDb.absolutePath}")
            .use { c ->
                val ref =
                    c
                        .createStatement()
                        .executeQuery("SELECT credential_ref FROM provider_config WHERE id='provider-test'")
                        .use { rs -> if (rs.next()) rs.getString("credential_ref") else null }
                // The helper returns null when the row is missing, so this check also proves the
                // row was kept and only its reference column was blanked.
                assertEquals("", ref, "credential_ref scrubbed in backup copy")

                val hostRef =
                    c
                        .createStatement()
                        .executeQuery("SELECT secure_store_ref FROM remote_host_identity WHERE id='host-test'")
                        .use { rs -> if (rs.next()) rs.getString("secure_store_ref") else null }
                assertEquals("", hostRef, "secure_store_ref scrubbed in backup copy")
            }

        // Reading through the live Database afterwards shows that the scrub changed only the copy
        // and left the live values untouched.
        db.withConnection { c ->
            val liveRef =
                c
                    .createStatement()
                    .executeQuery("SELECT credential_ref FROM provider_config WHERE id='provider-test'")
                    .use { rs -> if (rs.next()) rs.getString("credential_ref") else null }
            assertEquals("super-secret-ref", liveRef, "live credential_ref preserved")

            val liveHost =
                c
                    .createStatement()
                    .executeQuery("SELECT secure_store_ref FROM remote_host_identity WHERE id='host-test'")
                    .use { rs -> if (rs.next()) rs.getString("secure_store_ref") else null }
            assertEquals("host-secret-ref", liveHost, "live secure_store_ref preserved")
        }
    }

    @Test
    fun validate_restore_rejects_missing_backup() {
        // Overwrite is confirmed here, so any refusal can only come from the missing backup and
        // not from the confirmation check.
        val v = service.validateRestore(RestoreRequestDto("does-not-exist", overwriteConfirmed = true))
        assertFalse(v.integrityOk)
        assertTrue(v.errors.any { it.contains("not found") })
    }

    @Test
    fun validate_restore_passes_for_a_well_formed_backup() {
        val resp = service.createBackup()
        val v = service.validateRestore(RestoreRequestDto(resp.backupId, overwriteConfirmed = true))
        // Each message carries the error list, so a failing check shows why validation rejected
        // the backup.
        assertTrue(v.integrityOk, "integrity ok: ${v.errors}")
        assertTrue(v.schemaCompatible, "schema compatible: ${v.errors}")
        assertTrue(v.pathTraversalSafe, "paths safe: ${v.errors}")
        // A live database file already exists at dbPath, so validation must report that a restore
        // would overwrite it.
        assertTrue(v.overwriteRequired, "live db exists so overwrite is required")
    }

    @Test
    fun backups_of_one_second_are_listed_in_the_order_made() {
        // Five back-to-back backups are likely to share the same second. The list must still match
        // the order in which they were made, and must hold nothing else.
        val made = List(5) { service.createBackup().backupId }
        assertEquals(made, service.listBackups())
    }

    @Test
    fun a_hash_mismatch_is_reported_as_an_integrity_failure_not_an_incompatible_format() {
        val resp = service.createBackup()
        // Appending bytes changes the file's content without removing it, so only the hash check
        // should trip.
        File(dataDir, "backups/${resp.backupId}/database.sqlite").appendText("tampered")
        val v = service.validateRestore(RestoreRequestDto(resp.backupId, overwriteConfirmed = true))
        // An exact one-item list is asserted, so an extra schema or format error reported
        // alongside the hash error also fails the test.
        assertEquals(listOf("entry 'database.sqlite' does not match its hash"), v.errors)
    }

    @Test
    fun restore_without_confirmation_is_refused() {
        val resp = service.createBackup()
        // The backup is valid, so the refusal here can only come from overwriteConfirmed being
        // false.
        val r = service.restore(RestoreRequestDto(resp.backupId, overwriteConfirmed = false))
        assertFalse(r.restored)
        assertTrue(r.errors.any { it.contains("confirmation") })
    }

    @Test
    fun restore_with_confirmation_applies_backup_and_creates_rollback_snapshot() {
        // Create a conversation, back it up, then mutate it, then restore the backup.
        val convId =
            conversationRepository.createConversation(
                idempotencyKey = "k",
                type = ConversationType.ONE_TO_ONE,
                title = "Before",
                participants = emptyList(),
                ownerUserId = "user-local",
            )
        // The backup is taken after the create and before the update, so it holds the title
        // "Before".
        val resp = service.createBackup()

        conversationRepository.updateConversation(
            convId,
            "user-local",
            app.shared.contracts.http.UpdateConversationRequest(title = "After"),
        )

        val r = service.restore(RestoreRequestDto(resp.backupId, overwriteConfirmed = true))
        assertTrue(r.restored, "restore applied: ${r.errors}")

        // Reopen against the restored live DB and verify pre-backup state.
        db.close()
        // A new Database on the same path reads what restore left on disk, independently of the
        // handle that restore used.
        val reopened = Database.open(dbPath)
        val repo2 = ConversationRepository(reopened)
        val restored = repo2.getConversation(convId, "user-local")
        assertNotNull(restored, "conversation present after restore")
        assertEquals("Before", restored.title, "restore reverted the post-backup mutation")
        reopened.close()

        // Fail-safe rollback snapshot of the pre-restore live DB exists on disk.
        val rollbackDirs = dataDir.listFiles()?.filter { it.name.startsWith("restore-rollback-") } ?: emptyList()
        assertTrue(rollbackDirs.isNotEmpty(), "fail-safe rollback snapshot created")
    }

    @Test
    fun restore_reopens_the_live_connection_so_subsequent_queries_succeed_without_manual_reopen() {
        val convId =
            conversationRepository.createConversation(
                idempotencyKey = "k",
                type = ConversationType.ONE_TO_ONE,
                title = "Keep",
                participants = emptyList(),
                ownerUserId = "user-local",
            )
        val resp = service.createBackup()

        val r = service.restore(RestoreRequestDto(resp.backupId, overwriteConfirmed = true))
        assertTrue(r.restored, "restore applied: ${r.errors}")

        // No manual db.close()/Database.open here: the restored live connection must
        // already point at the restored DB file.
        val restored = conversationRepository.getConversation(convId, "user-local")
        assertNotNull(restored, "conversation readable through existing repository after restore")
        assertEquals("Keep", restored.title, "restored content matches backup")

        val integrity =
            db.withConnection { c ->
                c
                    .createStatement()
                    .executeQuery("PRAGMA integrity_check")
                    .use { rs -> if (rs.next()) rs.getString(1) else null }
            }
        assertEquals("ok", integrity, "reopened connection passes integrity_check")
    }

    @Test
    fun restore_that_fails_on_an_attachment_puts_the_live_database_back() {
        val convId =
            conversationRepository.createConversation(
                idempotencyKey = "k",
                type = ConversationType.ONE_TO_ONE,
                title = "Before",
                participants = emptyList(),
                ownerUserId = "user-local",
            )
        val sha = "a".repeat(64)
        File(attachmentDir, sha).writeText("backup-bytes")
        val resp = service.createBackup()
        conversationRepository.updateConversation(
            convId,
            "user-local",
            app.shared.contracts.http.UpdateConversationRequest(title = "After"),
        )
        // A folder with content now stands where the attachment is copied back, so the copy fails.
        File(attachmentDir, sha).delete()
        File(attachmentDir, "$sha/note.txt").apply { parentFile.mkdirs() }.writeText("kept")

        val r = service.restore(RestoreRequestDto(resp.backupId, overwriteConfirmed = true))

        assertFalse(r.restored)
        // The post-backup title "After" must still be there, so the database change was undone
        // when the attachment copy failed. A missing conversation gives null and also fails.
        assertEquals("After", conversationRepository.getConversation(convId, "user-local")?.title)
    }

    // --- helpers ---

    private fun seedProviderCredential(
        id: String,
        credentialRef: String,
    ) {
        // Instant.toString gives an ISO-8601 text timestamp, used for both created_at and
        // updated_at.
        val now = kotlinx.datetime.Clock.System
            .now()
            .toString()
        // INSERT OR IGNORE leaves any existing row with this id unchanged. Each test starts on a
        // fresh database, so the row is always inserted here.
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO provider_config(id, type, label, endpoint, execution_location, privacy_classification, enabled, health_status, credential_ref, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, "OPENAI")
                ps.setString(3, "Test")
                ps.setString(4, "https://example.com")
                ps.setString(5, "REMOTE")
                ps.setString(6, "SENSITIVE")
                ps.setInt(7, 1)
                ps.setString(8, "UNAVAILABLE")
                // Only id and credential_ref are read back by the scrub test. The other columns
                // are filler values that let the row insert.
                ps.setString(9, credentialRef)
                ps.setString(10, now)
                ps.setString(11, now)
                ps.executeUpdate()
            }
        }
    }

    private fun seedRemoteHostIdentity(
        id: String,
        secureStoreRef: String,
    ) {
        // Works like seedProviderCredential, but for the remote host table, so the scrub of
        // secure_store_ref can be checked as well.
        val now = kotlinx.datetime.Clock.System
            .now()
            .toString()
        db.withConnection { c ->
            c.prepareStatement(
                "INSERT OR IGNORE INTO remote_host_identity(id, host_id, public_identity_key, fingerprint, secure_store_ref, created_at, updated_at) VALUES(?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, id)
                // host_id and fingerprint are built from the id, so different seeded ids give
                // different values.
                ps.setString(2, "host-$id")
                ps.setString(3, "pubkey")
                ps.setString(4, "fp-$id")
                ps.setString(5, secureStoreRef)
                ps.setString(6, now)
                ps.setString(7, now)
                ps.executeUpdate()
            }
        }
    }
}
