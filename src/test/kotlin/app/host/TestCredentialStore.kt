package app.host

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore

/** A credential store for tests: process memory only, empty at start. */
internal fun testCredentialStore(): SecureCredentialStore = InMemoryCredentialStore()
