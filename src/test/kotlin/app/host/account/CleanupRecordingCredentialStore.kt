/*
 * Wraps an in-memory credential store so a test can see which provider ids cleanup tried to remove
 * and can make removal of the account-access entry fail on demand; every other call goes straight
 * to the wrapped store.
 */
package app.host.account

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.host.security.SecureCredentialStoreException
import kotlin.jvm.internal.Ref

private class CleanupRecordingCredentialStore(
    private val stored: InMemoryCredentialStore,
    private val attempted: MutableList<String>,
    private val failAccessRemoval: Ref.BooleanRef,
) : SecureCredentialStore by stored {

    override fun removeByProviderId(providerId: String) {
        // Recorded before the failure check, so a removal that throws still shows up in attempted.
        attempted += providerId
        if (
            providerId == "colter-account-access" &&
            failAccessRemoval.element
        ) {
            throw SecureCredentialStoreException("test cleanup failure")
        }
        stored.removeByProviderId(providerId)
    }
}
