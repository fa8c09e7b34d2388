package app.host.commercial

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom

/**
 * Keeps the certificate issuer key in a file of its own in [secretsDir]: created once with 32
 * random bytes, readable and writable by its owner only, and read back by every later provider, so
 * certificates stay verifiable across restarts. Each folder has its own key.
 */
class FileCertificateKeyProvider(private val secretsDir: File) {
    /**
     * The lock lives in the companion, so every provider in this process shares it and two
     * providers can never both create a key at once.
     */
    fun issuerKey(): ByteArray = synchronized(lock) {
        val file = File(secretsDir, KEY_FILE)
        if (file.isFile) {
            val key = file.readBytes()
            // A key of the wrong length is refused, not replaced, because a fresh key would make
            // every certificate already issued unverifiable.
            check(key.size == KEY_BYTES) { "The issuer key in ${file.path} is damaged" }
            return key
        }
        secretsDir.mkdirs()
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        val temp = File(secretsDir, "$KEY_FILE.tmp")
        // A temp file left by an interrupted write is removed first, so createFile does not fail
        // on it.
        temp.delete()
        try {
            // Owner-only permissions are set at creation where the file system supports POSIX
            // attributes.
            Files.createFile(temp.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } catch (e: UnsupportedOperationException) {
            temp.createNewFile()
        }
        ownerOnly(temp)
        temp.writeBytes(key)
        // The 32 bytes are complete before the key file appears under its final name.
        Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        key
    }

    private fun ownerOnly(file: File) {
        runCatching { Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------")) }.getOrElse {
            // Clears read and write for everyone, then grants both back to the owner only.
            file.setReadable(false, false); file.setWritable(false, false); file.setReadable(true, true); file.setWritable(true, true)
        }
    }

    private companion object {
        const val KEY_FILE = "certificate-issuer.key"
        const val KEY_BYTES = 32
        val lock = Any()
    }
}
