/*
 * Counts each model call in a shared counter and emits no chunk.
 */
package app.host

import java.util.concurrent.atomic.AtomicInteger

private class AdmittedInstructionFailureContext(
    private val providerCalls: AtomicInteger
) : suspend (String, (String) -> Unit) -> Unit {
    override suspend fun invoke(input: String, onChunk: (String) -> Unit) {
        providerCalls.incrementAndGet()
    }
}
