/*
 * Credential store wrapper that records each provider id looked up by id, in call order and with
 * duplicates kept, before delegating; all other calls go straight to the in-memory store.
 */
package app.host.account

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore

private class ReadRecordingCredentialStore(
    val stored: InMemoryCredentialStore,
    val reads: MutableList<String>,
) : SecureCredentialStore by stored {
    override fun retrieveByProviderId(providerId: String): String? {
        reads += providerId
        return stored.retrieveByProviderId(providerId)
    }
}
