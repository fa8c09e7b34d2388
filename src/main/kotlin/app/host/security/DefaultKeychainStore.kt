package app.host.security

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The account-session items the proof channel once kept in the CLI keychain. That material is
 * retired: it is never read, migrated or deleted, so a proof session always starts fresh in the
 * native store. Any other id (the installation id, providers) keeps its proof migration path.
 */
val PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS: Set<String> = setOf(
    "colter-account-access",
    "colter-account-refresh",
    "colter-account-id-token",
    "colter-account-id",
    "colter-account-display-name",
    "colter-account-personal-workspace-id",
    "colter-account-expiry",
    "colter-account-session-family",
    "colter-account-device-id",
)

/** The single atomic account-session record; it has only ever lived in the native store. */
private const val ACCOUNT_SESSION_CREDENTIAL_ID = "colter-account-session"

private val CHANNELS = setOf("dev", "proof", "release", "production")

/** The CLI keychain service of an install channel; no channel is a development install. */
fun legacyKeychainService(channel: String?): String {
    val name = channel ?: "dev"
    // This throws, so constructing a store for an unknown channel fails at once.
    if (name !in CHANNELS) throw SecureCredentialStoreException("Unknown keychain channel")
    return "app.colter.provider.$name"
}

/**
 * The CLI keychain service a channel may still migrate from into the native store; production
 * never had legacy items of its own to migrate (and must not take another channel's), so null.
 */
fun legacyMigrationKeychainService(channel: String?): String? =
    legacyKeychainService(channel).takeIf { channel != "production" }

/**
 * Provider and account secrets in the macOS keychain. With a native helper
 * ([runtimeBridgeProgram], the app binary run with `--colter-keychain`) every value travels on
 * stdin, any size and byte, and groups are read, written and removed in one authenticated helper
 * operation; a rejected helper leaves the store unavailable rather than falling back. A channel
 * other than production migrates a value the helper lacks from its CLI keychain item (copy,
 * verify, then delete only its own channel's item); account-session records never migrate.
 *
 * Without a helper, production is unavailable; other channels use the `security` CLI, whose
 * password prompt limits what a value may hold. Where no keychain answers, a development host
 * keeps secrets in process memory only, and a [failClosed] host refuses to store them.
 */
