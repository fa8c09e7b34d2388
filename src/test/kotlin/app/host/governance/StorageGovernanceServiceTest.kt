/*
 * Exercises StorageGovernanceService against a real database file and attachment directory created
 * fresh under a temporary directory for each test. Each test seeds its own state: it writes byte
 * files named by a 64-character string into the attachment directory and, where those bytes should
 * count as referenced, inserts a matching attachment row through the repository. The tests then
 * read the dashboard, retention overview or cleanup preview, or run executeCleanup, and check byte
 * totals, retention flags, reason strings and which files remain on disk. setUp runs before every
 * test, and tearDown closes the database before deleting the directory tree.
 */
package app.host.governance

import app.host.persistence.AttachmentRepository
import app.host.persistence.AttachmentRepository.StoredAttachment
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.CleanupRequestDto
import app.shared.contracts.http.RetentionClass
import app.shared.contracts.http.StorageCategory
import java.io.File
import kotlinx.datetime.Clock
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class StorageGovernanceServiceTest {
    /**
     * Root of every file a test creates, so removing it in tearDown leaves nothing behind between
     * tests.
     */
    private lateinit var tempDir: File
    private lateinit var db: Database
    private lateinit var conversationRepository: ConversationRepository
    private lateinit var attachmentRepository: AttachmentRepository
    private lateinit var providerRepository: ProviderRepository
    private lateinit var attachmentDir: File
    private lateinit var dataDir: File
    private lateinit var dbPath: String
    private lateinit var service: StorageGovernanceService

    @BeforeEach
    fun setUp() {
        tempDir = createTempDir("colter-storage-test")
        dataDir = File(tempDir, "data")
        attachmentDir = File(dataDir, "attachments")
        attachmentDir.mkdirs()
        // The database file sits inside dataDir, next to the attachments directory rather than
        // inside it.
        dbPath = dataDir.absolutePath + "/app.db"
        db = Database.open(dbPath)
        conversationRepository = ConversationRepository(db)
        attachmentRepository = AttachmentRepository(db)
        providerRepository = ProviderRepository(db)
        // The service gets the data directory, attachment directory and database path alongside
        // the repositories, so its file-based byte counts and its database lookups cover the same
        // files the tests write.
        service = StorageGovernanceService(
            db,
            attachmentRepository,
            providerRepository,
            dataDir.absolutePath,
            attachmentDir.absolutePath,
            dbPath,
        )
        // Ensure workspace + user exist
        conversationRepository.ensureWorkspace("ws", "W", "/tmp")
        // The user id matches uploadedByUserId in storedAttachment, so inserted rows refer to a
        // user that exists.
        conversationRepository.ensureUser("user-local", "Local User")
    }

    @AfterEach
    fun tearDown() {
        // The database is closed first so its file is released before the directory holding it is
        // deleted.
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun `dashboard reports database and attachment bytes`() {
        // Real byte file in attachments + a matching DB record
        val sha = "a".repeat(64)
        val payload = "hello-bytes"
        File(attachmentDir, sha).writeText(payload)
        // The recorded size equals the payload length, so the attachment category total can be
        // checked exactly.
        attachmentRepository.insert(storedAttachment("att-1", sha, payload.length.toLong()))

        val dash = service.dashboard()

        assertTrue(dash.totalBytes > 0L, "total accounts for db + attachment bytes")
        val dbCat = dash.categories.first { it.category == StorageCategory.DATABASE }
        assertTrue(dbCat.bytes > 0L, "database category is non-empty")
        val attCat = dash.categories.first { it.category == StorageCategory.ATTACHMENTS }
        // "hello-bytes" is 11 characters, so the attachment category must report 11 bytes from one
        // item.
        assertEquals(payload.length.toLong(), attCat.bytes)
        assertEquals(1L, attCat.itemCount)
    }

    @Test
    fun `retention never marks durable data safe to clean`() {
        val overview = service.retentionOverview()
        val durable = overview.entries.filter { it.retentionClass == RetentionClass.DURABLE }
        assertTrue(durable.isNotEmpty(), "conversations/messages/MT/checkpoints are durable")
        assertTrue(durable.none { it.safeToClean }, "durable data is never safe to clean")
        val cache = overview.entries.first { it.retentionClass == RetentionClass.CACHE }
        assertTrue(cache.safeToClean, "cache is safe to clean")
    }

    @Test
    fun `cleanup preview detects orphan attachment bytes`() {
        val orphanSha = "b".repeat(64)
        // With no row pointing at this name, the file has no metadata and should be listed as an
        // orphan.
        File(attachmentDir, orphanSha).writeText("orphan-bytes") // bytes, no DB row

        val preview = service.cleanupPreview()
        // Candidate ids are the file names in the attachment directory, so the hash doubles as the
        // lookup key.
        val orphan = preview.candidates.firstOrNull { it.id == orphanSha }

        assertNotNull(orphan, "orphan detected")
        assertFalse(orphan.referenced, "orphan is not referenced")
        assertEquals("ORPHAN_NO_METADATA", orphan.reason)
        assertTrue(preview.totalReclaimableBytes > 0L)
    }

    @Test
    fun `cleanup preview protects referenced attachment`() {
        val sha = "c".repeat(64)
        File(attachmentDir, sha).writeText("referenced-bytes")
        attachmentRepository.insert(storedAttachment("att-1", sha, 16L))

        val preview = service.cleanupPreview()
        // first throws if the referenced file is missing from the candidates, so a referenced file
        // must still appear in the preview, only marked as protected.
        val ref = preview.candidates.first { it.id == sha }

        assertTrue(ref.referenced, "referenced attachment is marked referenced")
        assertEquals("REFERENCED_AUTHORITATIVE", ref.reason)
        assertFalse(preview.totalReclaimableBytes >= ref.bytes && !ref.referenced)
    }

    @Test
    fun `execute cleanup deletes orphan only and protects referenced`() {
        val orphanSha = "d".repeat(64)
        File(attachmentDir, orphanSha).writeText("orphan-bytes")

        val refSha = "e".repeat(64)
        File(attachmentDir, refSha).writeText("referenced-bytes")
        attachmentRepository.insert(storedAttachment("att-1", refSha, 14L))

        // One request names both files, so the test shows that the service handles each id
        // separately and refuses the referenced one.
        val result = service.executeCleanup(
            CleanupRequestDto(
                category = StorageCategory.ATTACHMENTS,
                ids = listOf(orphanSha, refSha),
            ),
        )

        assertEquals(1, result.deleted, "only the orphan was deleted")
        assertFalse(File(attachmentDir, orphanSha).exists(), "orphan file removed")
        assertTrue(File(attachmentDir, refSha).exists(), "referenced file preserved")
        assertTrue(result.reclaimedBytes > 0L)
        // The refusal is reported as a failure message, not as an exception, and the count of
        // deleted files still reflects the orphan.
        assertTrue(result.failures.any { it.contains("referenced") }, "referenced refusal recorded")
    }

    @Test
    fun `execute cleanup rejects unknown ids`() {
        // "nope" matches no file and no row, so it can only be reported as unknown.
        val result = service.executeCleanup(
            CleanupRequestDto(category = StorageCategory.ATTACHMENTS, ids = listOf("nope")),
        )
        assertEquals(0, result.deleted)
        assertTrue(result.failures.any { it.contains("unknown") })
    }

    /**
     * Builds a READY file attachment whose stored name and hash are both the given sha, so it
     * lines up with a file written under that name.
     */
    private fun storedAttachment(id: String, sha: String, size: Long): StoredAttachment = StoredAttachment(
        attachmentId = id,
        conversationId = "conv-x",
        kind = AttachmentKindDto.FILE,
        originalFileName = "test.txt",
        storedFileName = sha,
        mimeType = "text/plain",
        sizeBytes = size,
        sha256 = sha,
        extractedText = null,
        summary = null,
        safetyWarning = false,
        state = AttachmentStateDto.READY,
        uploadedByUserId = "user-local",
        createdAt = Clock.System.now(),
    )
}
