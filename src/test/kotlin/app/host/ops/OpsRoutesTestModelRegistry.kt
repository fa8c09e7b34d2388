package app.host.ops

import app.shared.contracts.http.ProviderDto

// No-op provider callback.
suspend fun ProviderDto.modelRegistry() {
}
