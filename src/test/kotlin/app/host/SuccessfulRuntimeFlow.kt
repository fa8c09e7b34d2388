/*
 * Builds a cold stream that emits one text event and then completes normally.
 */
package app.host

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private fun successfulRuntimeFlow(): Flow<ModelStreamEvent> = flow {
    emit(ModelStreamEvent.Text("Successful response"))
}
