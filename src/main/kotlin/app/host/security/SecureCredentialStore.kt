package app.host.security

import java.util.concurrent.ConcurrentHashMap

/** A credential store refused or could not complete an operation. */
open class SecureCredentialStoreException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** The platform keychain cannot be reached, and the store may not fall back to process memory. */
class KeychainUnavailableException(message: String) : SecureCredentialStoreException(message)

/**
 * Keeps provider secrets out of the database: callers persist only the reference that [store]
 * returns. A provider's reference is stable ([credentialRefFor]), so its secret can also be
 * reached by provider id.
 */
interface SecureCredentialStore {
    /** False when the platform store cannot be used; callers then fail closed. */
    val isAvailable: Boolean get() = true
    /**
     * By default a store claims group support but no atomic account session.
     */
    val supportsCredentialGroups: Boolean get() = true
    val supportsAtomicAccountSession: Boolean get() = false
    /**
     * A null namespace means the store is not tied to one, so the default
     * canResolveStorageNamespace accepts any namespace.
     */
    val storageNamespace: String? get() = null

    /**
     * The returned reference is what callers persist. With the default credentialRefFor it depends
     * only on providerId, so storing again replaces the earlier secret.
     */
    fun store(providerId: String, secret: String): String
    fun retrieve(credentialRef: String): String?
    fun remove(credentialRef: String)

    /**
     * The reference is derived, never random: "p1" always gives "cred-p1". That lets
     * retrieveByProviderId and removeByProviderId work without a stored reference.
     */
    fun credentialRefFor(providerId: String): String = "cred-$providerId"

    fun retrieveByProviderId(providerId: String): String? = retrieve(credentialRefFor(providerId))

    fun removeByProviderId(providerId: String) = remove(credentialRefFor(providerId))

    /** Stores several providers' secrets; an empty group is refused and changes nothing. */
    fun storeGroup(credentials: Map<String, String>) {
        // This is refused before anything is written.
        if (credentials.isEmpty()) throw SecureCredentialStoreException("A credential group must not be empty")
        // The providers are stored one by one. If a store throws part way, the earlier providers
        // stay stored.
        credentials.forEach { (providerId, secret) -> store(providerId, secret) }
    }

    /** Each provider's secret; a store may refuse (throw or answer null) when one is missing. */
    fun retrieveRequiredGroup(providerIds: List<String>): Map<String, String?>? =
        providerIds.associateWith { retrieveByProviderId(it) }

    /**
     * A provider with nothing stored is simply removed again; nothing checks that it existed.
     */
    fun removeGroup(providerIds: List<String>) = providerIds.forEach { removeByProviderId(it) }

    /**
     * A null storageNamespace resolves every namespace; otherwise only an exact match does.
     */
    fun canResolveStorageNamespace(namespace: String): Boolean = storageNamespace == null || storageNamespace == namespace
}

/** A process-local store for development hosts and tests; secrets vanish with the process. */
class InMemoryCredentialStore : SecureCredentialStore {
    /**
     * Routes may store and read at the same time, hence a concurrent map.
     */
    private val secrets = ConcurrentHashMap<String, String>()

    /**
     * Storing a provider twice keeps the same reference and overwrites the secret.
     */
    override fun store(providerId: String, secret: String): String =
        credentialRefFor(providerId).also { secrets[it] = secret }

    override fun retrieve(credentialRef: String): String? = secrets[credentialRef]

    override fun remove(credentialRef: String) {
        secrets.remove(credentialRef)
    }

    /** Every secret of the group, or a refusal naming the first one that is missing. */
    override fun retrieveRequiredGroup(providerIds: List<String>): Map<String, String> =
        providerIds.associateWith { retrieveByProviderId(it) ?: throw SecureCredentialStoreException("Missing credential $it") }

    /** Secrets held by this process only. */
    override val storageNamespace: String get() = "process-memory"

    /**
     * This narrows the default: storageNamespace is never null here, so only "process-memory"
     * resolves.
     */
    override fun canResolveStorageNamespace(namespace: String): Boolean = namespace == storageNamespace
}
