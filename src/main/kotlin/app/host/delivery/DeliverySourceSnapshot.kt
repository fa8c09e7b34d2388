package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * One scoped file as tested: its SHA-256, the git blob id of the same bytes and the git file
 * mode, or [MISSING] with neither when the path did not exist. A null [gitMode] on an existing
 * file is evidence from before modes were recorded.
 */
@Serializable
data class DeliverySourceFileHash(val sha256: String, val gitBlobId: String?, val gitMode: String? = null) {
    companion object {
        const val MISSING = "MISSING"
    }
}

/**
 * The exact bytes and modes of the scoped source that a test ran against. A commit can only
 * claim that proof if its tree holds the same blobs with the same modes on the same paths.
 */
@Serializable
data class DeliverySourceSnapshot(val files: Map<String, DeliverySourceFileHash>) {
    /** Requires the snapshot to cover exactly [paths], no more and no fewer. */
    fun requireScope(paths: List<String>) {
        validate()
        // Set equality; a path listed twice in paths counts once.
        require(files.keys == paths.toSet()) { "Source snapshot scope differs from the requested scope" }
    }

    /** A hash over every path, digest, blob id and mode, so a mode-only change gives a new identity. */
    fun hash(): String {
        validate()
        // Sorting by path keeps map order out of the hash. NUL separates fields and newline
        // separates entries; an absent blob id or mode counts as empty.
        return deliveryHash(files.toSortedMap().entries.joinToString("\n") { (path, file) ->
            listOf(path, file.sha256, file.gitBlobId ?: "", file.gitMode ?: "").joinToString("\u0000")
        })
    }

    /** Requires [bytes] to be the recorded content of [path] by both SHA-256 and git blob id. */
    fun requireBytes(path: String, bytes: ByteArray) {
        validate()
        val file = requireNotNull(files[path]) { "Path is outside the source snapshot: $path" }
        require(file.sha256 == deliveryHash(bytes) && file.gitBlobId == gitBlobId(bytes)) { "Bytes differ from the source snapshot: $path" }
    }

    /**
     * Requires a commit tree to hold each snapshot file: [listTree] gives `git ls-tree -z` output
     * for one path, which must be one regular blob with the recorded mode and id, or nothing for
     * a missing file.
     */
    fun requireCommittedTree(listTree: (String) -> String) {
        validate()
        files.forEach { (path, file) ->
            val entries = listTree(path).split('\u0000').filter { it.isNotEmpty() }
            if (file.sha256 == DeliverySourceFileHash.MISSING) {
                require(entries.isEmpty()) { "Committed tree holds a path the snapshot recorded as missing: $path" }
                return@forEach
            }
            val entry = entries.singleOrNull() ?: throw IllegalArgumentException("Committed tree lacks $path")
            val (meta, name) = entry.split('\t', limit = 2).let { it[0] to it.getOrNull(1) }
            // With -z each entry reads "<mode> <type> <oid>\t<path>". A directory there shows type
            // tree and a symlink shows mode 120000; both are refused.
            val (mode, type, oid) = meta.split(' ').takeIf { it.size == 3 } ?: throw IllegalArgumentException("Unreadable tree entry for $path")
            require(name == path && type == "blob" && mode == file.gitMode && oid == file.gitBlobId) {
                "Committed tree entry differs from the tested source: $path"
            }
        }
    }

    private fun validate() {
        files.forEach { (path, file) ->
            if (file.sha256 == DeliverySourceFileHash.MISSING) {
                require(file.gitBlobId == null && file.gitMode == null) { "Missing source entry carries an identity: $path" }
                return@forEach
            }
            require(HEX64.matches(file.sha256) && file.gitBlobId != null && HEX40.matches(file.gitBlobId)) { "Invalid source identity: $path" }
            // Thrown as a gate rather than a bad argument: evidence without a mode must be
            // produced again, not repaired.
            if (file.gitMode == null) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Mode-less source evidence for $path must be tested again")
            require(file.gitMode in MODES) { "Unsupported source file mode ${file.gitMode}: $path" }
        }
    }

    companion object {
        /** Larger files are not source a worker reviews; capture refuses them. */
        const val MAX_FILE_BYTES = 2_000_000L
        private val HEX64 = Regex("[0-9a-f]{64}")
        private val HEX40 = Regex("[0-9a-f]{40}")
        private val MODES = setOf("100644", "100755")

        /** Records [paths] under [repository] as they are on disk now, through the path boundary. */
        fun capture(repository: Path, paths: List<String>, boundary: ColterPathBoundary): DeliverySourceSnapshot =
            DeliverySourceSnapshot(paths.associateWith { relative ->
                val path = boundary.sourcePath(repository, relative)
                // With NOFOLLOW_LINKS a symlink is judged as itself: a dangling one is not
                // recorded as missing, and any symlink fails the regular-file check.
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return@associateWith DeliverySourceFileHash(DeliverySourceFileHash.MISSING, null)
                require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Source path is not a regular file: $relative" }
                // Size is checked before reading, so an oversized file is never loaded.
                require(Files.size(path) <= MAX_FILE_BYTES) { "Source file exceeds $MAX_FILE_BYTES bytes: $relative" }
                val bytes = Files.readAllBytes(path)
                // Only the owner execute bit decides 100755.
                val executable = PosixFilePermission.OWNER_EXECUTE in Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
                DeliverySourceFileHash(deliveryHash(bytes), gitBlobId(bytes), if (executable) "100755" else "100644")
            })

        /** The id git gives these bytes as a blob, without any attribute or line-ending filter. */
        fun gitBlobId(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-1")
            // A git blob id is SHA-1 over "blob <size>\0" followed by the bytes; for the 5 bytes
            // "hello" the header is "blob 5\0".
            digest.update("blob ${bytes.size}\u0000".toByteArray(Charsets.US_ASCII))
            // 20 digest bytes give the 40 lowercase hex characters HEX40 expects.
            return digest.digest(bytes).joinToString("") { "%02x".format(it) }
        }
    }
}
