/*
 * Emits one fixed text event, then holds the flow open until the test completes the release
 * deferred.
 */
package app.host

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ModelStreamEvent>.emitActiveResponse(
    release: CompletableDeferred<Unit>,
) {
    emit(ModelStreamEvent.Text("Active model response"))
    release.await()
}
