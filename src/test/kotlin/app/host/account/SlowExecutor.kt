/*
 * Makes every streaming call fail after a short delay with a socket timeout, while the validation
 * ping always succeeds with 200.
 */
package app.host.account

import java.io.BufferedReader
import java.net.SocketTimeoutException

class SlowExecutor : EnterpriseFoundryHttpTransport {
    override val isCustomTestTransport: Boolean = true
    override fun openStreamingChatCompletion(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int
    ): BufferedReader {
        Thread.sleep(30L)
        // The message echoes timeoutMs, not the time actually waited: 5000 gives "Read timed out
        // after 5000ms".
        throw SocketTimeoutException("Read timed out after ${timeoutMs}ms")
    }

    override fun executeValidationPing(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int
    ): Pair<Int, String> {
        return 200 to """{"status":"OK"}"""
    }
}
