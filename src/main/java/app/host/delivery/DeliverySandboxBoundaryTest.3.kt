/*
 * Builds the recorded evidence of a contained Kotlin compiler run that ended in a compilation
 * error, then checks how the executor's verifiers treat it. The fixture starts from
 * trustedProbeHistory, whose root, configuration and run id feed the isolated child, the container
 * command and the evidence files. The test expects requireFailedCompilationOnly to accept the
 * history, the artifact map to compare equal afterwards, and no directory to exist at the compiler
 * path. It also expects requirePreGenerationOnly to reject the same artifacts.
 */
package app.host.delivery

import app.host.delivery.DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt
import app.host.delivery.DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart
import app.host.delivery.DeliveryIsolatedExecutor.DeliveryIsolatedOwnership
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Test

class DeliverySandboxBoundaryTest {
    // Extends the trusted probe history with the evidence of a contained compiler run that
    // ended in a compilation error.
    private fun failedCompilerHistory(): FailedCompilerHistory {
        val f = trustedProbeHistory()
        val directory = f.root.resolve("controlled-retained-compiler")
        // single() throws unless the probe platform has exactly one driver classpath entry; that
        // one path then serves as driver, compiler classpath and compiler plugin.
        val driver = f.platform.driverClasspath.single()
        val platform = f.platform.copy(
            driverClasspath = listOf(driver),
            compilerClasspath = listOf(driver),
            compilerPlugin = driver,
        )
        // The same list is passed to requireFailedCompilationOnly, so the child and container
        // command built from it match what the verifier is given; tmpdir, user.home, output
        // classes and the source file all sit under the run directory.
        val compiler = listOf(
            "/controlled/java",
            "-Xmx1024m",
            "-XX:ActiveProcessorCount=2",
            "-Djava.io.tmpdir=$directory",
            "-Duser.home=$directory",
            "-cp",
            driver,
            "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
            "-no-stdlib",
            "-no-reflect",
            "-jvm-target",
            "21",
            "-classpath",
            driver,
            "-Xfriend-paths=$driver",
            "-Xplugin=$driver",
            "-d",
            directory.resolve("classes").toString(),
            directory.resolve("source/app/host/Owned.kt").toString(),
        )
        // The key appears in every evidence file name and in the container name of the cleanup
        // observation.
        val key = "f".repeat(32)
        // Each artifact becomes a path under /inputs built from its hash and file name; for
        // example "lib/a.jar" with hash "ab" maps to "/inputs/ab-a.jar".
        val inputs = platform.artifacts.mapValues { (file, hash) ->
            "/inputs/$hash-${Path.of(file).fileName}"
        }
        val child = DeliveryIsolatedExecutor.isolatedChild(compiler, directory, inputs)
        // The time limit is the mission budget capped at 600_000 ms: a budget of 900_000 gives
        // 600_000, while 120_000 stays 120_000.
        val command = DeliveryIsolatedExecutor.containerCommand(
            f.root,
            f.configuration,
            f.run.id,
            key,
            child,
            minOf(f.run.mission.contract.budget.timeBudgetMs, 600_000L),
        )
        // This same output object goes into the receipt and into the test result's output list, so
        // both records agree.
        val output = ToolOutputDto(1, "", "CONTROLLED error: incompatible type", emptyList())
        val receipt = DeliveryIsolatedExecutionReceipt(
            f.configuration,
            command,
            output,
            "2026-01-01T00:00:08Z",
        )
        // The new map holds the probe artifacts plus six evidence entries. Their timestamps run in
        // order: ownership, start, receipt, host end, then reclamation. The cleanup observation
        // reports that the container no longer exists.
        val artifacts = f.artifacts + mapOf(
            "container-ownership-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedOwnership.serializer(),
                DeliveryIsolatedOwnership(
                    1,
                    f.configuration,
                    f.run.id,
                    key,
                    456,
                    "2025-12-31T23:59:00Z",
                ),
            ),
            "container-execution-start-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutionStart.serializer(),
                DeliveryIsolatedExecutionStart(
                    f.configuration,
                    command,
                    "2026-01-01T00:00:06Z",
                ),
            ),
            "container-execution-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutionReceipt.serializer(),
                receipt,
            ),
            "container-host-execution-ended-$key.json" to deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf(
                    "disposition" to "HOST_EXECUTION_ENDED",
                    "observedAt" to "2026-01-01T00:00:09Z",
                ),
            ),
            "container-job-reclaimed-$key.json" to deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf(
                    "disposition" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED",
                    "observedAt" to "2026-01-01T00:00:10Z",
                ),
            ),
            "container-cleanup-observation-$key.json" to deliveryJson.encodeToString(
                ToolOutputDto.serializer(),
                ToolOutputDto(1, "", "No such container: colter-delivery-$key", emptyList()),
            ),
        )
        // The result pairs a Gradle compile command with the single container command and its
        // output, followed by null and 1.
        return FailedCompilerHistory(
            f,
            platform,
            directory,
            compiler,
            DeliveryConfinedTestResult(
                listOf(
                    "./gradlew",
                    "--offline",
                    ":services:host:compileKotlin",
                ),
                listOf(command),
                listOf(output),
                null,
                1,
            ),
            artifacts,
        )
    }

    @Test
    fun exact_failed_compiler_history_verifies_read_only_and_cannot_be_reused_as_pre_execution_history() {
        val f = failedCompilerHistory()
        // assertEquals later compares this map with the field after verification has run.
        val before = f.artifacts
        DeliveryIsolatedExecutor.requireFailedCompilationOnly(
            f.probe.root,
            f.probe.run,
            f.probe.platform,
            f.platform,
            f.directory,
            f.compiler,
            f.probe.configuration,
            f.probe.generationStartedAt,
            f.result,
            f.artifacts,
        )
        assertEquals(before, f.artifacts)
        // Verification must leave no directory at the compiler path.
        assertFalse(Files.exists(f.directory))
        // Once compiler-run evidence is present, the artifacts can no longer pass as
        // pre-generation history, and the check throws.
        assertFailsWith<IllegalArgumentException> {
            DeliveryIsolatedExecutor.requirePreGenerationOnly(
                f.probe.root,
                f.probe.run,
                f.probe.platform,
                f.probe.configuration,
                f.probe.generationStartedAt,
                f.artifacts,
            )
        }
    }

}
