/*
 * Runtime backend that reports the binary and model as missing for any path and raises an
 * AssertionError on any spawn, so a test fails if inference starts a local process.
 */
package app.host.account

import java.nio.file.Path

class NoSpawnQwenBackend : EnterpriseQwenRuntimeBackend {

    override val isCustomTestBackend = false

    override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean = false

    override fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec,
        listenPort: Int,
        bearerKey: String,
        workingDir: Path,
        isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess = throw AssertionError(
        "Local llama-server must not spawn when remote HTTP or Ollama fallback handles inference",
    )
}
