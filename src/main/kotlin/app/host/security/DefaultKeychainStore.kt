package app.host.security

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** A keychain was needed and cannot be used; a fail-closed store refuses rather than keep secrets in memory. */
class KeychainUnavailableException(message: String) : RuntimeException(message)

/** Runs [command] as a process; a program that cannot be started answers 127, like a shell. */
fun runCredentialCommand(command: List<String>, input: String?): CredentialCommandResult = try {
    val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.use { stream -> input?.let { stream.write(it.toByteArray()) } }
    val output = process.inputStream.bufferedReader().use { it.readText() }
    if (process.waitFor(10, TimeUnit.SECONDS)) CredentialCommandResult(process.exitValue(), output)
    else CredentialCommandResult(124, "").also { process.destroyForcibly() }
} catch (notStarted: java.io.IOException) {
    CredentialCommandResult(127, "")
}

/**
 * Keeps provider secrets in the platform keychain (libsecret's `secret-tool`), so they never reach
 * the database or a file. Where no keychain answers, secrets stay in process memory for the
 * host's lifetime, unless [failClosed] is set: then storing is refused and keychain references
 * resolve to nothing. Every store hands out a fresh opaque reference.
 */
class DefaultKeychainStore(
    private val commandRunner: CredentialCommandRunner = CredentialCommandRunner(::runCredentialCommand),
    private val failClosed: Boolean = false,
) : SecureCredentialStore {
    private val backed: Boolean by lazy { commandRunner.run(listOf(TOOL, "--version"), null).exitCode == 0 }
    private val memory = ConcurrentHashMap<String, String>()

    /** Whether secrets go to the platform keychain rather than process memory. */
    fun isKeychainBacked(): Boolean = backed

    /** Whether the platform keychain answers. */
    @JvmName("keychainAvailable")
    fun isAvailable(): Boolean = backed

    /** The store can keep secrets: in the keychain, or in memory when that is allowed. */
    override val isAvailable: Boolean get() = backed || !failClosed

    override fun store(providerId: String, secret: String): String {
        val ref = "$SCHEME$providerId-${UUID.randomUUID()}"
        if (backed) {
            val stored = commandRunner.run(listOf(TOOL, "store", "--label=$providerId", ATTRIBUTE, SERVICE, "ref", ref), secret)
            if (stored.exitCode == 0) return ref
        }
        if (failClosed) throw KeychainUnavailableException("The platform keychain is unavailable; the secret was not stored")
        memory[ref] = secret
        return ref
    }

    override fun retrieve(credentialRef: String): String? {
        memory[credentialRef]?.let { return it }
        if (!backed) return null
        val found = commandRunner.run(listOf(TOOL, "lookup", ATTRIBUTE, SERVICE, "ref", credentialRef), null)
        return found.stdout.takeIf { found.exitCode == 0 && it.isNotEmpty() }
    }

    override fun remove(credentialRef: String) {
        memory.remove(credentialRef)
        if (backed) commandRunner.run(listOf(TOOL, "clear", ATTRIBUTE, SERVICE, "ref", credentialRef), null)
    }

    private companion object {
        const val TOOL = "secret-tool"
        const val ATTRIBUTE = "service"
        const val SERVICE = "app.host"
        const val SCHEME = "keychain://"
    }
}
