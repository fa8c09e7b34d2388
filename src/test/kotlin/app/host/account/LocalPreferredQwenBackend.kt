/*
 * Runtime backend that reports the binary and model as present for any path and hands every spawn
 * to a deterministic test backend, while reporting isCustomTestBackend as false.
 */
package app.host.account

import java.nio.file.Path

class LocalPreferredQwenBackend(
    val localPreferredDelegate: AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend
) : EnterpriseQwenRuntimeBackend {

    override val isCustomTestBackend = false

    /**
     * Returns true for any paths, so the availability check never blocks the spawn path.
     */
    override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean = true

    override fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec,
        listenPort: Int,
        bearerKey: String,
        workingDir: Path,
        isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess =
        localPreferredDelegate.spawnEnterpriseProcess(
            config,
            listenPort,
            bearerKey,
            workingDir,
            isolatedCacheDir,
        )
}
