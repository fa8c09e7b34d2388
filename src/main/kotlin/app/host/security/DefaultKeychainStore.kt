package app.host.security

import java.util.concurrent.ConcurrentHashMap

/**
 * Provider secrets in the platform keychain (the macOS `security` CLI), one generic password per
 * provider under the channel's service name. Where no keychain answers, a development host keeps
 * secrets in process memory only; a [failClosed] host refuses to store them at all. Secrets are
 * passed on stdin, never as arguments, and never touch the disk outside the keychain.
 */
class DefaultKeychainStore(
    private val commandRunner: CredentialCommandRunner = ProcessCredentialCommandRunner,
    private val failClosed: Boolean = false,
    channel: String = "production",
) : SecureCredentialStore {
    private val service = "app.colter.provider.$channel"
    private val memory = ConcurrentHashMap<String, String>()
    private val keychainBacked: Boolean by lazy { commandRunner.run(listOf(SECURITY, "list-keychains"), null).exitCode == 0 }

    fun isKeychainBacked(): Boolean = keychainBacked

    @JvmName("keychainAvailable")
    fun isAvailable(): Boolean = keychainBacked

    override val isAvailable: Boolean get() = keychainBacked

    override fun credentialRefFor(providerId: String): String = "$REF_PREFIX$providerId"

    override fun store(providerId: String, secret: String): String {
        val ref = credentialRefFor(providerId)
        if (!keychainBacked) {
            if (failClosed) throw KeychainUnavailableException("The platform keychain is unavailable; the secret was not stored")
            memory[ref] = secret
            return ref
        }
        // The CLI reads the password twice from stdin, so a line break, NUL or overlong value cannot pass.
        if (secret.length > 128 || secret.any { it == '\n' || it == '\r' || it == '\u0000' }) {
            throw SecureCredentialStoreException("This secret cannot be written to the keychain")
        }
        val result = commandRunner.run(listOf(SECURITY, "add-generic-password", "-U", "-s", service, "-a", providerId, "-w"), "$secret\n$secret\n")
        if (result.exitCode != 0) throw SecureCredentialStoreException("The keychain refused the secret (exit ${result.exitCode})")
        return ref
    }

    override fun retrieve(credentialRef: String): String? {
        if (!keychainBacked) return if (failClosed) null else memory[credentialRef]
        val account = credentialRef.removePrefix(REF_PREFIX).takeIf { credentialRef.startsWith(REF_PREFIX) } ?: return null
        val result = commandRunner.run(listOf(SECURITY, "find-generic-password", "-s", service, "-a", account, "-w"), null)
        return when (result.exitCode) {
            0 -> result.stdout.removeSuffix("\n")
            ITEM_NOT_FOUND -> null
            else -> throw SecureCredentialStoreException("The keychain could not be read (exit ${result.exitCode})")
        }
    }

    override fun remove(credentialRef: String) {
        if (!keychainBacked) {
            memory.remove(credentialRef)
            return
        }
        val account = credentialRef.removePrefix(REF_PREFIX).takeIf { credentialRef.startsWith(REF_PREFIX) } ?: return
        val result = commandRunner.run(listOf(SECURITY, "delete-generic-password", "-s", service, "-a", account), null)
        if (result.exitCode != 0 && result.exitCode != ITEM_NOT_FOUND) {
            throw SecureCredentialStoreException("The keychain could not remove the secret (exit ${result.exitCode})")
        }
    }

    private companion object {
        const val SECURITY = "/usr/bin/security"
        const val REF_PREFIX = "keychain://"
        /** errSecItemNotFound as the `security` CLI reports it. */
        const val ITEM_NOT_FOUND = 44
    }
}
