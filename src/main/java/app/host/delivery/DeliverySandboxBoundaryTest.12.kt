/*
 * Helpers for delivery sandbox tests that stage a validation platform as an installed-host bundle,
 * run commands through the shell boundary under the sandbox, and compile and run a fixture test
 * under isolation flags. They also feed recorded artifact maps to the history checks in
 * DeliveryIsolatedExecutor. Bundle staging writes below `temporary`, and executeConfinedFixture
 * reads junit.json from the run directory once execution has finished.
 */
package app.host.delivery

import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DeliverySandboxBoundaryTest {
    // Copies the validation platform's jars into an installed-host bundle, checks each jar against its
    // recorded hash and rewrites the manifest so every artifact reference is relative to the bundle.
    private fun importValidationPlatform(sandbox: DeliveryTestSandbox, run: DeliveryRun) {
        // Every path taken from the system property or from the manifest passes through
        // requireOwned before it is read or copied.
        val owned = ColterPathBoundary()
        val original = deliveryJson.decodeFromString<DeliveryTestPlatform>(
            Files.readString(owned.requireOwned(Path.of(System.getProperty("colter.delivery.validationPlatform")))
                .resolve("manifest.json"))
        )
        val bundle = Files.createDirectories(temporary.resolve("installed-host/delivery-platform"))
        Files.createDirectories(bundle.resolve("jars"))
        // Maps each manifest path to its bundle-relative form, for example "/x/lib/a.jar" becomes
        // "jars/a.jar". Two artifacts with the same file name make Files.copy throw
        // FileAlreadyExistsException.
        val translated = original.artifacts.mapValues { (path, hash) ->
            val source = owned.requireOwned(Path.of(path))
            val bytes = Files.readAllBytes(source)
            // A hash mismatch fails the test before the jar is copied into the bundle.
            assertEquals(hash, bytes.deliveryHash())
            bundle.relativize(Files.copy(source, bundle.resolve("jars").resolve(source.fileName))).toString()
        }
        // getValue throws NoSuchElementException if any classpath entry, the plugin or the main
        // artifact is missing from the manifest's artifacts map.
        val platform = original.copy(
            runtimeClasspath = original.runtimeClasspath.map { translated.getValue(it) },
            driverClasspath = original.driverClasspath.map { translated.getValue(it) },
            compilerClasspath = original.compilerClasspath.map { translated.getValue(it) },
            serializationPlugin = translated.getValue(original.serializationPlugin),
            mainArtifact = translated.getValue(original.mainArtifact),
            artifacts = original.artifacts.mapKeys { (path, _) -> translated.getValue(path) }
        )
        Files.writeString(bundle.resolve("manifest.json"), deliveryJson.encodeToString(platform))
        val runningJar = Files.createDirectories(temporary.resolve("installed-host/lib")).resolve("host.jar")
        // The running host jar is copied from the original main artifact path, apart from its copy
        // under jars.
        Files.copy(owned.requireOwned(Path.of(original.mainArtifact)), runningJar)
        sandbox.freezeBundledPlatform(run, bundle, runningJar)
        sandbox.freezeBundledPlatform(run, bundle, runningJar)
    }

    /**
     * The defaults come from the fixture, so a test can override only the artifacts or only the
     * platform.
     */
    private fun verifyTrustedProbeHistory(
        fixture: TrustedProbeHistory,
        artifacts: Map<String, String> = fixture.artifacts,
        platform: DeliveryTestPlatform = fixture.platform
    ) {
        DeliveryIsolatedExecutor.requirePreGenerationOnly(
            fixture.root,
            fixture.run,
            platform,
            fixture.configuration,
            fixture.generationStartedAt,
            artifacts
        )
    }

    // Replaces the receipt stored under `ref` and records a matching execution start statement for `key`.
    private fun changedTrustedProbeArtifacts(
        fixture: TrustedProbeHistory,
        ref: String,
        key: String,
        receipt: DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt
    ): Map<String, String> {
        // Map `+` replaces any receipt already stored under ref. The start statement reuses
        // receipt.command so both records name the same command.
        val withReceipt = fixture.artifacts + (ref to deliveryJson.encodeToString(receipt))
        return withReceipt + (
            "container-execution-start-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart(
                    fixture.configuration,
                    receipt.command,
                    "2026-01-01T00:00:01Z"
                )
            )
        )
    }

    /**
     * The probe supplies the root, run, configuration and generation time, while f.platform is
     * passed separately from the probe's platform.
     */
    private fun verifyFailedCompilerHistory(
        f: FailedCompilerHistory,
        artifacts: Map<String, String> = f.artifacts,
        result: DeliveryConfinedTestResult = f.result
    ) {
        DeliveryIsolatedExecutor.requireFailedCompilationOnly(
            f.probe.root,
            f.probe.run,
            f.probe.platform,
            f.platform,
            f.directory,
            f.compiler,
            f.probe.configuration,
            f.probe.generationStartedAt,
            result,
            artifacts
        )
    }

    private fun runConfinedCommand(
        shell: ShellExecutionBoundary,
        directory: Path,
        sandbox: DeliveryTestSandbox,
        run: DeliveryRun,
        command: List<String>,
        reads: List<Path>
    ) {
        // The sandbox wraps the command together with its allowed read paths, and the run
        // directory serves as both file arguments.
        val result = shell.runControlledDeliveryTest(
            directory.toFile(),
            sandbox.command(run, directory, command, reads),
            directory.toFile(),
            60_000
        )
        // The test fails unless the result is Ok, and a nonzero exit reports the redacted stdout
        // and stderr.
        val output = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result).value
        assertEquals(0, output.exitCode, "stdout=${output.stdoutRedacted}\nstderr=${output.stderrRedacted}")
    }

    /**
     * Produces a quoted JSON string literal, so a"b becomes "a\"b" with escaping and surrounding
     * quotes.
     */
    private fun quoteJson(value: String): String = deliveryJson.encodeToString(value)

    /**
     * Matches on the file name prefix and the full path suffix, so "process-isolation-1.json"
     * qualifies.
     */
    private fun isProcessIsolationStatement(path: Path): Boolean =
        path.fileName.toString().startsWith("process-isolation-") && path.toString().endsWith(".json")

    /**
     * The default image is pinned by a digest of 64 'a' characters, with the same character
     * repeated for the binary hash.
     */
    private fun isolatedRuntimeConfiguration(
        image: String = "eclipse-temurin@sha256:" + "a".repeat(64),
        feature: Int = 21,
        binary: String = "/opt/homebrew/bin/docker",
        hash: String = "a".repeat(64)
    ): DeliveryIsolationConfiguration =
        DeliveryIsolationConfiguration(
            1,
            binary,
            hash,
            "/Volumes/Colter Drive/Colter/VM/control/cdo/docker.sock",
            image,
            feature
        )

    // Compiles the scoped fixture sources in the sandbox, runs the generated JUnit command against the
    // frozen classes and returns the summary the run wrote to junit.json.
    private fun executeConfinedFixture(
        f: DeliveryFixture,
        contract: DeliveryItemContract,
        sandbox: DeliveryTestSandbox,
        run: DeliveryRun,
        directory: Path,
        shell: ShellExecutionBoundary
    ): DeliveryExecutedTestSummary {
        // The snapshot hash ties the scoped platform and the frozen classes to the same captured
        // sources.
        val snapshot = DeliverySourceSnapshot.capture(f.repo, contract.scopePaths, f.boundary)
        val platform = sandbox.scopedPlatform(run, sandbox.platform(run), snapshot.hash())
        // Compilation may read only the platform's artifact paths.
        val compilation = sandbox.execute(
            run,
            directory,
            sandbox.compilerCommand(run, directory, platform, snapshot),
            platform.artifacts.keys.map { Path.of(it) },
            shell,
            90_000
        )
        // A compile failure stops the test before any classes are frozen.
        assertEquals(0, compilation.output.exitCode, compilation.output.toString())
        val compiled = sandbox.freezeClasses(run, directory, snapshot.hash())
        // Execution reads only the driver and runtime classpaths plus the frozen class directory.
        val execution = sandbox.execute(
            run,
            directory,
            sandbox.generatedJunitCommand(
                directory,
                compiled,
                platform,
                listOf("app.host.delivery.DeliveryConfinedFixtureTest")
            ),
            (platform.driverClasspath + platform.runtimeClasspath).map { Path.of(it) } + listOf(compiled),
            shell,
            30_000
        )
        assertEquals(0, execution.output.exitCode, execution.output.toString())
        // Asserts that the container command disables networking, leaves the PID namespace flag
        // unset, uses timeout as the entrypoint and drops all capabilities.
        assertTrue(execution.command.contains("--network=none"))
        assertTrue(
            execution.command.none { it == "--pid" || it.startsWith("--pid=") },
            "Docker's private PID default is independently verified by the trusted PID-1 watchdog and process canary"
        )
        assertTrue(execution.command.contains("--entrypoint=/usr/bin/timeout"))
        assertTrue(execution.command.contains("--cap-drop=ALL"))
        // junit.json exists only if the run wrote it into the run directory.
        return deliveryJson.decodeFromString<DeliveryExecutedTestSummary>(
            Files.readString(directory.resolve("junit.json"))
        )
    }

    /**
     * True for paths absent from the earlier snapshot.
     */
    private fun isAddedPath(before: Set<Path>, path: Path): Boolean = !before.contains(path)

    /**
     * Resolves the container id file under the given root.
     */
    private fun containerIdPath(path: Path): Path = path.resolve("control/container.id")
}
