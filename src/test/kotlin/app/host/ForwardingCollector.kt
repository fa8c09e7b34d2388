/*
 * Passes each received stream event, unchanged, to the wrapped downstream collector.
 */
package app.host

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.flow.FlowCollector

internal class ForwardingCollector(
    private val downstream: FlowCollector<ModelStreamEvent>,
) : FlowCollector<ModelStreamEvent> {
    override suspend fun emit(value: ModelStreamEvent) {
        downstream.emit(value)
    }
}
