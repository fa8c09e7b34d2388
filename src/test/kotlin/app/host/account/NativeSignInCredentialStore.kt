/*
 * Test credential store that forwards every operation and capability flag to an in-memory store
 * while reporting itself as unavailable. Secrets, groups, provider-id lookups and the storage
 * namespace all behave as the in-memory store does. A test can therefore check how callers react
 * to an unavailable store without losing stored data.
 */
package app.host.account

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore

class NativeSignInCredentialStore : SecureCredentialStore {
    /**
     * One backing store is shared by every override, so values written through one method are
     * visible to the others.
     */
    private val inMemoryStore = InMemoryCredentialStore()

    // Reports secure storage as unavailable while still backing every operation in memory
    override val isAvailable: Boolean = false

    override fun store(providerId: String, secret: String): String {
        return inMemoryStore.store(providerId, secret)
    }

    override fun storeGroup(credentials: Map<String, String>) {
        inMemoryStore.storeGroup(credentials)
    }

    override fun retrieve(credentialRef: String): String? {
        return inMemoryStore.retrieve(credentialRef)
    }

    override fun remove(credentialRef: String) {
        inMemoryStore.remove(credentialRef)
    }

    override fun retrieveByProviderId(providerId: String): String? {
        return inMemoryStore.retrieveByProviderId(providerId)
    }

    override fun removeByProviderId(providerId: String) {
        inMemoryStore.removeByProviderId(providerId)
    }

    override fun retrieveRequiredGroup(providerIds: List<String>): Map<String, String>? {
        return inMemoryStore.retrieveRequiredGroup(providerIds)
    }

    override fun removeGroup(providerIds: List<String>) {
        inMemoryStore.removeGroup(providerIds)
    }

    override fun canResolveStorageNamespace(namespace: String): Boolean {
        return inMemoryStore.canResolveStorageNamespace(namespace)
    }

    /**
     * Unlike isAvailable, the group and atomic-session capability flags are read from the backing
     * store rather than fixed.
     */
    override val supportsCredentialGroups: Boolean
        get() = inMemoryStore.supportsCredentialGroups

    override val supportsAtomicAccountSession: Boolean
        get() = inMemoryStore.supportsAtomicAccountSession

    override val storageNamespace: String
        get() = inMemoryStore.storageNamespace
}
