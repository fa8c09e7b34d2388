package app.host.module.controlplane

import app.host.security.SecureCredentialStore

/** On a local host, secrets the cloud control plane would hold by reference live in the local store. */
class LocalDevCloudSecretStore(@Suppress("unused") private val store: SecureCredentialStore)
