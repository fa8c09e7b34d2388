package app.host.governance

import app.shared.contracts.http.DurabilityMarkerDto
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/** Durable storage cannot be used; [code] is the stable reason callers map to their answers. */
class DurableStorageUnavailableException(val code: String, message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)

/** A stored marker exists but does not match its own content: corruption, not absence. */
class DurabilityMarkerCorruptException(val markerId: String, message: String) : RuntimeException(message)

/**
 * UNINITIALIZED holds until `initialize` succeeds. Only a failure after READY moves the storage to
 * UNAVAILABLE_STORAGE_DEGRADED.
 */
enum class StorageAvailability { UNINITIALIZED, READY, UNAVAILABLE_STORAGE_DEGRADED }

data class DurableStorageStatus(val ready: Boolean, val availability: StorageAvailability, val code: String?)

/**
 * The host's durable storage root, checked before anything relies on it. When [required] (hosted),
 * the root must already be mounted on a network filesystem: a missing mount or a container overlay
 * is refused instead of silently writing to storage that dies with the container. Each process
 * writes its own readiness receipt, so a replacement process starting on the same mount never
 * invalidates the one still draining. Durability markers are written atomically (temporary file,
 * then move) and carry a hash, so a torn or altered marker reads as corrupt, not as missing.
 * Any I/O failure after start flips the storage to degraded; nothing falls back to a fresh
 * directory.
 */
