package app.host.account

import java.nio.file.Path

/** A machine without llama-server or a model: any spawn fails the test. */
class NoSpawnEnterpriseQwenRuntimeBackend : EnterpriseQwenRuntimeBackend {
    override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean = false

    override fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec, listenPort: Int, bearerKey: String, workingDir: Path, isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess = throw AssertionError("Local llama-server must not spawn when remote HTTP or Ollama fallback handles inference")
}

/** A machine with a local GGUF model: spawns go to [delegate]. */
class LocalPreferredEnterpriseQwenRuntimeBackend(
    private val delegate: AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend,
) : EnterpriseQwenRuntimeBackend {
    override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean = true

    override fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec, listenPort: Int, bearerKey: String, workingDir: Path, isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess = delegate.spawnEnterpriseProcess(config, listenPort, bearerKey, workingDir, isolatedCacheDir)
}
