/*
 * Credential store whose store, retrieve and remove all throw IllegalStateException, so any
 * credential access during readback fails the test.
 */
package app.host

import app.host.security.SecureCredentialStore

class ReadbackCredentialStore internal constructor() : SecureCredentialStore {
    override fun store(providerId: String, secret: String): String =
        error("Readback must not store credentials")

    override fun retrieve(credentialRef: String): String =
        error("Readback must not read credentials")

    override fun remove(credentialRef: String) {
        error("Readback must not remove credentials")
    }
}
