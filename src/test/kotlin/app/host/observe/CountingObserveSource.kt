/*
 * Test source that counts every collect call and returns the same fixed bundle each time.
 */
package app.host.observe

import kotlin.jvm.internal.Ref

private class CountingObserveSource(
    private val calls: Ref.IntRef,
    private val bundle: NettstaySourceBundle,
) : NettstayObserveSource {
    override suspend fun collect(correlationId: String): NettstaySourceBundle {
        calls.element += 1
        // Only the correlation id changes, so each caller gets its own id echoed back.
        return bundle.copy(correlationId = correlationId)
    }
}
