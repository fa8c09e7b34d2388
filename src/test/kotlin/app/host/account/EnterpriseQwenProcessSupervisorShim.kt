/*
 * Builds an EnterpriseQwenProcessSupervisor whose backend launches no real process. Every
 * availability check passes, and each spawn returns an in-memory fake process with a fixed pid,
 * fixed memory use and a canned chat reply. The supervisor is created with auto-restart off and no
 * shutdown hook. Its environment lookup finds nothing and its shutdown flag stays false. The fake
 * process stays alive and healthy until terminateForcibly is called.
 */
package app.host.account

import java.nio.file.Path

internal object EnterpriseQwenProcessSupervisorShim {
  /**
   * Each call builds a fresh supervisor and backend, so no state is shared between callers.
   */
  fun newIsolatedSupervisor(runtimeRootDir: Path): EnterpriseQwenProcessSupervisor =
    EnterpriseQwenProcessSupervisor(
      backend =
        object : EnterpriseQwenRuntimeBackend {
          override val isCustomTestBackend: Boolean
            get() = true

          // Always true, so no binary or model file has to exist on disk.
          override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean = true

          override fun spawnEnterpriseProcess(
            config: EnterpriseQwenRuntimeConfigSpec,
            listenPort: Int,
            bearerKey: String,
            workingDir: Path,
            isolatedCacheDir: Path,
          ): EnterpriseQwenSpawnedProcess {
            // Captured here because the object below declares its own listenPort property.
            val port = listenPort
            return object : EnterpriseQwenSpawnedProcess {
              /**
               * Fixed pid; servingPid in every chat result reports this same value.
               */
              private val _pid = 42420L
              private val _port = port
              /**
               * The command is only recorded for launchCommand; nothing is executed.
               */
              private val _cmd = listOf(config.binaryPath, "--port", port.toString())
              /**
               * Volatile, so a terminate on one thread is seen by isAlive and health checks on
               * other threads.
               */
              @Volatile private var alive = true

              override val pid: Long get() = _pid
              override val isAlive: Boolean get() = alive
              override val listenPort: Int get() = _port
              override val launchCommand: List<String> get() = _cmd

              /**
               * Health follows the alive flag and ignores the key and timeout.
               */
              override fun checkHttpHealth(bearerKey: String, timeoutMs: Int): Boolean = alive
              override fun measureRssMemoryMb(): Double = 640.0

              /**
               * Returns the same canned result whatever the messages, token limit or temperature;
               * only the tenant and model version come from config, and monotonicNanos is never
               * called. Token counts add up: 24 prompt plus 8 completion gives 32.
               */
              override fun streamChatCompletion(
                bearerKey: String,
                modelAlias: String,
                messages: List<EnterpriseQwenChatMessage>,
                maxTokens: Int,
                temperature: Double,
                timeoutMs: Int,
                monotonicNanos: () -> Long,
              ): EnterpriseStreamingInferenceResult =
                EnterpriseStreamingInferenceResult(
                  tenantId = config.tenantId,
                  executionLocation = "ON_DEVICE",
                  modelAlias = modelAlias,
                  modelVersion = config.activeModelVersion,
                  generatedText = "Offline loopback Qwen verified response.",
                  promptTokens = 24,
                  completionTokens = 8,
                  totalTokens = 32,
                  erroredTokensCount = 0,
                  ttftMs = 12L,
                  totalLatencyMs = 35L,
                  numberOfChunks = 1L,
                  throughputTokensPerSecond = 228.5,
                  servingPid = _pid,
                  rssMemoryMb = 640.0,
                  sourceBackend = "SYNTHETIC_LOOPBACK_LLAMA_SERVER",
                )

              /**
               * Only flips the flag; afterwards isAlive and checkHttpHealth both return false.
               */
              override fun terminateForcibly() {
                alive = false
              }
            }
          }
        },
      runtimeDir = runtimeRootDir,
      autoRestart = false,
      environmentLookup = { null },
      isShutdownRequested = { false },
      registerShutdownHook = false,
    )
}