class DurableStorageService(
    private val root: Path,
    private val required: Boolean,
    private val runtimeSessionId: String,
    private val buildRevisionProvider: () -> String,
    private val clock: () -> Instant = { Clock.System.now() },
    private val filesystemTypeProbe: () -> String = { Files.getFileStore(root).type() },
) {
    private val stateDir: Path = root.resolve(STATE_DIR)
    private val markersDir: Path = stateDir.resolve("markers")
    // The session id is reduced to letters, digits and hyphens before it becomes part of the file
    // name.
    private val receipt: Path = stateDir.resolve("readiness-${safeName(runtimeSessionId)}.json")

    // These fields are volatile so readiness changes are visible across threads. The two fields
    // are not updated together atomically.
    @Volatile
    private var availability = StorageAvailability.UNINITIALIZED
    @Volatile
    private var failureCode: String? = null

    /** Validates the root and writes this process's readiness receipt; throws when unusable. */
    fun initialize(): DurableStorageStatus {
        // A hosted root must already exist. A local root is created on demand.
        if (!Files.isDirectory(root)) {
            if (required) fail("STORAGE_MOUNT_MISSING", "durable storage root is not mounted")
            io("STORAGE_VALIDATION_FAILED") { Files.createDirectories(root) }
        }
        if (required) {
            // The probe's answer is lowercased before it is compared with the network filesystem
            // names.
            val type = io("STORAGE_VALIDATION_FAILED") { filesystemTypeProbe() }.lowercase()
            if (type !in NETWORK_FILESYSTEMS) {
                fail("STORAGE_NOT_PERSISTENT_MOUNT", "durable storage is on '$type', not a persistent network mount")
            }
        }
        io("STORAGE_VALIDATION_FAILED") {
            requirePermission(root, PosixFilePermission.OWNER_WRITE)
            Files.createDirectories(stateDir)
            val body = """{"runtimeSessionId":"$runtimeSessionId","revision":"${buildRevisionProvider()}","at":"${clock()}"}"""
            writeAtomically(receipt, body)
        }
        // READY is set only after the receipt is written. Clearing `failureCode` lets a later
        // successful `initialize` recover from a failure.
        availability = StorageAvailability.READY
        failureCode = null
        return status()
    }

    /** Ready only while initialized, not degraded, and this process's receipt is still on the mount. */
    fun isReady(): Boolean = status().ready

    fun status(): DurableStorageStatus {
        // Reading the status has a side effect: a receipt that vanished while READY degrades the
        // storage permanently until the next `initialize`.
        if (availability == StorageAvailability.READY && !Files.isRegularFile(receipt)) {
            degrade("STORAGE_RECEIPT_LOST")
        }
        return DurableStorageStatus(availability == StorageAvailability.READY, availability, failureCode)
    }

    /** Writes a new marker and returns it as stored. */
    fun createMarker(): DurabilityMarkerDto {
        requireReady()
        // "durability-" plus a UUID is 47 characters, well inside MARKER_ID's 128.
        val markerId = "durability-" + UUID.randomUUID()
        val unsigned = DurabilityMarkerDto(
            markerId = markerId,
            createdAt = clock(),
            revision = buildRevisionProvider(),
            runtimeSessionId = runtimeSessionId,
            logicalPath = "$STATE_DIR/markers/$markerId.json",
            sha256 = "",
        )
        // The hash covers the fields with `sha256` left blank. `readMarker` recomputes it the same
        // way.
        val marker = unsigned.copy(sha256 = digest(unsigned))
        try {
            Files.createDirectories(markersDir)
            writeAtomically(markersDir.resolve("$markerId.json"), json.encodeToString(DurabilityMarkerDto.serializer(), marker))
        } catch (e: IOException) {
            degrade("STORAGE_MARKER_WRITE_FAILED")
            throw DurableStorageUnavailableException("STORAGE_MARKER_WRITE_FAILED", "durability marker could not be written", e)
        }
        return marker
    }

    /** The marker [markerId], or null when none was stored; throws when it is stored but damaged. */
    fun readMarker(markerId: String): DurabilityMarkerDto? {
        // The id is checked before it is resolved, so a marker id cannot name a path outside
        // `markersDir`.
        require(isValidMarkerId(markerId)) { "invalid marker id" }
        requireReady()
        val file = markersDir.resolve("$markerId.json")
        // An absent file returns null, which is distinct from a damaged one.
        if (!Files.exists(file)) return null
        val text = try {
            requirePermission(file, PosixFilePermission.OWNER_READ)
            Files.readString(file)
        } catch (e: IOException) {
            degrade("STORAGE_MARKER_READ_FAILED")
            throw DurableStorageUnavailableException("STORAGE_MARKER_READ_FAILED", "durability marker could not be read", e)
        }
        // Unparseable text and unknown keys both count as corrupt. Corruption throws but does not
        // degrade the storage.
        val marker = runCatching { json.decodeFromString(DurabilityMarkerDto.serializer(), text) }.getOrNull()
        if (marker == null || marker.markerId != markerId || marker.sha256 != digest(marker.copy(sha256 = ""))) {
            throw DurabilityMarkerCorruptException(markerId, "durability marker $markerId does not match its content")
        }
        return marker
    }

    private fun requireReady() {
        if (!isReady()) throw DurableStorageUnavailableException("STORAGE_NOT_READY", "durable storage is not ready")
    }

    private fun degrade(code: String) {
        availability = StorageAvailability.UNAVAILABLE_STORAGE_DEGRADED
        failureCode = code
    }

    private fun fail(code: String, message: String, cause: Throwable? = null): Nothing {
        // A failure before READY only records its code and leaves the state UNINITIALIZED.
        if (availability == StorageAvailability.READY) degrade(code) else failureCode = code
        throw DurableStorageUnavailableException(code, message, cause)
    }

    private fun <T> io(code: String, block: () -> T): T =
        try {
            block()
        } catch (e: IOException) {
            fail(code, "durable storage validation failed: ${e.javaClass.simpleName}", e)
        }

    /** The temporary file sits beside the target, so the final move is atomic on the same filesystem. */
    private fun writeAtomically(target: Path, content: String) {
        // The dot-prefixed name keeps temporary files apart from the `.json` files in the same
        // directory.
        val temp = target.resolveSibling(".colter-storage-${UUID.randomUUID()}.tmp")
        try {
            Files.writeString(temp, content)
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary file is already gone; after a failure this
            // removes the leftover.
            Files.deleteIfExists(temp)
        }
    }

    /**
     * Permission bits are honoured even when the process could override them (a root container):
     * a store whose bits deny the owner would fail for the unprivileged production user.
     */
    private fun requirePermission(path: Path, permission: PosixFilePermission) {
        // Without a POSIX view (for example on Windows) the permission check is skipped.
        val view = Files.getFileAttributeView(path, PosixFileAttributeView::class.java) ?: return
        if (permission !in view.readAttributes().permissions()) throw AccessDeniedException(path.toString())
    }

    companion object {
        const val STATE_DIR = ".colter-storage"
        private val NETWORK_FILESYSTEMS = setOf("cifs", "smb", "smb2", "smb3", "smbfs", "nfs", "nfs4")
        private val MARKER_ID = Regex("[A-Za-z0-9][A-Za-z0-9-]{0,127}")
        private val json = Json { ignoreUnknownKeys = false }

        fun isValidMarkerId(markerId: String): Boolean = MARKER_ID.matches(markerId)

        private fun safeName(value: String) = value.replace(Regex("[^A-Za-z0-9-]"), "_")

        /**
         * The fields are joined by newlines and hashed with SHA-256, giving 64 lowercase hex
         * characters.
         */
        private fun digest(marker: DurabilityMarkerDto): String {
            val canonical = listOf(marker.markerId, marker.createdAt, marker.revision, marker.runtimeSessionId, marker.logicalPath)
                .joinToString("\n")
            return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}

/**
 * The same storage described from the route side: the root it is meant to live on, the revision
 * of the running boot and the probe that names the mount's filesystem.
 */
fun DurableStorageService(
    intendedRoot: Path,
    required: Boolean,
    runtimeSessionId: String,
    currentBootRevision: () -> String,
    resolveMountType: () -> String,
    now: () -> Instant,
): DurableStorageService = DurableStorageService(
    root = intendedRoot,
    required = required,
    runtimeSessionId = runtimeSessionId,
    buildRevisionProvider = currentBootRevision,
    clock = now,
    filesystemTypeProbe = resolveMountType,
)
