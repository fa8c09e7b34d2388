package app.host.account

import java.io.File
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
 * [modelPath] served under the alias [modelKey] (revision [modelRef]), and its sizing. Each of the
 * [maxConcurrentRequests] slots gets the full [contextSize] tokens.
 */
data class EnterpriseQwenRuntimeConfigSpec(
    val managedLabel: String,
    val modelKey: String,
    val modelRef: String,
    val contextSize: Int = 4096,
    val maxConcurrentRequests: Int = 1,
    val threads: Int? = null,
    val batchSize: Int? = null,
    val binaryPath: String,
    val modelPath: String,
    /** Model layers to offload to the GPU; null keeps the runtime's default. */
    val gpuLayers: Int? = null,
)

/** Launches local model processes; the supervisor decides when. */
interface EnterpriseQwenRuntimeBackend {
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
    val launchCommand: List<String>

    fun checkHttpHealth(bearerKey: String, timeoutMs: Int): Boolean
    fun terminateForcibly()
}

/**
 * Runs a real `llama-server` bound to 127.0.0.1 only, guarded by a per-process API key. Stopping
 * asks the process to exit and kills it after [stopTimeoutMs].
 */
class RealLlamaServerQwenRuntimeBackend(private val stopTimeoutMs: Long = 10_000) : EnterpriseQwenRuntimeBackend {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()

    override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean =
        File(binaryPath).canExecute() && File(modelPath).isFile

