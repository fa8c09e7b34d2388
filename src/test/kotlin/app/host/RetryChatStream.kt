/*
 * Test chat stream that records every prompt and fails once after emitting partial output, so
 * tests can check retries and what each attempt received.
 */
package app.host

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

private class RetryChatStream(
    private val prompts: CopyOnWriteArrayList<String>,
    private val attempts: java.util.concurrent.atomic.AtomicInteger,
) {
    // The first attempt emits partial output and then fails; later attempts succeed.
    suspend operator fun invoke(prompt: String, chunk: (String) -> Unit) {
        // Recorded before the failure check, so the failed attempt's prompt is kept too.
        prompts += prompt
        if (attempts.incrementAndGet() == 1) {
            chunk("synthetic failed partial output")
            throw IOException("synthetic provider outage")
        }
        chunk("synthetic recovered response")
    }
}
