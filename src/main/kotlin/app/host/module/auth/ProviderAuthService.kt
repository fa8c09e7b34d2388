package app.host.module.auth

import app.host.persistence.OAuthAttemptRepository
import app.host.security.SecureCredentialStore

/** Signs the host in to outside modules through their adapters; tokens go to [credentialStore]. */
class ProviderAuthService(
    @Suppress("unused") private val repository: OAuthAttemptRepository,
    @Suppress("unused") private val credentialStore: SecureCredentialStore,
    private val registry: ConnectorAuthRegistry,
) {
    /** Whether the host knows how to sign in to [moduleKey]. */
    fun supports(moduleKey: String): Boolean = registry.find(moduleKey) != null
}
