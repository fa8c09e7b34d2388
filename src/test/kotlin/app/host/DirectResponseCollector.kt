/*
 * Counts one direct call, then forwards every event of the fixture's direct response downstream.
 */
package app.host

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ModelStreamEvent>.collectDirectResponse(
    fixture: ExecutiveChatTest.Fixture,
) {
    fixture.directCalls.incrementAndGet()
    fixture.directResponse().collect(ForwardingCollector(this))
}
