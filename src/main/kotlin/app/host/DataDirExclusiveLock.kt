package app.host

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

/**
 * Makes one host instance the only owner of a data directory: an exclusive OS lock on
 * [LOCK_FILE_NAME] inside it, held until [release] (or process exit). A second instance on the
 * same directory fails fast instead of sharing the database.
 */
object DataDirExclusiveLock {
    const val LOCK_FILE_NAME = "host.lock"

    private var owned: File? = null
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /** True when this process owns [dataDir] (now or already); false when someone else does. */
    @Synchronized
    fun acquire(dataDir: File): Boolean {
        val dir = dataDir.normalizedAbsolute()
        // Only one directory per process: asking again for the owned one returns true without
        // reopening it, and any other directory returns false.
        owned?.let { return it == dir }
        dir.mkdirs()
        val opened = FileChannel.open(
            File(dir, LOCK_FILE_NAME).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
        )
        // tryLock gives null when another process holds the lock. The overlap exception means this
        // JVM already holds it on another channel. Both count as not owned.
        val taken = try {
            opened.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        }
        if (taken == null) {
            // Closing the unused channel keeps a refused attempt from holding a file descriptor.
            opened.close()
            return false
        }
        owned = dir
        channel = opened
        lock = taken
        return true
    }

    @Synchronized
    fun release() {
        // Each step is guarded, so a failed release still closes the channel and clears the state.
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null
        channel = null
        owned = null
    }

    private fun File.normalizedAbsolute(): File = absoluteFile.normalize()
}
