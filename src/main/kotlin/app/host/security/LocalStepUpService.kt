package app.host.security

import app.shared.domain.StepUpAttestation
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Step-up for the owner of a local host: [start] writes a one-time code to `step-up-code` in the
 * data folder (readable by its owner only), and presenting that code within five minutes proves
 * the caller can also read the host's files right now. A code works once.
 */
class LocalStepUpService(private val dataDir: File, private val clock: () -> Instant = { Clock.System.now() }) {
    // Only a SHA-256 hash of the code is held in memory, never the code itself.
    private class Pending(val codeHash: ByteArray, val issuedAt: Instant)

    private val pending = ConcurrentHashMap<String, Pending>()
    private val verified = ConcurrentHashMap<String, Instant>()
    private val random = SecureRandom()

    /** Issues a fresh code for [userId] and returns the file that holds it. */
    fun start(userId: String): File {
        /**
         * Four groups of four digits, for example "0042-9137-5500-0008", which gives 10^16
         * possible codes.
         */
        val code = (1..4).joinToString("-") { "%04d".format(random.nextInt(10_000)) }
        val file = File(dataDir, CODE_FILE)
        dataDir.mkdirs()
        /**
         * Any previous code file is removed first, so an older code never survives a new start.
         */
        file.delete()
        runCatching { Files.createFile(file.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))) }
        file.writeText(code + "\n")
        /**
         * Replaces any pending code for this user. Only the latest code can verify.
         */
        pending[userId] = Pending(hash(code), clock())
        return file
    }

    /** The attestation when [code] is the live code of [userId]; the code is spent either way. */
    fun verify(userId: String, code: String): StepUpAttestation? {
        // Removed before it is checked, so a wrong or late code also spends it. The caller has to
        // start again.
        val issued = pending.remove(userId) ?: return null
        val now = clock()
        // The age limit is exclusive: a code exactly five minutes old still works. The
        // constant-time compare runs against the trimmed input.
        if (now - issued.issuedAt > CODE_LIFETIME || !MessageDigest.isEqual(issued.codeHash, hash(code.trim()))) return null
        // The file is deleted only after a successful verify. A failed attempt leaves it on disk.
        File(dataDir, CODE_FILE).delete()
        // Kept in memory only, so a restart forgets every step-up.
        verified[userId] = now
        return StepUpAttestation(userId, "LOCAL_ONE_TIME_CODE", now)
    }

    /** When [userId] last stepped up on this host, if ever since it started. */
    fun steppedUpAt(userId: String): Instant? = verified[userId]

    private fun hash(code: String) = MessageDigest.getInstance("SHA-256").digest(code.toByteArray())

    private companion object {
        const val CODE_FILE = "step-up-code"
        val CODE_LIFETIME = 5.minutes
    }
}
