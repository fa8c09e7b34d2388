package app.host.account

import java.io.File
import kotlinx.serialization.json.encodeToJsonElement
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * How one organisation's local Qwen runtime is launched: the llama-server [binaryPath], the GGUF
 * [modelPath] served under the alias [modelId] (revision [activeModelVersion]), and its sizing. Each
 * of the [maxConcurrentRequests] slots gets the full [contextSize] tokens; up to [maxQueueDepth]
 * further requests wait at most [queueWaitTimeoutMs] for a slot, the rest are refused at once.
 */
data class EnterpriseQwenRuntimeConfigSpec(
    val tenantId: String,
    val modelId: String = DEFAULT_MODEL_ID,
    val activeModelVersion: String = "unversioned",
    val contextSize: Int = 4096,
    val maxConcurrentRequests: Int = 1,
    val maxQueueDepth: Int = 16,
    val queueWaitTimeoutMs: Long = 60_000,
    val threads: Int? = null,
    val batchSize: Int? = null,
    val binaryPath: String = System.getenv("COLTER_QWEN_LLAMA_SERVER") ?: "llama-server",
    val modelPath: String = System.getenv("COLTER_QWEN_MODEL_PATH") ?: "",
    /** Model layers to offload to the GPU; null keeps the runtime's default. */
    val gpuLayers: Int? = null,
) {
    companion object {
        /** The model an organisation's runtime serves when nothing else is asked for. */
        const val DEFAULT_MODEL_ID = "qwen2.5-1.5b-instruct-q4_k_m"
    }
}

/** One chat message as the OpenAI-style chat API takes it. */
@kotlinx.serialization.Serializable
data class EnterpriseQwenChatMessage(val role: String, val content: String)

/** A refusal or failure of the enterprise runtime, answered with HTTP [status] and [code]. */
class EnterpriseRuntimeExecutionException(val status: Int, val code: String, message: String) : RuntimeException(message)

/** What one streamed completion produced and how long it took, measured as it was read. */
data class EnterpriseStreamingInferenceResult(
    val tenantId: String,
    val tenancyMode: String = "QWEN_DEDICATED",
    val modelAlias: String,
    val modelVersion: String,
    val generatedText: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
    val cachedTokens: Int = 0,
    val ttftMs: Long,
    val totalLatencyMs: Long,
    val bertScoreLatencyMs: Long = 0,
    val throughputTokensPerSecond: Double,
    val servingPid: Long?,
    val rssMemoryMb: Double,
    val sourceBackend: String,
    /** How long the request waited for a free slot of its runtime. */
    val queueWaitMs: Long = 0,
    // --- cold boot ---
    /** Where the model ran, as a provider type: ON_DEVICE (a process of this host) or OPENAI_COMPATIBLE (a remote endpoint). */
    val executionLocation: String = "ON_DEVICE",
    /** Tokens the runtime reported as failed, when it reports them. */
    val erroredTokensCount: Int = 0,
    /** Stream chunks the reply arrived in, when the backend counts them. */
    val numberOfChunks: Long = 0,
) {
    /** The model that answered, as its server names it. */
    val modelId: String get() = modelAlias
}

/** Text and usage of one OpenAI-style SSE stream, with the time to its first token and its end. */
data class ParsedSseChatCompletion(
    val generatedText: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
    val cachedTokens: Int = 0,
    val ttftMs: Long,
    val totalLatencyMs: Long,
    val tokensPerSecond: Double,
)

/**
 * Reads an OpenAI-style chat completion stream (`data: {...}` lines up to `data: [DONE]`). The
 * clock is read once when the first non-empty delta arrives (time to first token, from
 * [enterpriseRequestStartedAtNanos]) and once at the end of the stream, so the figures are
 * measured, never estimated.
 */
