package app.host

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlin.io.deleteRecursively
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Two host instances must not co-own one data directory. A single exclusive lock on
 * `host.lock` inside the data directory makes a second acquisition fail fast. The owner
 * keeps the lock until it is released.
 */
class DataDirExclusiveLockTest {
    private val tempDirs = mutableListOf<File>()

    @AfterEach
    fun tearDown() {
        // Always release the JVM-global lock so one test never poisons another.
        DataDirExclusiveLock.release()
        // Runs after release so no open lock remains on files being deleted.
        tempDirs.forEach { it.deleteRecursively() }
        tempDirs.clear()
    }

    @Test
    fun first_acquisition_owns_the_directory() {
        assertTrue(DataDirExclusiveLock.acquire(tempDir()))
    }

    /**
     * While the owner holds the lock, the same `host.lock` file cannot be locked again.
     * Tested via an independent channel + `tryLock`; an overlapping lock within this JVM
     * throws instead of returning null, so that is treated as "held" too.
     */
    @Test
    fun lock_file_cannot_be_locked_again_while_held() {
        val dir = tempDir()
        assertTrue(DataDirExclusiveLock.acquire(dir)) // owning instance takes host.lock
        val path = File(dir, "host.lock").toPath()
        // A second channel on the same file stands in for a rival instance; opening with WRITE
        // only requires host.lock to already exist, which acquire guarantees.
        FileChannel.open(path, StandardOpenOption.WRITE).use { contender ->
            val lock =
                try {
                    contender.tryLock()
                } catch (e: OverlappingFileLockException) {
                    // Within one JVM an overlapping lock throws rather than returning null, so
                    // both outcomes count as the lock being held.
                    null
                }
            assertNull(lock)
        }
    }

    @Test
    fun acquisition_is_idempotent_for_the_owning_directory() {
        val dir = tempDir()
        assertTrue(DataDirExclusiveLock.acquire(dir))
        // Re-acquiring the directory already owned must still succeed, so a repeated call from the
        // owner never locks itself out.
        assertTrue(DataDirExclusiveLock.acquire(dir))
    }

    @Test
    fun acquisition_rejects_a_different_directory_while_held() {
        assertTrue(DataDirExclusiveLock.acquire(tempDir()))
        // Only one directory may be owned per JVM at a time; a second distinct directory is
        // refused, not stacked.
        assertFalse(DataDirExclusiveLock.acquire(tempDir()))
    }

    @Test
    fun release_frees_the_directory_for_re_acquisition() {
        val dir = tempDir()
        assertTrue(DataDirExclusiveLock.acquire(dir))
        // After release the same directory must be lockable again, so release has to drop the OS
        // lock, not just forget the owner.
        DataDirExclusiveLock.release()
        assertTrue(DataDirExclusiveLock.acquire(dir))
    }

    @Test
    fun lock_file_lives_inside_the_data_directory() {
        val dir = tempDir()
        assertTrue(DataDirExclusiveLock.acquire(dir))
        assertTrue(File(dir, DataDirExclusiveLock.LOCK_FILE_NAME).exists())
        assertEquals("host.lock", DataDirExclusiveLock.LOCK_FILE_NAME)
    }

    @Test
    fun missing_data_directory_is_created_on_acquisition() {
        // Two levels below an existing temp dir, so acquire must create missing parents, not just
        // the leaf.
        val dir = File(tempDir(), "nested/data")
        assertTrue(DataDirExclusiveLock.acquire(dir))
        assertTrue(dir.isDirectory)
    }

    private fun tempDir(): File {
        val d = Files.createTempDirectory("colter-lock-test").toFile()
        tempDirs.add(d)
        return d
    }
}
