/*
 * Test source whose first collect throws an IOException, while later calls return the fixed
 * bundle.
 */
package app.host.observe

import java.io.IOException

import kotlin.jvm.internal.Ref

private class FlakyObserveSource(
    private val calls: Ref.IntRef,
    private val bundle: NettstaySourceBundle,
) : NettstayObserveSource {
    override suspend fun collect(correlationId: String): NettstaySourceBundle {
        calls.element += 1
        // Only the call that raises the shared count from zero to one throws.
        if (calls.element == 1) throw IOException("upstream unavailable")
        return bundle.copy(correlationId = correlationId)
    }
}
