package app.host.security

import app.shared.contracts.http.ProviderDto

// No-op provider callback; the provider is ignored.
suspend fun modelRegistry(provider: ProviderDto) {
}
