/*
 * Acts as a fake provider stream: it counts calls, fails unless the prompt has the untracked-file
 * status line, then emits one chunk.
 */
package app.host

import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertTrue

suspend fun streamInspectionResponse(
    providerCalls: AtomicInteger,
    prompt: String,
    chunk: (String) -> Unit,
) {
    providerCalls.incrementAndGet()
    assertTrue(prompt.contains("?? inspection-input.txt"))
    chunk("Synthetic inspection response using actual Git evidence")
}
