/*
 * Throws on any model dispatch, failing a readback that dispatches.
 */
package app.host

import app.shared.contracts.http.ProviderDto

private class ReadbackModelDispatch : suspend (ProviderDto) -> Unit {
    override suspend fun invoke(provider: ProviderDto) {
        error("Readback must not dispatch a model")
    }
}
