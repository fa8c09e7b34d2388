/*
 * Chat runtime that fails at once with a CancellationException carrying a timeout message, before
 * any chunk.
 */
package app.host

import java.util.concurrent.CancellationException

class ProviderCancellationRuntime {
    suspend operator fun invoke(prompt: String, onChunk: (String) -> Unit) {
        throw CancellationException("provider stream timed out")
    }
}
