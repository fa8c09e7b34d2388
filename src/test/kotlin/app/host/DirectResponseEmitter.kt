/*
 * Emits a single fixed text event into the collector it is called on.
 */
package app.host

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ModelStreamEvent>.emitDirectResponse() =
    emit(ModelStreamEvent.Text("Quick Chat response"))
