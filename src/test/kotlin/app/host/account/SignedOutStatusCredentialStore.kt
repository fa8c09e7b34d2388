/*
 * Delegates every store operation to an in-memory store and records each provider ID read through
 * retrieveByProviderId.
 */
package app.host.account

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore

class SignedOutStatusCredentialStore(
    private val stored: InMemoryCredentialStore,
    private val reads: MutableList<String>,
) : SecureCredentialStore by stored {
    override fun retrieveByProviderId(
        providerId: String
    ): String? {
        // Recorded before the lookup, so misses and repeated reads are logged too.
        reads += providerId
        return stored.retrieveByProviderId(
            providerId = providerId
        )
    }
}
