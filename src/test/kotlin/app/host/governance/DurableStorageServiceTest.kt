/*
 * Tests how DurableStorageService validates a required storage mount and keeps durability markers.
 * Each test builds a fresh service over its own temporary directory, with a fixed clock and a
 * stubbed filesystem-type probe. Failure tests check the error code on
 * DurableStorageUnavailableException and that readiness then reports false. So a fault found in
 * initialize, createMarker or readMarker leaves the service unready instead of falling back to
 * another location. Recovery tests write markers through one instance and read them through
 * another on the same root.
 */
package app.host.governance

import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.io.deleteRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class DurableStorageServiceTest {
    private lateinit var tempRoot: Path
    /**
     * A fixed instant is passed to every service through the clock lambda, so createdAt values
     * written by one instance compare equal when read by another.
     */
    private val now = Instant.parse("2026-09-08T06:00:00Z")

    @BeforeEach
    fun setUp() {
        // A new directory per test keeps marker and readiness files from leaking between tests,
        // and tearDown removes it recursively.
        tempRoot = Files.createTempDirectory("colter-durable-storage")
    }

    @AfterEach
    fun tearDown() {
        tempRoot.toFile().deleteRecursively()
    }

    @Test
    fun hosted_storage_rejects_a_missing_mount_without_creating_an_ephemeral_fallback() {
        // The path is resolved but never created, so the service sees an absent mount, and the
        // test checks that initialize did not create it.
        val missing = tempRoot.resolve("missing")
        val service = service(missing)

        val failure = assertFailsWith<DurableStorageUnavailableException> { service.initialize() }

        assertEquals("STORAGE_MOUNT_MISSING", failure.code)
        assertFalse(Files.exists(missing), "required hosted storage must not create a fallback directory")
        assertFalse(service.isReady())
    }

    @Test
    fun hosted_storage_rejects_the_container_overlay_filesystem() {
        // The directory exists and is writable, so the rejection comes from the probed filesystem
        // type alone.
        val service = service(tempRoot, storeType = "overlay")

        val failure = assertFailsWith<DurableStorageUnavailableException> { service.initialize() }

        assertEquals("STORAGE_NOT_PERSISTENT_MOUNT", failure.code)
        assertFalse(service.status().ready)
    }

    @Test
    fun hosted_storage_fails_when_its_readiness_path_cannot_be_created() {
        // A regular file sits where the service expects its storage subdirectory, so creating that
        // directory fails during initialize.
        tempRoot.resolve(".colter-storage").writeText("not-a-directory")
        val service = service(tempRoot)

        val failure = assertFailsWith<DurableStorageUnavailableException> { service.initialize() }

        assertEquals("STORAGE_VALIDATION_FAILED", failure.code)
        assertFalse(service.isReady())
    }

    @Test
    fun hosted_storage_fails_clearly_when_the_mount_is_not_writable() {
        // The original permissions are restored in finally so tearDown can still delete the tree,
        // and this test needs a POSIX filesystem.
        val original = Files.getPosixFilePermissions(tempRoot)
        try {
            // Read and execute without write let the directory be entered but not written, so
            // validation fails on its first write.
            Files.setPosixFilePermissions(
                tempRoot,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_EXECUTE),
            )

            val failure = assertFailsWith<DurableStorageUnavailableException> { service(tempRoot).initialize() }

            assertEquals("STORAGE_VALIDATION_FAILED", failure.code)
        } finally {
            Files.setPosixFilePermissions(tempRoot, original)
        }
    }

    @Test
    fun readiness_receipt_loss_makes_storage_and_marker_operations_fail_closed() {
        val service = service(tempRoot)
        service.initialize()
        // Finds the readiness file written by initialize through its name prefix, and orElseThrow
        // fails the test if none exists. The use block closes the directory stream.
        val receipt = Files.list(tempRoot.resolve(".colter-storage")).use { paths ->
            paths.filter { it.fileName.toString().startsWith("readiness-") }.findFirst().orElseThrow()
        }
        Files.delete(receipt)

        // Readiness is checked against the file on disk rather than only a flag set by initialize,
        // so deleting the receipt turns the service unready.
        assertFalse(service.isReady())
        val failure = assertFailsWith<DurableStorageUnavailableException> { service.createMarker() }
        assertEquals("STORAGE_NOT_READY", failure.code)
    }

    @Test
    fun marker_write_failure_makes_readiness_fail_without_an_ephemeral_fallback() {
        val service = service(tempRoot)
        service.initialize()
        val markers = tempRoot.resolve(".colter-storage/markers")
        // A regular file at the markers path makes the next marker write fail, and the last
        // assertion confirms the service did not swap it for a directory.
        markers.writeText("not-a-directory")

        val failure = assertFailsWith<DurableStorageUnavailableException> { service.createMarker() }

        assertEquals("STORAGE_MARKER_WRITE_FAILED", failure.code)
        assertFalse(service.isReady())
        assertFalse(Files.isDirectory(markers))
    }

    @Test
    fun marker_read_permission_failure_makes_readiness_fail_closed() {
        val service = service(tempRoot)
        service.initialize()
        val marker = service.createMarker()
        val target = tempRoot.resolve(marker.logicalPath)
        val original = Files.getPosixFilePermissions(target)
        try {
            // With an empty permission set, even the owner cannot read the marker. The permissions
            // are restored in finally so cleanup works.
            Files.setPosixFilePermissions(target, emptySet())

            val failure = assertFailsWith<DurableStorageUnavailableException> {
                service.readMarker(marker.markerId)
            }

            assertEquals("STORAGE_MARKER_READ_FAILED", failure.code)
            assertFalse(service.isReady())
        } finally {
            Files.setPosixFilePermissions(target, original)
        }
    }

    @Test
    fun marker_survives_a_new_process_service_instance_on_the_same_mount() {
        // Two instances with different session ids and revisions share one root, like a
        // replacement process starting while the earlier one drains.
        val first = service(tempRoot, sessionId = "session-a", revision = "revision-a")
        first.initialize()
        val created = first.createMarker()

        val restarted = service(tempRoot, sessionId = "session-b", revision = "revision-b")
        restarted.initialize()
        val recovered = restarted.readMarker(created.markerId)

        assertNotNull(recovered)
        assertEquals(created.markerId, recovered.markerId)
        assertEquals(created.createdAt, recovered.createdAt)
        // The recovered marker keeps the revision of the instance that wrote it, not that of the
        // reader.
        assertEquals("revision-a", recovered.revision)
        assertEquals(created.sha256, recovered.sha256)
        assertTrue(first.isReady(), "replacement startup must not invalidate the draining revision")
        assertTrue(restarted.isReady())
    }

    @Test
    fun malformed_persisted_marker_is_rejected_rather_than_treated_as_missing() {
        val service = service(tempRoot)
        service.initialize()
        val marker = service.createMarker()
        // Valid JSON with a different id must raise DurabilityMarkerCorruptException rather than
        // read as an absent marker.
        tempRoot.resolve(marker.logicalPath).writeText("""{"markerId":"wrong"}""")

        assertFailsWith<DurabilityMarkerCorruptException> { service.readMarker(marker.markerId) }
    }

    @Test
    fun partial_temporary_file_cannot_replace_an_accepted_marker() {
        val service = service(tempRoot)
        service.initialize()
        val marker = service.createMarker()
        val markers = tempRoot.resolve(".colter-storage/markers").createDirectories()
        // A truncated temporary file left in the markers directory must not affect the accepted
        // marker, which the matching sha256 confirms.
        markers.resolve(".colter-storage-interrupted.tmp").writeText("""{"partial":true""")

        val recovered = service.readMarker(marker.markerId)

        assertNotNull(recovered)
        assertEquals(marker.sha256, recovered.sha256)
    }

    @Test
    fun local_storage_does_not_require_a_network_filesystem() {
        val localRoot = tempRoot.resolve("local")
        // Built directly with required set to false, unlike the helper, so the absent root is
        // created and a local filesystem type is accepted.
        val service = DurableStorageService(
            root = localRoot,
            required = false,
            runtimeSessionId = "local-session",
            buildRevisionProvider = { "local" },
            clock = { now },
            filesystemTypeProbe = { "apfs" },
        )

        val status = service.initialize()

        assertTrue(status.ready)
        assertTrue(Files.isDirectory(localRoot))
        assertTrue(service.isReady())
    }

    /**
     * The defaults build a required service on a cifs-typed mount, which the hosted tests treat as
     * valid, so each test overrides only the value it varies.
     */
    private fun service(
        root: Path,
        storeType: String = "cifs",
        sessionId: String = "session-1",
        revision: String = "revision-1",
    ): DurableStorageService = DurableStorageService(
        root = root,
        required = true,
        runtimeSessionId = sessionId,
        buildRevisionProvider = { revision },
        clock = { now },
        filesystemTypeProbe = { storeType },
    )
}
