/*
 * Adapts a string collector onto a ModelStreamEvent collector, wrapping each emitted string as a
 * Text event.
 */
package app.host

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.flow.FlowCollector

private class TextEventCollector(
    private val flow: FlowCollector<ModelStreamEvent>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        flow.emit(ModelStreamEvent.Text(value))
    }
}