fun parseSseChatCompletionStream(
    reader: java.io.BufferedReader,
    enterpriseRequestStartedAtNanos: Long,
    nowNanos: () -> Long,
): ParsedSseChatCompletion {
    val text = StringBuilder()
    var firstTokenNanos: Long? = null
    var usage: kotlinx.serialization.json.JsonObject? = null
    for (line in reader.lineSequence()) {
        if (!line.startsWith("data:")) continue
        val data = line.removePrefix("data:").trim()
        if (data == "[DONE]") break
        // Chunks that are not JSON objects are skipped rather than failing the stream.
        val chunk = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(data) as kotlinx.serialization.json.JsonObject }.getOrNull() ?: continue
        val choice = (chunk["choices"] as? kotlinx.serialization.json.JsonArray)?.firstOrNull() as? kotlinx.serialization.json.JsonObject
        // "message" is accepted as well as "delta", so a single non-streamed answer wrapped as one
        // event is also read.
        val delta = (choice?.get("delta") ?: choice?.get("message")) as? kotlinx.serialization.json.JsonObject
        val content = (delta?.get("content") as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content
        if (!content.isNullOrEmpty()) {
            if (firstTokenNanos == null) firstTokenNanos = nowNanos()
            text.append(content)
        }
        (chunk["usage"] as? kotlinx.serialization.json.JsonObject)?.let { usage = it }
    }
    val endNanos = nowNanos()
    fun count(obj: kotlinx.serialization.json.JsonObject?, name: String) =
        (obj?.get(name) as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull() ?: 0
    val completion = count(usage, "completion_tokens")
    /**
     * Integer division truncates to whole milliseconds.
     */
    val totalMs = (endNanos - enterpriseRequestStartedAtNanos) / 1_000_000
    return ParsedSseChatCompletion(
        generatedText = text.toString(),
        promptTokens = count(usage, "prompt_tokens"),
        completionTokens = completion,
        totalTokens = count(usage, "total_tokens"),
        cachedTokens = count(usage?.get("prompt_tokens_details") as? kotlinx.serialization.json.JsonObject, "cached_tokens"),
        ttftMs = ((firstTokenNanos ?: endNanos) - enterpriseRequestStartedAtNanos) / 1_000_000,
        totalLatencyMs = totalMs,
        tokensPerSecond = if (totalMs > 0) completion * 1000.0 / totalMs else 0.0,
    )
}

/**
 * The llama-server command for [config]: bound to loopback, guarded by [bearerKey], its slot
 * (KV cache) saves kept in the organisation's own [cacheDir].
 */
fun llamaServerCommand(config: EnterpriseQwenRuntimeConfigSpec, listenPort: Int, bearerKey: String, cacheDir: Path): List<String> {
    // A zero or negative maxConcurrentRequests would launch with no slots and a zero context, so
    // at least one slot is used.
    val slots = config.maxConcurrentRequests.coerceAtLeast(1)
    return buildList {
        addAll(listOf(config.binaryPath, "--model", config.modelPath, "--alias", config.modelId))
        addAll(listOf("--host", "127.0.0.1", "--port", listenPort.toString(), "--api-key", bearerKey))
        // llama-server splits --ctx-size evenly across its --parallel slots, so the total is
        // multiplied to give each slot the full contextSize; for example, 4096 with 2 slots
        // launches with 8192.
        addAll(listOf("--ctx-size", (config.contextSize * slots).toString(), "--parallel", slots.toString()))
        addAll(listOf("--slot-save-path", cacheDir.toString()))
        config.threads?.let { addAll(listOf("--threads", it.toString())) }
        config.batchSize?.let { addAll(listOf("--batch-size", it.toString())) }
        config.gpuLayers?.let { addAll(listOf("--n-gpu-layers", it.toString())) }
    }
}

/** [command] as it may be logged or shown: the key replaced by a marker. */
fun redactLaunchCommand(command: List<String>, bearerKey: String): List<String> =
    command.map { if (it == bearerKey) "***REDACTED***" else it }

/** Launches local model processes; the supervisor decides when. */
interface EnterpriseQwenRuntimeBackend {
    /** True for a backend that serves without launching a real program (no binary or model file needed). */
    val isCustomTestBackend: Boolean get() = false

    fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean

    fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec,
        listenPort: Int,
        bearerKey: String,
        workingDir: Path,
        isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess
}

/** One launched runtime process listening on loopback [listenPort]. */
interface EnterpriseQwenSpawnedProcess {
    val pid: Long
    val isAlive: Boolean
    val listenPort: Int
    /** The launch command with the key redacted. */
    val launchCommand: List<String>

    fun checkHttpHealth(bearerKey: String, timeoutMs: Int): Boolean

    /** Resident memory of the process in MB (0 once it is gone). */
    fun measureRssMemoryMb(): Double

    /** Streams one chat completion from the process, timed with [monotonicNanos]. */
    fun streamChatCompletion(
        bearerKey: String,
        modelAlias: String,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double,
        timeoutMs: Int,
        monotonicNanos: () -> Long,
    ): EnterpriseStreamingInferenceResult

    fun terminateForcibly()
}

/**
 * Runs a real `llama-server` bound to 127.0.0.1 only, guarded by a per-process API key. Stopping
 * asks the process to exit and kills it after [stopTimeoutMs].
 */
class RealLlamaServerQwenRuntimeBackend(private val stopTimeoutMs: Long = 10_000) : EnterpriseQwenRuntimeBackend {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()

    override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean =
        binaryExecutable(binaryPath) && File(modelPath).isFile

    /** A bare program name is looked up on PATH, as the launcher does; any other path is checked as given. */
    private fun binaryExecutable(binaryPath: String): Boolean =
        if (binaryPath.contains('/') || binaryPath.contains(File.separatorChar)) File(binaryPath).canExecute()
        else System.getenv("PATH").orEmpty().split(File.pathSeparator).any { it.isNotEmpty() && File(it, binaryPath).canExecute() }

    override fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec,
        listenPort: Int,
        bearerKey: String,
        workingDir: Path,
        isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess {
        Files.createDirectories(workingDir)
        Files.createDirectories(isolatedCacheDir)
        val command = llamaServerCommand(config, listenPort, bearerKey, isolatedCacheDir)
        // stderr is merged into a log file in the working folder rather than a pipe that nobody
        // reads.
        val builder = ProcessBuilder(command).directory(workingDir.toFile())
            .redirectErrorStream(true).redirectOutput(workingDir.resolve("llama-server.log").toFile())
        // LLAMA_CACHE points the runtime's own cache at the organisation's folder as well.
        builder.environment()["LLAMA_CACHE"] = isolatedCacheDir.toString()
        val process = builder.start()
        val shown = redactLaunchCommand(command, bearerKey)
        return object : EnterpriseQwenSpawnedProcess {
            override val pid = process.pid()
            override val isAlive get() = process.isAlive
            override val listenPort = listenPort
            override val launchCommand = shown

            // A dead process is reported unhealthy without a request. Any error or timeout counts
            // as unhealthy.
            override fun checkHttpHealth(bearerKey: String, timeoutMs: Int): Boolean = process.isAlive && runCatching {
                val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$listenPort/health"))
                    .timeout(Duration.ofMillis(timeoutMs.toLong())).header("Authorization", "Bearer $bearerKey").GET().build()
                http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200
            }.getOrDefault(false)

            // /proc exists only on Linux; elsewhere the read fails and 0.0 is returned. For
            // example, "VmRSS:   524288 kB" gives 512.0.
            override fun measureRssMemoryMb(): Double = if (!process.isAlive) 0.0 else runCatching {
                // Linux: VmRSS of the process in kB.
                File("/proc/${process.pid()}/status").readLines().first { it.startsWith("VmRSS:") }
                    .filter(Char::isDigit).toDouble() / 1024.0
            }.getOrDefault(0.0)

            override fun streamChatCompletion(
                bearerKey: String,
                modelAlias: String,
                messages: List<EnterpriseQwenChatMessage>,
                maxTokens: Int,
                temperature: Double,
                timeoutMs: Int,
                monotonicNanos: () -> Long,
            ): EnterpriseStreamingInferenceResult {
                val body = kotlinx.serialization.json.buildJsonObject {
                    put("model", kotlinx.serialization.json.JsonPrimitive(modelAlias))
                    put("stream", kotlinx.serialization.json.JsonPrimitive(true))
                    put("max_tokens", kotlinx.serialization.json.JsonPrimitive(maxTokens))
                    put("temperature", kotlinx.serialization.json.JsonPrimitive(temperature))
                    put("stream_options", kotlinx.serialization.json.buildJsonObject { put("include_usage", kotlinx.serialization.json.JsonPrimitive(true)) })
                    put("messages", kotlinx.serialization.json.Json.encodeToJsonElement(messages))
                }
                val start = monotonicNanos()
                val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$listenPort/v1/chat/completions"))
                    .timeout(Duration.ofMillis(timeoutMs.toLong())).header("Authorization", "Bearer $bearerKey")
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()
                val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
                if (response.statusCode() != 200) {
                    // The body is closed so the connection is released before throwing.
                    response.body().close()
                    throw EnterpriseRuntimeExecutionException(502, "QWEN_PROCESS_HTTP_${response.statusCode()}", "The local model runtime answered ${response.statusCode()}")
                }
                val parsed = response.body().bufferedReader().use { parseSseChatCompletionStream(it, start, monotonicNanos) }
                return EnterpriseStreamingInferenceResult(
                    tenantId = config.tenantId, tenancyMode = "QWEN_DEDICATED", modelAlias = modelAlias,
                    modelVersion = config.activeModelVersion, generatedText = parsed.generatedText,
                    promptTokens = parsed.promptTokens, completionTokens = parsed.completionTokens, totalTokens = parsed.totalTokens,
                    cachedTokens = parsed.cachedTokens, ttftMs = parsed.ttftMs, totalLatencyMs = parsed.totalLatencyMs,
                    throughputTokensPerSecond = parsed.tokensPerSecond, servingPid = pid, rssMemoryMb = measureRssMemoryMb(),
                    sourceBackend = "LIVE_QWEN_SSE_RUNTIME",
                )
            }

            override fun terminateForcibly() {
                process.destroy()
                // The process is asked to exit first and is killed only after stopTimeoutMs, with
                // at most 5 s more to wait.
                if (!process.waitFor(stopTimeoutMs, TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
            }
        }
    }
}

/** What a comparison of two organisations' runtimes found. */
data class EnterpriseIsolationEvidence(val processIsolated: Boolean, val credentialIsolated: Boolean, val cacheIsolated: Boolean)

/** The state of an organisation's runtime as the supervisor sees it. */
data class EnterpriseQwenProcessTelemetry(
    val orgId: String,
    val liveHealthStatus: String,
    val servingPid: Long?,
    val listenPort: Int?,
    val detail: String? = null,
    /** The launch command, key redacted. */
    val launchCommandFlags: List<String> = emptyList(),
    /** Which KV-cache folder the process uses; each start after a crash gets a fresh one. */
    val cacheGeneration: Long = 0,
    val activeRequests: Int = 0,
    val queuedRequests: Int = 0,
    val lastRecoveryDurationMs: Long? = null,
)

/**
 * Keeps one local model process per organisation, each in its own folder under [runtimeDir] with
 * its own loopback port, API key and KV cache. Requests of an organisation share its process, at
 * most `maxConcurrentRequests` at a time with a bounded queue behind them. With [enableWatchdog] a
 * dead process is noticed within seconds and, with [autoRestart], started again unless the host
 * is shutting down ([isShutdownRequested]); a request that finds its process dead starts it again
 * itself. [gpuProfileProvider] gives the model layers to offload to the GPU. [nowNanos] is the
 * clock every measured duration is read from. An OpenAI-compatible endpoint
 * ([hostedRemoteBaseUrlProvider], with its key and model) serves where no local process can run,
 * or always unless [hostedLocalPreferred]; with [autoStartRuntime] off a configured endpoint serves
 * rather than a process started for the request. On a desktop with [allowDesktopOllamaFallback], a
 * local Ollama server ([desktopOllamaBaseUrlProvider], its OpenAI-compatible `/v1` API) serves
 * when no local process runs or can be started: the model is the one the server lists.
 */
class EnterpriseQwenProcessSupervisor(
    private val backend: EnterpriseQwenRuntimeBackend = RealLlamaServerQwenRuntimeBackend(),
    private val runtimeDir: Path,
    private val autoRestart: Boolean = true,
    private val gpuProfileProvider: () -> Int? = { null },
    private val isShutdownRequested: () -> Boolean = { false },
    enableWatchdog: Boolean = true,
    private val startupTimeoutMs: Long = 120_000,
    private val nowNanos: () -> Long = System::nanoTime,
    private val hostedRemoteBaseUrlProvider: () -> String? = { null },
    private val hostedRemoteApiKeyProvider: () -> String? = { null },
    private val hostedRemoteModelProvider: () -> String? = { null },
    private val hostedLocalPreferred: () -> Boolean = { true },
    private val autoStartRuntime: Boolean = true,
    private val desktopOllamaBaseUrlProvider: () -> String? = { null },
    private val allowDesktopOllamaFallback: Boolean = false,
    // --- cold boot ---
    /** Where the default runtime spec reads its settings (`COLTER_QWEN_LLAMA_SERVER`, `COLTER_QWEN_MODEL_PATH`). */
    private val environmentLookup: (String) -> String? = System::getenv,
    /** Stops every runtime when the JVM exits. */
    registerShutdownHook: Boolean = false,
) : AutoCloseable {
    init {
        // The hook calls close, which stops every runtime when the JVM exits.
        if (registerShutdownHook) Runtime.getRuntime().addShutdownHook(Thread(::close))
    }

    /** The spec a request starts its organisation's runtime with when it names none. */
    private fun defaultSpec(tenantId: String) = EnterpriseQwenRuntimeConfigSpec(
        tenantId = tenantId,
        binaryPath = environmentLookup("COLTER_QWEN_LLAMA_SERVER") ?: "llama-server",
        modelPath = environmentLookup("COLTER_QWEN_MODEL_PATH") ?: "",
    )

    /** Whether an OpenAI-compatible remote inference endpoint is configured. */
    val remoteInferenceConfigured: Boolean get() = hostedRemoteBaseUrlProvider()?.isNotBlank() == true

    /** Where and how to reach a running runtime: the OpenAI-style API at [baseUrl]. */
    data class Connection(val baseUrl: String, val bearerKey: String, val modelAlias: String)

    private class Managed(
        val spec: EnterpriseQwenRuntimeConfigSpec,
        val process: EnterpriseQwenSpawnedProcess,
        val bearerKey: String,
        val cacheDir: Path,
        val generation: Long,
        val slots: java.util.concurrent.Semaphore,
    ) {
        val queued = java.util.concurrent.atomic.AtomicInteger()
        @Volatile var crashed = false
        @Volatile var lastRecoveryMs: Long? = null
    }

    private val processes = ConcurrentHashMap<String, Managed>()
    private val remoteHttp = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    private val generations = ConcurrentHashMap<String, Long>()
    // The watchdog runs 5 s after each pass ends. It uses a daemon thread, so it never keeps the
    // JVM alive.
    private val watchdog: ScheduledExecutorService? = if (!enableWatchdog) null else
        Executors.newSingleThreadScheduledExecutor { Thread(it, "qwen-watchdog").apply { isDaemon = true } }.also {
            it.scheduleWithFixedDelay(::restartDead, 5, 5, TimeUnit.SECONDS)
        }

    /** Starts the runtime of [orgId] for [requestedSpec], or keeps the healthy one already serving that spec. */
    @Synchronized
    fun ensureEnterpriseProcess(orgId: String, requestedSpec: EnterpriseQwenRuntimeConfigSpec): EnterpriseQwenProcessTelemetry {
        // A healthy process is kept only for an identical spec. A different spec or a failed
        // health check removes the process and kills it before a new one is launched.
        processes[orgId]?.let { current ->
            if (current.spec == requestedSpec && current.process.checkHttpHealth(current.bearerKey, HEALTH_TIMEOUT_MS)) return telemetry(orgId, current, "HEALTHY")
            processes.remove(orgId)
            current.process.terminateForcibly()
        }
        // Any previous process has already been stopped here, so a shutdown leaves the
        // organisation with none.
        if (isShutdownRequested()) return EnterpriseQwenProcessTelemetry(orgId, "SHUTTING_DOWN", null, null)
        if (!backend.binaryAndModelAvailable(requestedSpec.binaryPath, requestedSpec.modelPath)) {
            return EnterpriseQwenProcessTelemetry(orgId, "RUNTIME_MISSING", null, null, "llama-server binary or model file is missing")
        }
        // 24 random bytes are written as 48 lowercase hex characters, and each start draws a new
        // key.
        val bearerKey = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val folder = runtimeDir.resolve(sanitizeTenantSegment(orgId))
        // merge yields 1 on an organisation's first start and one more on each later start, and
        // the counter is never reset. Every start therefore gets a KV-cache folder no earlier
        // process used. The `!!` cannot fail because merge with a non-null value returns non-null.
        val generation = generations.merge(orgId, 1L, Long::plus)!!
        val cacheDir = folder.resolve("kv-cache-gen-$generation")
        Files.createDirectories(cacheDir)
        // The GPU layer count goes only into the spec that is launched. Managed keeps
        // requestedSpec, so the equality check against the caller's spec still matches on the next
        // call.
        val spec = gpuProfileProvider()?.let { requestedSpec.copy(gpuLayers = it) } ?: requestedSpec
        val process = backend.spawnEnterpriseProcess(spec, freeLoopbackPort(), bearerKey, folder, cacheDir)
        // The semaphore is fair, so waiting requests get freed slots in arrival order. Its size
        // uses the same at-least-one rule as the launch command.
        val managed = Managed(requestedSpec, process, bearerKey, cacheDir, generation,
            java.util.concurrent.Semaphore(requestedSpec.maxConcurrentRequests.coerceAtLeast(1), true))
        // Startup polls every 250 ms against the wall clock until startupTimeoutMs. It stops early
        // when the process exits.
        val deadline = System.currentTimeMillis() + startupTimeoutMs
        while (process.isAlive && System.currentTimeMillis() < deadline) {
            if (process.checkHttpHealth(bearerKey, HEALTH_TIMEOUT_MS)) {
                // The process is registered only once it answers healthy. A process that timed out
                // or exited is killed and never put in the map, and its telemetry still carries
                // its pid and port.
                processes[orgId] = managed
                return telemetry(orgId, managed, "HEALTHY")
            }
            Thread.sleep(250)
        }
        val status = if (process.isAlive) "STARTUP_TIMEOUT" else "EXITED"
        process.terminateForcibly()
        return telemetry(orgId, managed, status)
    }

    /** How to reach the healthy runtime of [orgId]; null when none runs. */
    fun connection(orgId: String): Connection? = processes[orgId]?.takeIf { it.process.isAlive }?.let {
        // Callers address the model by the alias the process was launched with.
        Connection("http://127.0.0.1:${it.process.listenPort}/v1", it.bearerKey, it.spec.modelId)
    }

    /** The runtime of [tenantId] as it stands now. */
    fun telemetrySnapshot(tenantId: String): EnterpriseQwenProcessTelemetry {
        val managed = processes[tenantId] ?: return EnterpriseQwenProcessTelemetry(tenantId, "NOT_STARTED", null, null)
        val status = when {
            // A live process reads as HEALTHY here without an HTTP check.
            managed.process.isAlive -> "HEALTHY"
            managed.crashed -> "CRASHED_PENDING_RECOVERY"
            else -> "EXITED"
        }
        return telemetry(tenantId, managed, status)
    }

    /** True when [candidateKey] is the key of [tenantId]'s own running process. */
    fun verifyBearerCredential(tenantId: String, candidateKey: String): Boolean {
        val key = processes[tenantId]?.bearerKey ?: return false
        // MessageDigest.isEqual does not stop at the first differing byte.
        return java.security.MessageDigest.isEqual(key.toByteArray(), candidateKey.toByteArray())
    }

    /** The API key of [tenantId]'s process, for checks that must see the unredacted value. */
    fun inspectBearerKeyForTest(tenantId: String): String? = processes[tenantId]?.bearerKey

    /** The KV-cache folder of [tenantId]'s current process. */
    fun inspectIsolatedCacheDirForTest(tenantId: String): Path? = processes[tenantId]?.cacheDir

    /** Whether the processes of [tenantA] and [tenantB] share nothing: process and port, key, KV-cache folder. */
    fun isolationEvidence(tenantA: String, tenantB: String): EnterpriseIsolationEvidence {
        val a = processes[tenantA]
        val b = processes[tenantB]
        // When either organisation has no entry, nothing is claimed isolated.
        if (a == null || b == null) return EnterpriseIsolationEvidence(false, false, false)
        val dirA = a.cacheDir.toAbsolutePath().normalize()
        val dirB = b.cacheDir.toAbsolutePath().normalize()
        return EnterpriseIsolationEvidence(
            processIsolated = a.process.pid != b.process.pid && a.process.listenPort != b.process.listenPort,
            credentialIsolated = !verifyBearerCredential(tenantA, b.bearerKey) && !verifyBearerCredential(tenantB, a.bearerKey),
            cacheIsolated = !dirA.startsWith(dirB) && !dirB.startsWith(dirA),
        )
    }

    /** Kills [tenantId]'s process as a crash would; the next request starts it again. */
    fun forceKillTenantProcess(tenantId: String): Boolean {
        val managed = processes[tenantId] ?: return false
        // The crashed flag is set before the kill, so the watchdog, which skips crashed entries,
        // leaves this one alone. telemetrySnapshot reports it as CRASHED_PENDING_RECOVERY until
        // the next request starts the process again.
        managed.crashed = true
        managed.process.terminateForcibly()
        return true
    }

    /** Stops [tenantId]'s process for good (until it is started again). */
    @Synchronized
    fun stopTenantProcess(tenantId: String) {
        processes.remove(tenantId)?.process?.terminateForcibly()
    }

    /**
     * Runs one chat completion on [tenantId]'s process, starting it ([startSpec], else the default
     * spec) when none runs, and again after a crash. A caller presenting [activeRuntimeBearerKey] must present
     * this tenant's key: another tenant's key is refused with 403. A request waits for a free slot
     * behind at most `maxQueueDepth` others; beyond that it is refused with 429.
     */
    suspend fun executeStreamingInference(
        tenantId: String,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double = 0.2,
        activeRuntimeBearerKey: String? = null,
        timeoutMs: Int = 120_000,
        startSpec: EnterpriseQwenRuntimeConfigSpec? = null,
    ): EnterpriseStreamingInferenceResult {
        val remote = hostedRemoteBaseUrlProvider()?.takeIf { it.isNotBlank() }
        // The remote endpoint serves only requests that present no runtime key. It serves when
        // local is not preferred, or when no local process runs or can be started. A request with
        // a key always goes to its own local process.
        if (remote != null && activeRuntimeBearerKey == null && !(hostedLocalPreferred() && localUsable(tenantId, startSpec))) {
            val model = hostedRemoteModelProvider() ?: startSpec?.modelId ?: EnterpriseQwenRuntimeConfigSpec.DEFAULT_MODEL_ID
            return remoteInference(tenantId, remote, model, hostedRemoteApiKeyProvider(), messages, maxTokens, temperature, timeoutMs,
                startSpec?.activeModelVersion ?: "remote", "QWEN_REMOTE", "REMOTE_OPENAI_COMPATIBLE")
        }
        val ollama = desktopOllamaBaseUrlProvider()?.takeIf { allowDesktopOllamaFallback && it.isNotBlank() }
        // Ollama serves only when this organisation has no live process and lacks the binary or
        // model file to start one.
        if (ollama != null && activeRuntimeBearerKey == null && !localStartable(tenantId, startSpec)) {
            val model = desktopOllamaModel(ollama, timeoutMs)
            return remoteInference(tenantId, ollama, model, null, messages, maxTokens, temperature, timeoutMs, "ollama", "DESKTOP_OLLAMA", "DESKTOP_OLLAMA")
        }
        // A dead or absent process is started, or started again, under the supervisor lock.
        val managed = processes[tenantId]?.takeIf { it.process.isAlive } ?: runningProcess(tenantId, startSpec)
        // The key is checked only after the process is found or started. Each start draws a new
        // key, so a key held from before a restart is refused here with 401.
        if (activeRuntimeBearerKey != null && !verifyBearerCredential(tenantId, activeRuntimeBearerKey)) {
            // A key that belongs to another organisation's live entry is reported as 403. Any
            // other unknown key is reported as 401.
            if (processes.keys.any { it != tenantId && verifyBearerCredential(it, activeRuntimeBearerKey) }) {
                throw EnterpriseRuntimeExecutionException(403, "CROSS_TENANT_RUNTIME_CREDENTIAL_REJECTED", "The runtime credential belongs to another tenant")
            }
            throw EnterpriseRuntimeExecutionException(401, "RUNTIME_CREDENTIAL_REJECTED", "The runtime credential is not valid")
        }
        // The clock starts before the first slot attempt, so queueWaitMs is close to 0 when a slot
        // is free at once.
        val queuedAt = nowNanos()
        if (!managed.slots.tryAcquire()) {
            // A request joins the waiting count first and backs out if that makes the count exceed
            // maxQueueDepth. With the default 16, a 17th waiter is refused with 429. A request
            // that got a slot at once never counts as queued.
            if (managed.queued.incrementAndGet() > managed.spec.maxQueueDepth) {
                managed.queued.decrementAndGet()
                throw EnterpriseRuntimeExecutionException(429, "QUEUE_CAPACITY_EXCEEDED", "The runtime of $tenantId is at capacity")
            }
            val acquired = try {
                // runInterruptible lets cancelling the coroutine interrupt the blocking wait.
                kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
                    managed.slots.tryAcquire(managed.spec.queueWaitTimeoutMs, TimeUnit.MILLISECONDS)
                }
            } finally {
                // The waiting count drops whether the wait got a slot, timed out, or was
                // cancelled.
                managed.queued.decrementAndGet()
            }
            if (!acquired) throw EnterpriseRuntimeExecutionException(429, "QUEUE_WAIT_TIMEOUT", "No runtime slot of $tenantId became free in time")
        }
        // A slot is held from here on and is released only in the finally block below, including
        // when the completion fails.
        try {
            val queueWaitMs = (nowNanos() - queuedAt) / 1_000_000
            val result = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
                managed.process.streamChatCompletion(managed.bearerKey, managed.spec.modelId, messages, maxTokens, temperature, timeoutMs, nowNanos)
            }
            // The pid and queue wait are filled in here because the process call does not know the
            // queue wait.
            return result.copy(servingPid = managed.process.pid, queueWaitMs = queueWaitMs)
        } finally {
            managed.slots.release()
        }
    }

    // With autoStartRuntime off, only an already live process counts as usable.
    private fun localUsable(tenantId: String, startSpec: EnterpriseQwenRuntimeConfigSpec?): Boolean =
        processes[tenantId]?.process?.isAlive == true || autoStartRuntime && localStartable(tenantId, startSpec)

    /** Whether [tenantId]'s own process runs, or its binary and model are there to start it. */
    private fun localStartable(tenantId: String, startSpec: EnterpriseQwenRuntimeConfigSpec?): Boolean {
        val current = processes[tenantId]
        if (current?.process?.isAlive == true) return true
        // The spec of a dead entry is preferred over startSpec and the default spec.
        val spec = current?.spec ?: startSpec ?: defaultSpec(tenantId)
        return backend.binaryAndModelAvailable(spec.binaryPath, spec.modelPath)
    }

    /** The model the Ollama server at [baseUrl] lists (`GET /models`), a Qwen one where there is one. */
    private suspend fun desktopOllamaModel(baseUrl: String, timeoutMs: Int): String = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + "/models")).timeout(Duration.ofMillis(timeoutMs.toLong())).GET().build()
        val response = try {
            remoteHttp.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: java.io.IOException) {
            throw EnterpriseRuntimeExecutionException(503, "MODEL_PROVIDER_UNAVAILABLE", "The local Ollama server cannot be reached")
        }
        val ids = runCatching {
            val data = kotlinx.serialization.json.Json.parseToJsonElement(response.body()) as kotlinx.serialization.json.JsonObject
            (data["data"] as kotlinx.serialization.json.JsonArray).mapNotNull {
                ((it as? kotlinx.serialization.json.JsonObject)?.get("id") as? kotlinx.serialization.json.JsonPrimitive)?.content
            }
        }.getOrDefault(emptyList()).takeIf { response.statusCode() == 200 }.orEmpty()
        // A model id containing "qwen" is preferred; otherwise the first listed model is used.
        ids.firstOrNull { it.contains("qwen", ignoreCase = true) } ?: ids.firstOrNull()
            ?: throw EnterpriseRuntimeExecutionException(503, "MODEL_PROVIDER_UNAVAILABLE", "The local Ollama server lists no model")
    }

    /** One completion of [model] from the OpenAI-compatible endpoint at [baseUrl] (streamed, or one JSON answer). */
    private suspend fun remoteInference(
        tenantId: String,
        baseUrl: String,
        model: String,
        apiKey: String?,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double,
        timeoutMs: Int,
        modelVersion: String,
        tenancyMode: String,
        sourceBackend: String,
    ): EnterpriseStreamingInferenceResult = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
        val body = kotlinx.serialization.json.buildJsonObject {
            put("model", kotlinx.serialization.json.JsonPrimitive(model))
            put("stream", kotlinx.serialization.json.JsonPrimitive(true))
            put("max_tokens", kotlinx.serialization.json.JsonPrimitive(maxTokens))
            put("temperature", kotlinx.serialization.json.JsonPrimitive(temperature))
            put("stream_options", kotlinx.serialization.json.buildJsonObject { put("include_usage", kotlinx.serialization.json.JsonPrimitive(true)) })
            put("messages", kotlinx.serialization.json.Json.encodeToJsonElement(messages))
        }
        // Only the path is appended, so baseUrl must already include the API prefix, such as
        // `/v1`.
        val builder = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + "/chat/completions")).timeout(Duration.ofMillis(timeoutMs.toLong()))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        // No Authorization header is sent without a key, as for Ollama.
        apiKey?.let { builder.header("Authorization", "Bearer $it") }
        val start = nowNanos()
        val response = try {
            remoteHttp.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: java.io.IOException) {
            throw EnterpriseRuntimeExecutionException(503, "MODEL_PROVIDER_UNAVAILABLE", "The model endpoint cannot be reached")
        }
        // Any non-200 answer from a remote endpoint becomes 503, whereas the local runtime's
        // errors become 502. The body is closed to free the connection.
        if (response.statusCode() != 200) {
            response.body().close()
            throw EnterpriseRuntimeExecutionException(503, "MODEL_PROVIDER_UNAVAILABLE", "The model endpoint answered ${response.statusCode()}")
        }
        // A server that ignores `stream` answers one JSON object (perhaps over several lines): read
        // it as a one-event stream.
        val parsed = try {
            response.body().bufferedReader().use { reader ->
                var first: Int
                // Leading whitespace is skipped one character at a time. mark(1) and reset put the
                // first other character back, so the parser still sees it. An empty body goes to
                // the stream parser and gives empty text.
                do { reader.mark(1); first = reader.read() } while (first != -1 && first.toChar().isWhitespace())
                if (first != -1) reader.reset()
                if (first != '{'.code) parseSseChatCompletionStream(reader, start, nowNanos)
                else {
                    val body = reader.readText().trim()
                    // The JSON is written back on one line because the stream parser reads line by
                    // line and would drop the continuation lines of a multi-line object. A body
                    // that is not JSON is passed through unchanged.
                    val text = "data: ${runCatching { kotlinx.serialization.json.Json.parseToJsonElement(body).toString() }.getOrDefault(body)}\n\ndata: [DONE]"
                    parseSseChatCompletionStream(text.reader().buffered(), start, nowNanos)
                }
            }
        } catch (e: java.io.IOException) {
            throw EnterpriseRuntimeExecutionException(503, "MODEL_PROVIDER_UNAVAILABLE", "The model endpoint cannot be reached")
        }
        EnterpriseStreamingInferenceResult(
            tenantId = tenantId, tenancyMode = tenancyMode, modelAlias = model, modelVersion = modelVersion,
            generatedText = parsed.generatedText, promptTokens = parsed.promptTokens, completionTokens = parsed.completionTokens,
            totalTokens = parsed.totalTokens, cachedTokens = parsed.cachedTokens, ttftMs = parsed.ttftMs, totalLatencyMs = parsed.totalLatencyMs,
            throughputTokensPerSecond = parsed.tokensPerSecond, servingPid = null, rssMemoryMb = 0.0, sourceBackend = sourceBackend,
            executionLocation = "OPENAI_COMPATIBLE",
        )
    }

    /** The live process of [tenantId]: started with the default spec, or again after a crash (timed). */
    @Synchronized
    private fun runningProcess(tenantId: String, startSpec: EnterpriseQwenRuntimeConfigSpec?): Managed {
        // The check is repeated under the lock, so concurrent requests finding the process dead
        // start it only once.
        processes[tenantId]?.takeIf { it.process.isAlive }?.let { return it }
        val previous = processes[tenantId]
        val started = nowNanos()
        // After a crash the previous spec is reused; otherwise startSpec is used, else the default
        // spec.
        val snapshot = ensureEnterpriseProcess(tenantId, previous?.spec ?: startSpec ?: defaultSpec(tenantId))
        val managed = processes[tenantId]?.takeIf { snapshot.liveHealthStatus == "HEALTHY" }
            ?: throw EnterpriseRuntimeExecutionException(503, "MODEL_PROVIDER_UNAVAILABLE", "The model runtime of $tenantId is not available (${snapshot.liveHealthStatus})")
        // A recovery time is recorded only when an earlier entry existed, so a first start leaves
        // it null.
        if (previous != null) managed.lastRecoveryMs = (nowNanos() - started) / 1_000_000
        return managed
    }

    /** Stops every runtime; the supervisor starts nothing afterwards from its watchdog. */
    @Synchronized
    override fun close() {
        // The watchdog is stopped first so it cannot restart a process while the others are being
        // stopped.
        watchdog?.shutdownNow()
        processes.values.forEach { it.process.terminateForcibly() }
        processes.clear()
    }

    @Synchronized
    private fun restartDead() {
        // Dead entries are removed before a restart is tried. A failed restart is swallowed by
        // runCatching and retried on a later tick only if it got registered; without autoRestart
        // the entry is just dropped.
        processes.entries.filter { !it.value.process.isAlive && !it.value.crashed }.forEach { (orgId, managed) ->
            processes.remove(orgId)
            if (autoRestart && !isShutdownRequested()) runCatching { ensureEnterpriseProcess(orgId, managed.spec) }
        }
    }

    private fun telemetry(orgId: String, managed: Managed, status: String) = EnterpriseQwenProcessTelemetry(
        orgId, status, managed.process.pid, managed.process.listenPort,
        launchCommandFlags = managed.process.launchCommand,
        cacheGeneration = managed.generation,
        activeRequests = managed.spec.maxConcurrentRequests.coerceAtLeast(1) - managed.slots.availablePermits(),
        queuedRequests = managed.queued.get(),
        lastRecoveryDurationMs = managed.lastRecoveryMs,
    )

    private fun freeLoopbackPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    companion object {
        private const val HEALTH_TIMEOUT_MS = 2_000

        /**
         * A tenant id as one folder name: letters, digits, `.`, `-` kept, every other character
         * escaped (`_` too), so two ids never share a folder; `.`, `..` and empty ids are refused.
         */
        fun sanitizeTenantSegment(tenantId: String): String {
            // These ids would resolve to the runtime folder itself or its parent.
            require(tenantId.isNotEmpty() && tenantId != "." && tenantId != "..") { "Not a tenant id: '$tenantId'" }
            // Only ASCII letters and digits, `-` and `.` are kept. Everything else, `_` included,
            // becomes `_` plus four hex digits, so "acme_1" becomes "acme_005f1" and cannot
            // collide with an escaped id.
            return tenantId.map { c ->
                if (c.isLetterOrDigit() && c.code < 128 || c == '-' || c == '.') c.toString() else "_%04x".format(c.code)
            }.joinToString("")
        }
    }
}