    override fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec,
        listenPort: Int,
        bearerKey: String,
        workingDir: Path,
        isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess {
        Files.createDirectories(workingDir)
        Files.createDirectories(isolatedCacheDir)
        val slots = config.maxConcurrentRequests.coerceAtLeast(1)
        val command = buildList {
            addAll(listOf(config.binaryPath, "--model", config.modelPath, "--alias", config.modelKey))
            addAll(listOf("--host", "127.0.0.1", "--port", listenPort.toString(), "--api-key", bearerKey))
            addAll(listOf("--ctx-size", (config.contextSize * slots).toString(), "--parallel", slots.toString()))
            config.threads?.let { addAll(listOf("--threads", it.toString())) }
            config.batchSize?.let { addAll(listOf("--batch-size", it.toString())) }
            config.gpuLayers?.let { addAll(listOf("--n-gpu-layers", it.toString())) }
        }
        val builder = ProcessBuilder(command).directory(workingDir.toFile())
            .redirectErrorStream(true).redirectOutput(workingDir.resolve("llama-server.log").toFile())
        builder.environment()["LLAMA_CACHE"] = isolatedCacheDir.toString()
        val process = builder.start()
        // The key is an argument of the process; the logged command masks it.
        val shown = command.map { if (it == bearerKey) "***" else it }
        return object : EnterpriseQwenSpawnedProcess {
            override val pid = process.pid()
            override val isAlive get() = process.isAlive
            override val listenPort = listenPort
            override val launchCommand = shown

            override fun checkHttpHealth(bearerKey: String, timeoutMs: Int): Boolean = process.isAlive && runCatching {
                val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$listenPort/health"))
                    .timeout(Duration.ofMillis(timeoutMs.toLong())).header("Authorization", "Bearer $bearerKey").GET().build()
                http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200
            }.getOrDefault(false)

            override fun terminateForcibly() {
                process.destroy()
                if (!process.waitFor(stopTimeoutMs, TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
            }
        }
    }
}

/** The state of an organisation's runtime as [EnterpriseQwenProcessSupervisor.ensureEnterpriseProcess] left it. */
data class EnterpriseQwenProcessTelemetry(
    val orgId: String,
    val liveHealthStatus: String,
    val servingPid: Long?,
    val listenPort: Int?,
    val detail: String? = null,
)

/**
 * Keeps one local model process per organisation, each in its own folder under [runtimeDir] with
 * its own loopback port and API key. With [enableWatchdog] a dead process is noticed within
 * seconds and, with [autoRestart], started again unless the host is shutting down
 * ([isShutdownRequested]). [gpuProfileProvider] gives the model layers to offload to the GPU
 * (null keeps the runtime's default).
 */
class EnterpriseQwenProcessSupervisor(
    private val backend: EnterpriseQwenRuntimeBackend,
    private val runtimeDir: Path,
    private val autoRestart: Boolean = true,
    private val gpuProfileProvider: () -> Int? = { null },
    private val isShutdownRequested: () -> Boolean = { false },
    enableWatchdog: Boolean = true,
    private val startupTimeoutMs: Long = 120_000,
) : AutoCloseable {
    /** Where and how to reach a running runtime: the OpenAI-style API at [baseUrl]. */
    data class Connection(val baseUrl: String, val bearerKey: String, val modelAlias: String)

    private class Managed(val spec: EnterpriseQwenRuntimeConfigSpec, val process: EnterpriseQwenSpawnedProcess, val bearerKey: String)

    private val processes = ConcurrentHashMap<String, Managed>()
    private val watchdog: ScheduledExecutorService? = if (!enableWatchdog) null else
        Executors.newSingleThreadScheduledExecutor { Thread(it, "qwen-watchdog").apply { isDaemon = true } }.also {
            it.scheduleWithFixedDelay(::restartDead, 5, 5, TimeUnit.SECONDS)
        }

    /** Starts the runtime of [orgId] for [requestedSpec], or keeps the healthy one already serving that spec. */
    @Synchronized
    fun ensureEnterpriseProcess(orgId: String, requestedSpec: EnterpriseQwenRuntimeConfigSpec): EnterpriseQwenProcessTelemetry {
        processes[orgId]?.let { current ->
            if (current.spec == requestedSpec && current.process.checkHttpHealth(current.bearerKey, HEALTH_TIMEOUT_MS)) return telemetry(orgId, current, "HEALTHY")
            processes.remove(orgId)
            current.process.terminateForcibly()
        }
        if (isShutdownRequested()) return EnterpriseQwenProcessTelemetry(orgId, "SHUTTING_DOWN", null, null)
        if (!backend.binaryAndModelAvailable(requestedSpec.binaryPath, requestedSpec.modelPath)) {
            return EnterpriseQwenProcessTelemetry(orgId, "RUNTIME_MISSING", null, null, "llama-server binary or model file is missing")
        }
        val bearerKey = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val folder = runtimeDir.resolve(orgId.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        val spec = gpuProfileProvider()?.let { requestedSpec.copy(gpuLayers = it) } ?: requestedSpec
        val process = backend.spawnEnterpriseProcess(spec, freeLoopbackPort(), bearerKey, folder, folder.resolve("cache"))
        val managed = Managed(requestedSpec, process, bearerKey)
        val deadline = System.currentTimeMillis() + startupTimeoutMs
        while (process.isAlive && System.currentTimeMillis() < deadline) {
            if (process.checkHttpHealth(bearerKey, HEALTH_TIMEOUT_MS)) {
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
        Connection("http://127.0.0.1:${it.process.listenPort}/v1", it.bearerKey, it.spec.modelKey)
    }

    /** Stops every runtime; the supervisor starts nothing afterwards from its watchdog. */
    @Synchronized
    override fun close() {
        watchdog?.shutdownNow()
        processes.values.forEach { it.process.terminateForcibly() }
        processes.clear()
    }

    @Synchronized
    private fun restartDead() {
        processes.entries.filter { !it.value.process.isAlive }.forEach { (orgId, managed) ->
            processes.remove(orgId)
            if (autoRestart && !isShutdownRequested()) runCatching { ensureEnterpriseProcess(orgId, managed.spec) }
        }
    }

    private fun telemetry(orgId: String, managed: Managed, status: String) =
        EnterpriseQwenProcessTelemetry(orgId, status, managed.process.pid, managed.process.listenPort)

    private fun freeLoopbackPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    private companion object {
        const val HEALTH_TIMEOUT_MS = 2_000
    }
}
