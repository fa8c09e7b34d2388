package app.host.account

import app.host.security.InMemoryCredentialStore
import app.host.security.KeychainUnavailableException
import app.host.security.SecureCredentialStore

// In-memory store whose provider lookup always fails as if the Keychain were unavailable.
private class SyntheticUnavailableStore : SecureCredentialStore by InMemoryCredentialStore() {
    /**
     * Only provider lookups throw; every other operation delegates to the in-memory store.
     */
    override fun retrieveByProviderId(providerId: String): String? =
        throw KeychainUnavailableException("synthetic unavailable Keychain")
}
