/*
 * Serves streaming chat completions and a validation ping, both driven by a shared mutable flag.
 * While the flag is set, streaming throws a 503 execution exception and the ping returns 503.
 * Otherwise streaming replays the fixed SSE text and the ping returns 200.
 */
package app.host.account

import java.io.BufferedReader
import java.io.StringReader
import kotlin.jvm.internal.Ref

class FakeFoundryTransport(
    private val foundryShouldFail: Ref.BooleanRef,
    private val sseFrames: String
) : EnterpriseFoundryHttpTransport {
    override val isCustomTestTransport: Boolean = true
    override fun openStreamingChatCompletion(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int
    ): BufferedReader {
        // The flag is read on every call, so a test can flip it between calls without building a
        // new transport.
        if (foundryShouldFail.element) {
            throw EnterpriseRuntimeExecutionException(
                503,
                "FOUNDRY_PROVIDER_UNAVAILABLE",
                "Simulated Foundry outage"
            )
        }
        return BufferedReader(StringReader(sseFrames))
    }

    override fun executeValidationPing(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int
    ): Pair<Int, String> {
        if (foundryShouldFail.element) return 503 to """{"error":"service_unavailable"}"""
        return 200 to """{"id":"ping-ok"}"""
    }
}
