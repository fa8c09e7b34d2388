/*
 * Simulates a spawned model-server process whose liveness is a shared AtomicBoolean and whose auth
 * is one bearer key compared by equality. Health, memory and streaming calls all check that flag,
 * and terminateForcibly clears it. Streaming records the messages on the backend, then feeds a
 * fixed SSE text through parseSseChatCompletionStream, so the result reflects that parser's real
 * output.
 */
package app.host.account

import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean

class SpawnedQwenProcess(
    private val allocatedPid: Long,
    listenPort: Int,
    launchCommand: List<String>,
    private val alive: AtomicBoolean,
    private val bearerKey: String,
    private val backend: AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend,
    private val config: EnterpriseQwenRuntimeConfigSpec
) : EnterpriseQwenSpawnedProcess {
    override val pid: Long = allocatedPid
    override val listenPort: Int = listenPort
    override val launchCommand: List<String> = launchCommand
    override val isAlive: Boolean get() = alive.get()

    /**
     * Returns true only when the process is alive and the key equals the bearer key.
     */
    override fun checkHttpHealth(candidateKey: String, timeoutMs: Int): Boolean {
        if (!alive.get()) return false
        return candidateKey == bearerKey
    }

    override fun measureRssMemoryMb(): Double {
        // Fixed 968.5 MB while alive, 0.0 once terminated.
        return if (alive.get()) 968.5 else 0.0
    }

    override fun streamChatCompletion(
        candidateKey: String,
        modelAlias: String,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double,
        timeoutMs: Int,
        monotonicNanos: () -> Long
    ): EnterpriseStreamingInferenceResult {
        // Liveness is checked before the key, so a dead process reports 503 even for a wrong key.
        if (!alive.get()) throw EnterpriseRuntimeExecutionException(503, "QWEN_PROCESS_DEAD", "Process is not alive.")
        if (candidateKey != bearerKey) throw EnterpriseRuntimeExecutionException(401, "QWEN_PROCESS_AUTH_REJECTED", "Invalid bearer key.")

        // History is recorded and the hook runs only after both checks pass, so rejected calls add
        // no entry.
        backend.capturedMessagesHistory.add(messages)
        backend.onStreamHook()

        // The start time comes from the injected clock that the parser also uses, so latency is
        // measured against one source.
        val startNanos = monotonicNanos()
        val promptText = messages.joinToString(" ") { it.content }
        // An empty list yields an empty string; backslashes are escaped before quotes so the quote
        // escapes aren't doubled, and newlines become spaces, keeping the data line valid JSON.
        val latestUserText = messages.lastOrNull()?.content.orEmpty()
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", " ")
        // The first 36 characters of all contents joined by spaces, cut before escaping, so the
        // escaped header can be longer than 36.
        val safeHeader = promptText.take(36)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", " ")

        // Canned SSE stream that echoes the prompt back through the real parser
        val sse = """
            data: {"choices":[{"index":0,"delta":{"content":"[Qwen:$modelAlias] "}}]}

            data: {"choices":[{"index":0,"delta":{"content":"Verified: $safeHeader | $latestUserText"}}]}

            data: {"choices":[],"usage":{"prompt_tokens":24,"completion_tokens":12,"total_tokens":36,"prompt_tokens_details":{"cached_tokens":8}}}

            data: [DONE]
        """.trimIndent()

        val parsed = parseSseChatCompletionStream(
            reader = StringReader(sse).readText().reader().let { BufferedReader(it) },
            enterpriseRequestStartedAtNanos = startNanos,
            nowNanos = monotonicNanos
        )
        // Text, token counts and timings come from the parser; rssMemoryMb is read after parsing
        // and is 968.5 while alive.
        return EnterpriseStreamingInferenceResult(
            tenantId = config.tenantId,
            tenancyMode = "QWEN_DEDICATED",
            modelAlias = modelAlias,
            modelVersion = config.activeModelVersion,
            generatedText = parsed.generatedText,
            promptTokens = parsed.promptTokens,
            completionTokens = parsed.completionTokens,
            totalTokens = parsed.totalTokens,
            cachedTokens = parsed.cachedTokens,
            ttftMs = parsed.ttftMs,
            totalLatencyMs = parsed.totalLatencyMs,
            bertScoreLatencyMs = 0L,
            throughputTokensPerSecond = parsed.tokensPerSecond,
            servingPid = allocatedPid,
            rssMemoryMb = measureRssMemoryMb(),
            sourceBackend = "LIVE_QWEN_SSE_RUNTIME"
        )
    }

    /**
     * Only clears the shared flag; afterward health is false, memory is 0.0 and streaming throws
     * 503.
     */
    override fun terminateForcibly() {
        alive.set(false)
    }
}
