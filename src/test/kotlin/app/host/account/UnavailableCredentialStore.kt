package app.host.account

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore

/**
 * Credential store that reports itself as unavailable but still works: every read, write and
 * removal, and the group and namespace capabilities, pass through to a private in-memory store.
 * Code that checks isAvailable sees an unavailable store, while any call made anyway still
 * succeeds.
 */
internal class UnavailableCredentialStore : SecureCredentialStore {
    /**
     * Each instance owns its own store, so secrets stored through one instance are not visible
     * through another.
     */
    private val delegate = InMemoryCredentialStore()

    /**
     * The only member that does not come from the delegate; it is fixed at false.
     */
    override val isAvailable = false

    override fun store(providerId: String, secret: String): String =
        delegate.store(providerId, secret)

    override fun storeGroup(credentials: Map<String, String>) = delegate.storeGroup(credentials)

    override fun retrieve(credentialRef: String): String? = delegate.retrieve(credentialRef)

    override fun remove(credentialRef: String) = delegate.remove(credentialRef)

    override fun retrieveByProviderId(providerId: String): String? = delegate.retrieveByProviderId(providerId)

    override fun removeByProviderId(providerId: String) = delegate.removeByProviderId(providerId)

    override fun retrieveRequiredGroup(providerIds: List<String>): Map<String, String?> = delegate.retrieveRequiredGroup(providerIds)

    override fun removeGroup(providerIds: List<String>) = delegate.removeGroup(providerIds)

    override fun canResolveStorageNamespace(namespace: String): Boolean = delegate.canResolveStorageNamespace(namespace)

    /**
     * These three values are copied from the delegate once, when the instance is built, not read
     * again on each access.
     */
    override val supportsCredentialGroups = delegate.supportsCredentialGroups

    override val supportsAtomicAccountSession = delegate.supportsAtomicAccountSession

    override val storageNamespace = delegate.storageNamespace
}
