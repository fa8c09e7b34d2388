/*
 * Test source that returns the test's success bundle for a shared instant that can change.
 */
package app.host.observe

import kotlin.jvm.internal.Ref

import kotlinx.datetime.Instant

private class SuccessBundleSource(
    private val test: LiveObserveServiceTest,
    private val now: Ref.ObjectRef<Instant>,
) : NettstayObserveSource {
    /**
     * Reads now on each call, so it picks up any updated instant.
     */
    override suspend fun collect(correlationId: String): NettstaySourceBundle =
        test.successBundle(now.element).copy(correlationId = correlationId)
}