class DefaultKeychainStore(
    private val runtimeBridgeRunner: CredentialCommandRunner = ProcessCredentialCommandRunner,
    private val failClosed: Boolean = false,
    private val channel: String? = null,
    private val runtimeBridgeProgram: String? = null,
) : SecureCredentialStore {
    private val service = legacyKeychainService(channel)
    /**
     * This is null for production, which turns off every migration and legacy cleanup path.
     */
    private val migrationService = legacyMigrationKeychainService(channel)
    /**
     * A helper program makes the store native; whether it works is settled separately by the
     * probe.
     */
    private val native = runtimeBridgeProgram != null
    private val memory = ConcurrentHashMap<String, String>()
    /** Legacy items whose deletion failed after their value reached the native store; retried on next access. */
    private val pendingCleanup = ConcurrentHashMap.newKeySet<String>()

    /**
     * The probe runs once per instance. A failed probe leaves the store unavailable for its whole
     * life.
     */
    private val keychainBacked: Boolean by lazy {
        when {
            native -> helper("probe").exit == 0
            channel == "production" -> false
            else -> runtimeBridgeRunner.run(listOf(SECURITY, "list-keychains"), null).exit == 0
        }
    }

    fun isKeychainBacked(): Boolean = keychainBacked

    @JvmName("keychainAvailable")
    fun isAvailable(): Boolean = keychainBacked

    override val isAvailable: Boolean get() = keychainBacked

    override val supportsAtomicAccountSession: Boolean get() = native

    override val storageNamespace: String get() = if (native) NATIVE_NAMESPACE else LEGACY_NAMESPACE

    /**
     * A native store still resolves legacy refs, but only on channels that can migrate them.
     */
    override fun canResolveStorageNamespace(namespace: String): Boolean =
        namespace == storageNamespace || (native && namespace == LEGACY_NAMESPACE && migrationService != null)

    override fun credentialRefFor(providerId: String): String = "$REF_PREFIX$providerId"

    override fun store(providerId: String, secret: String): String {
        val ref = credentialRefFor(providerId)
        if (native) {
            requireId(providerId)
            // Empty values are refused. The cap is 1_048_576 chars, matching the group payload
            // cap.
            if (secret.isEmpty() || secret.length > MAX_VALUE_CHARS) throw SecureCredentialStoreException("This secret cannot be stored")
            requireHelper()
            checkExit(helper("store", providerId, input = secret).exit, "store the secret")
            // Deleting the legacy copy keeps a later miss from migrating a stale value back. A
            // failed deletion throws after the value is already stored.
            if (migrates(providerId)) cleanUpLegacy(providerId)
            return ref
        }
        if (!cliAvailable()) {
            // This is reached only when not fail-closed and not production; cliAvailable throws in
            // those cases.
            memory[ref] = secret
            return ref
        }
        // The CLI reads the password twice from stdin, so a line break, NUL or overlong value cannot pass.
        if (secret.length > 128 || secret.any { it == '\n' || it == '\r' || it == '\u0000' }) {
            throw SecureCredentialStoreException("This secret cannot be written to the keychain")
        }
        // -U replaces an existing item. The secret goes on stdin, never into argv.
        val result = runtimeBridgeRunner.run(listOf(SECURITY, "add-generic-password", "-U", "-s", service, "-a", providerId, "-w"), "$secret\n$secret\n")
        if (result.exit != 0) throw SecureCredentialStoreException("The keychain refused the secret (exit ${result.exit})")
        return ref
    }

    override fun retrieve(credentialRef: String): String? {
        // A fail-closed host answers null here instead of reading memory. Production without a
        // helper falls through to cliAvailable, which throws.
        if (!native && channel != "production" && !keychainBacked) return if (failClosed) null else memory[credentialRef]
        // A ref without the prefix answers null.
        val account = credentialRef.removePrefix(REF_PREFIX).takeIf { credentialRef.startsWith(REF_PREFIX) } ?: return null
        return retrieveByProviderId(account)
    }

    override fun retrieveByProviderId(providerId: String): String? {
        if (!native) {
            if (!cliAvailable()) return memory[credentialRefFor(providerId)]
            return cliRead(service, providerId)
        }
        requireId(providerId)
        requireHelper()
        val result = helper("retrieve", providerId)
        return when (result.exit) {
            // A successful read retries a pending cleanup, and that retry can throw even though
            // the value was read.
            0 -> result.stdout.also { if (providerId in pendingCleanup) cleanUpLegacy(providerId) }
            // The helper reporting not-found is the only trigger for migration.
            ITEM_NOT_FOUND -> if (migrates(providerId)) migrate(providerId) else null
            else -> throw SecureCredentialStoreException("The keychain could not be read (exit ${result.exit})")
        }
    }

    override fun remove(credentialRef: String) {
        if (!native && channel != "production" && !keychainBacked) {
            memory.remove(credentialRef)
            return
        }
        val account = credentialRef.removePrefix(REF_PREFIX).takeIf { credentialRef.startsWith(REF_PREFIX) } ?: return
        removeByProviderId(account)
    }

    override fun removeByProviderId(providerId: String) {
        if (!native) {
            if (!cliAvailable()) {
                memory.remove(credentialRefFor(providerId))
                return
            }
            val result = runtimeBridgeRunner.run(listOf(SECURITY, "delete-generic-password", "-s", service, "-a", providerId), null)
            if (result.exit != 0 && result.exit != ITEM_NOT_FOUND) {
                throw SecureCredentialStoreException("The keychain could not remove the secret (exit ${result.exit})")
            }
            return
        }
        requireId(providerId)
        requireHelper()
        val exit = helper("remove", providerId).exit
        // Not-found counts as removed, so repeated removal succeeds.
        if (exit != 0 && exit != ITEM_NOT_FOUND) throw SecureCredentialStoreException("The keychain could not remove the secret (exit $exit)")
        // The legacy item goes too; otherwise the next read would migrate it back.
        if (migrates(providerId)) cleanUpLegacy(providerId)
    }

    /** One helper write for the whole group; a failure stores nothing and never retries item by item. */
    override fun storeGroup(credentials: Map<String, String>) {
        if (!native) return super.storeGroup(credentials)
        requireGroup(credentials.keys.toList())
        if (credentials.values.any { it.isEmpty() || it.length > MAX_VALUE_CHARS }) throw SecureCredentialStoreException("A credential value cannot be stored")
        val payload = Json.encodeToString(VALUES, credentials)
        // JSON escaping can push the payload past the cap even when every value fits on its own.
        if (payload.length > MAX_VALUE_CHARS) throw SecureCredentialStoreException("The credential group is too large")
        requireHelper()
        // Ids travel as a JSON argument and values on stdin.
        checkExit(helper("store-group", Json.encodeToString(KEYS, credentials.keys.toList()), input = payload).exit, "store the credential group")
    }

    /**
     * The group's values in order up to the first missing or blank one (later ones are not read):
     * one authenticated helper read, whose answer must name exactly that prefix. A missing item a
     * channel may migrate is migrated and reading goes on after it.
     */
    override fun retrieveRequiredGroup(providerIds: List<String>): Map<String, String?>? {
        if (!native) return super.retrieveRequiredGroup(providerIds)
        requireGroup(providerIds)
        requireHelper()
        val result = helper("retrieve-group", Json.encodeToString(KEYS, providerIds))
        checkExit(result.exit, "read the credential group")
        // The reply is capped before it is parsed.
        if (result.stdout.length > MAX_VALUE_CHARS) throw SecureCredentialStoreException("The keychain answered an oversized group")
        val (values, missing) = parseGroup(result.stdout, providerIds)
        val found = LinkedHashMap<String, String?>(values)
        if (missing == null) return found
        // Past the helper's first missing item, only migration can fill the gap; reading stops at the next gap.
        for (providerId in providerIds.drop(providerIds.indexOf(missing))) {
            val value = if (providerId == missing) {
                if (migrates(providerId)) migrate(providerId) else null
            } else {
                retrieveByProviderId(providerId)
            }
            // A blank value ends the prefix just as a missing one does, and is not returned.
            if (value == null || value.isBlank()) break
            found[providerId] = value
        }
        return found
    }

    /** One helper removal for the whole group; removing what is already gone succeeds. */
    override fun removeGroup(providerIds: List<String>) {
        if (!native) return super.removeGroup(providerIds)
        requireGroup(providerIds)
        requireHelper()
        checkExit(helper("remove-group", Json.encodeToString(KEYS, providerIds)).exit, "remove the credential group")
        // Every cleanup is attempted, and the first failure is rethrown after all of them have
        // run.
        providerIds.filter(::migrates).map { runCatching { cleanUpLegacy(it) } }
            .firstNotNullOfOrNull { it.exceptionOrNull() }?.let { throw it }
    }

    private fun parseGroup(stdout: String, requested: List<String>): Pair<Map<String, String>, String?> {
        // A non-object reply fails the cast inside runCatching and is reported as malformed.
        val reply = runCatching { Json.parseToJsonElement(stdout) as JsonObject }.getOrNull()
            ?: throw SecureCredentialStoreException("The keychain answered a malformed group")
        // The reply must hold exactly these two keys; any extra or absent key is refused.
        if (reply.keys != setOf("values", "missingProviderId")) throw SecureCredentialStoreException("The keychain answered a malformed group")
        val values = (reply["values"] as? JsonObject)?.mapValues { (_, v) ->
            (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw SecureCredentialStoreException("The keychain answered a malformed group")
        } ?: throw SecureCredentialStoreException("The keychain answered a malformed group")
        val missing = when (val m = reply["missingProviderId"]) {
            is JsonNull -> null
            is JsonPrimitive -> m.takeIf { it.isString }?.content?.takeIf { it in requested }
                ?: throw SecureCredentialStoreException("The keychain named an unrequested item")
            else -> throw SecureCredentialStoreException("The keychain answered a malformed group")
        }
        // With [a,b,c] requested and b missing, the values must be exactly {a}.
        val expected = if (missing == null) requested else requested.subList(0, requested.indexOf(missing))
        if (values.keys != expected.toSet() || values.values.any(String::isBlank)) {
            throw SecureCredentialStoreException("The keychain answered values outside the requested group")
        }
        return values to missing
    }

    /** Copies the legacy item into the native store, verifies the copy, then deletes only this channel's legacy item. */
    private fun migrate(providerId: String): String? {
        val legacyService = migrationService ?: return null
        // An absent legacy item answers null; a read failure throws.
        val value = cliRead(legacyService, providerId) ?: return null
        checkExit(helper("store", providerId, input = value).exit, "store the migrated secret")
        val readBack = helper("retrieve", providerId)
        // The legacy value has one trailing newline stripped, so the native copy must match it
        // exactly.
        if (readBack.exit != 0 || readBack.stdout != value) {
            // Its exit is ignored; the legacy item is kept as the source either way.
            helper("remove", providerId)
            throw SecureCredentialStoreException("The migrated secret did not verify; the keychain item was kept")
        }
        // A failed deletion throws after the value is stored natively. pendingCleanup retries it
        // on the next access.
        cleanUpLegacy(providerId)
        return value
    }

    private fun cleanUpLegacy(providerId: String) {
        val legacyService = migrationService ?: return
        val exit = runtimeBridgeRunner.run(listOf(SECURITY, "delete-generic-password", "-s", legacyService, "-a", providerId), null).exit
        if (exit == 0 || exit == ITEM_NOT_FOUND) {
            pendingCleanup.remove(providerId)
        } else {
            pendingCleanup.add(providerId)
            throw SecureCredentialStoreException("The old keychain item could not be removed (exit $exit); it is retried on next access")
        }
    }

    private fun cliRead(cliService: String, providerId: String): String? {
        val result = runtimeBridgeRunner.run(listOf(SECURITY, "find-generic-password", "-s", cliService, "-a", providerId, "-w"), null)
        return when (result.exit) {
            // Only one newline is stripped, so a value that itself ends in a newline loses it.
            0 -> result.stdout.removeSuffix("\n")
            ITEM_NOT_FOUND -> null
            else -> throw SecureCredentialStoreException("The keychain could not be read (exit ${result.exit})")
        }
    }

    /** Whether the CLI keychain answers; production never uses it, and a fail-closed host never falls back to memory. */
    private fun cliAvailable(): Boolean {
        // Production throws before any fallback, so it never uses memory.
        if (channel == "production") throw KeychainUnavailableException("No native keychain helper is configured")
        if (keychainBacked) return true
        // A fail-closed host throws instead of answering false, which would lead to memory.
        if (failClosed) throw KeychainUnavailableException("The platform keychain is unavailable; the secret was not stored")
        return false
    }

    /**
     * The atomic session record never migrates, and on proof neither do the retired session items.
     */
    private fun migrates(providerId: String): Boolean =
        migrationService != null && providerId != ACCOUNT_SESSION_CREDENTIAL_ID &&
            !(channel == "proof" && providerId in PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS)

    private fun requireHelper() {
        if (!keychainBacked) throw KeychainUnavailableException("The native keychain helper is unavailable")
    }

    /**
     * Callers check native or the probe first, so checkNotNull holds. A null argument is left out
     * of argv.
     */
    private fun helper(operation: String, argument: String? = null, input: String? = null): CredentialCommandResult =
        runtimeBridgeRunner.run(listOfNotNull(checkNotNull(runtimeBridgeProgram), NATIVE_FLAG, operation, argument), input)

    private fun checkExit(exit: Int, what: String) {
        if (exit != 0) throw SecureCredentialStoreException("The keychain could not $what (exit $exit)")
    }

    private fun requireId(providerId: String) {
        if (providerId.isBlank() || providerId.length > MAX_ID_CHARS) throw SecureCredentialStoreException("Invalid credential id")
    }

    private fun requireGroup(providerIds: List<String>) {
        // Groups must be non-empty, hold at most 32 ids and contain no duplicates.
        if (providerIds.isEmpty() || providerIds.size > MAX_GROUP || providerIds.toSet().size != providerIds.size) {
            throw SecureCredentialStoreException("Invalid credential group")
        }
        providerIds.forEach(::requireId)
    }

    private companion object {
        const val SECURITY = "/usr/bin/security"
        const val NATIVE_FLAG = "--colter-keychain"
        const val REF_PREFIX = "keychain://"
        const val NATIVE_NAMESPACE = "macos-keychain-v2"
        const val LEGACY_NAMESPACE = "macos-keychain-v1"
        const val MAX_VALUE_CHARS = 1_048_576
        const val MAX_ID_CHARS = 512
        const val MAX_GROUP = 32
        /** errSecItemNotFound as the `security` CLI (and the native helper) reports it. */
        const val ITEM_NOT_FOUND = 44
        val KEYS = ListSerializer(String.serializer())
        val VALUES = MapSerializer(String.serializer(), String.serializer())
    }
}
