/*
 * Exercises the delivery sandbox's boundaries: freezing a bundled platform, copying confined
 * inputs, checking a retained isolation probe history, and verifying a pruned baseline jar. Each
 * test builds a DeliveryFixture on the JUnit temporary directory and drives the sandbox, isolated
 * executor or baseline pruner through it. Retained state lives in the fixture's store, so later
 * calls read what earlier calls wrote. Most tests first set up valid state and then tamper with
 * it, checking that replay rejects the change and leaves the tampered data in place.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

internal class DeliverySandboxBoundaryTest {
    /**
     * JUnit injects a fresh directory for each test, so no fixture, store or bundle carries over
     * between tests.
     */
    @TempDir lateinit var temporary: Path

    /**
     * Expects freezing to bind the running JVM's home in place of the manifest's javaHome, to keep
     * the manifest file byte-identical, and to reject any later change to the retained identity
     * instead of rewriting it.
     */
    @Test fun bundled_platform_binds_the_installed_runtime_without_rebinding_retained_execution() {
        val f = DeliveryFixture(temporary)
        val run = f.run()
        val sandbox = DeliveryTestSandbox(f.config(), f.store, f.boundary)
        val bundle = Files.createDirectories(f.operational.resolve("installed-host/delivery-platform"))
        val runningJar = Files.createDirectories(f.operational.resolve("installed-host/lib")).resolve("host.jar")
        // Writes a one-entry jar so the bundle holds a real, hashable artifact standing in for the
        // running host jar.
        JarOutputStream(Files.newOutputStream(runningJar)).use { stream ->
            stream.putNextEntry(JarEntry("controlled.txt"))
            stream.write("controlled immutable host artifact".toByteArray())
            stream.closeEntry()
        }
        val runningJarBytes = Files.readAllBytes(runningJar)
        val runningJarHash = runningJarBytes.deliveryHash()
        // The bundle copy's name carries its content hash, so the manifest path and the artifacts
        // map both point at the same bytes.
        val runningJarRelative = "jars/$runningJarHash-host.jar"
        Files.createDirectories(bundle.resolve("jars"))
        Files.copy(runningJar, bundle.resolve(runningJarRelative))
        // Every jar list and the main and agent entries name the same jar, so the frozen artifacts
        // map can only hold one hash; javaHome names a directory that is never created.
        val producerIdentity = DeliveryTestPlatform(
            schemaVersion = 2, javaHome = temporary.resolve("producer-only-jdk").toString(),
            definitionAndGeneratorJars = listOf(runningJarRelative),
            annotationJars = listOf(runningJarRelative), runtimeJars = listOf(runningJarRelative),
            agentJar = runningJarRelative, mainArtifact = runningJarRelative,
            artifacts = mapOf(runningJarRelative to runningJarHash),
        )
        val json = deliveryJson
        val originalManifest = json.encodeToString(producerIdentity)
        Files.writeString(bundle.resolve("manifest.json"), originalManifest)

        sandbox.freezeBundledPlatform(run, bundle, runningJar)
        val frozen = sandbox.platform(run)
        // toRealPath resolves symbolic links, so the comparison holds even when java.home is
        // reached through a link.
        assertEquals(Path.of(System.getProperty("java.home")).toRealPath().toString(), frozen.javaHome)
        assertEquals(listOf(runningJarHash), frozen.artifacts.values.toList())
        assertEquals(originalManifest, Files.readString(bundle.resolve("manifest.json")))

        // Recovery compatibility alone does not rebuild or replace already-admitted immutable identity.
        val retainedArtifact = f.store.readArtifact(sandbox.platformRelative(run))
        // A second freeze for the same run must leave the retained platform artifact exactly as
        // the first freeze wrote it.
        sandbox.freezeBundledPlatform(run, bundle, runningJar)
        assertEquals(retainedArtifact, f.store.readArtifact(sandbox.platformRelative(run)))

        // The changed javaHome is a real directory, so the retained identity differs from the
        // running JVM only in which runtime it names.
        val changedRuntime = frozen.copy(javaHome = Files.createDirectories(temporary.resolve("other-runtime-jdk")).toString())
        val json2 = deliveryJson
        val changedRetainedArtifact = json2.encodeToString(changedRuntime)
        // Overwrites the retained platform artifact directly in the store to simulate a changed
        // identity on replay.
        Files.writeString(f.store.root.resolve(sandbox.platformRelative(run)), changedRetainedArtifact)
        assertEquals(
            "Frozen test JDK changed",
            assertFailsWith<IllegalArgumentException> { sandbox.platform(run) }.message,
        )
        assertEquals(
            "Immutable platform identity changed on replay",
            assertFailsWith<IllegalArgumentException> { sandbox.freezeBundledPlatform(run, bundle, runningJar) }.message,
        )
        // The failed replay must not repair or replace the tampered artifact.
        assertEquals(changedRetainedArtifact, f.store.readArtifact(sandbox.platformRelative(run)))
    }

    /**
     * Expects symbolic links in the repository to be copied into the confined inputs as links, and
     * a second run with the same key to leave the files they point to untouched.
     */
    @Test fun confined_inputs_copy_links_as_links_and_a_rerun_leaves_their_targets_alone() {
        val f = DeliveryFixture(temporary)
        val runtime = Path.of("/usr/bin/true")
        // The runtime hash is computed from the executable's actual bytes, so the saved isolation
        // configuration matches the file on disk.
        f.store.saveArtifact(DeliveryTestSandbox.ISOLATION_REF, deliveryJson.encodeToString(DeliveryIsolationConfiguration.serializer(),
            DeliveryIsolationConfiguration(1, runtime.toString(), runtime.readBytes().deliveryHash(), "/controlled/docker.sock", "eclipse-temurin@sha256:" + "b".repeat(64), 1)))
        val hostFile = Files.writeString(temporary.resolve("host-notes.txt"), "host only")
        val hostFolder = Files.createDirectories(temporary.resolve("host-folder"))
        Files.writeString(hostFolder.resolve("kept.txt"), "kept")
        // One link points at a file and one at a directory, both outside the repository.
        Files.createSymbolicLink(f.repo.resolve("notes.txt"), hostFile)
        Files.createSymbolicLink(f.repo.resolve("folder"), hostFolder)
        val run = f.run()
        val key = "e".repeat(32)
        // Both runs use a new sandbox but the same execution key, so the second run reaches the
        // same inputs directory the first one filled.
        repeat(2) { DeliveryTestSandbox(f.config(), f.store, f.boundary).runConfined(run, f.repo, listOf("./gradlew", "test"), key) }
        assertTrue(Files.isSymbolicLink(f.operational.resolve("Isolation/${run.id}/$key/inputs/notes.txt")))
        // The file inside the linked host directory must survive the rerun, so cleanup must not
        // follow the link into its target.
        assertTrue(Files.isRegularFile(hostFolder.resolve("kept.txt")))
    }

    /**
     * Builds the retained artifacts of one completed isolation probe, with ownership observed one
     * minute before the run starts and execution start, receipt, host end, reclamation and the
     * generation start following at one-second steps after it.
     */
    private fun trustedProbeHistory(): TrustedProbeHistory {
        val f = DeliveryFixture(temporary)
        val run = f.run().copy(startedAt = "2026-01-01T00:00:00Z")
        val configuration = DeliveryIsolationConfiguration(
            schemaVersion = 1, runtimeExecutablePath = "/opt/homebrew/bin/docker",
            runtimeExecutableHash = "a".repeat(64), socketPath = "/Volumes/Colter Drive/Colter/VM/control/cdo/docker.sock",
            image = "eclipse-temurin@sha256:" + "b".repeat(64), containerApiVersion = 21,
        )
        val driverPath = f.operational.resolve("driver.jar").toString()
        val platform = DeliveryTestPlatform(
            schemaVersion = 2, javaHome = "/controlled/jdk", definitionAndGeneratorJars = emptyList(),
            annotationJars = listOf(driverPath), runtimeJars = emptyList(), agentJar = "",
            mainArtifact = driverPath, artifacts = mapOf(driverPath to "c".repeat(64)),
        )
        val key = "d".repeat(32)
        // The classpath entry is named with the same hash the platform records for the driver jar.
        val javaArguments = listOf(
            "/opt/java/openjdk/bin/java", "-Xmx1024m", "-XX:ActiveProcessorCount=2",
            "-Djava.io.tmpdir=/work/temporary", "-Duser.home=/work/temporary", "-cp",
            "/inputs/" + "c".repeat(64) + "-driver.jar", "app.host.delivery.DeliveryProcessIsolationProbe", "123",
        )
        val isolationCommand = DeliveryIsolatedExecutor.containerCommand(
            root = f.operational, configuration = configuration, runIdentity = run.id,
            executionKey = key, javaArguments = javaArguments, timeoutMilliseconds = 15_000,
        )
        val ownership = DeliveryIsolatedExecutor.DeliveryIsolatedOwnership(
            schemaVersion = 1, configuration = configuration, runIdentity = run.id, executionKey = key,
            processHandle = 456, observedAt = "2025-12-31T23:59:00Z",
        )
        val start = DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart(
            configuration = configuration, command = isolationCommand, observedAt = "2026-01-01T00:00:01Z",
        )
        val receipt = DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt(
            configuration = configuration, command = isolationCommand,
            output = ToolOutputDto(0, "OWNED_PROCESS_CANARY_ISOLATED\n", "", emptyList()),
            observedAt = "2026-01-01T00:00:02Z",
        )
        val json = deliveryJson
        // Keys carry the execution key, so each artifact is tied to this one probe execution.
        val artifacts = mapOf(
            "container-ownership-$key.json" to json.encodeToString(ownership),
            "container-execution-start-$key.json" to json.encodeToString(start),
            "container-execution-$key.json" to json.encodeToString(receipt),
            "container-host-execution-ended-$key.json" to json.encodeToString(mapOf("disposition" to "HOST_EXECUTION_ENDED", "observedAt" to "2026-01-01T00:00:03Z")),
            "container-job-reclaimed-$key.json" to json.encodeToString(mapOf("disposition" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED", "observedAt" to "2026-01-01T00:00:04Z")),
            "container-cleanup-observation-$key.json" to json.encodeToString(
                ToolOutputDto(1, "", "No such container: colter-delivery-$key", emptyList()),
            ),
        )
        return TrustedProbeHistory(f.operational, run, platform, configuration, Instant.parse("2026-01-01T00:00:05Z"), artifacts)
    }

    /**
     * Expects the complete probe history to be accepted, and an empty history to be accepted as
     * well.
     */
    @Test fun restored_source_recovery_retains_the_exact_completed_trusted_baseline_isolation_probe() {
        val fixture = trustedProbeHistory()
        val replayBefore = fixture.artifacts
        DeliveryIsolatedExecutor.requirePreGenerationOnly(
            fixture.root, fixture.run, fixture.platform, fixture.configuration,
            fixture.generationStartedAt, fixture.artifacts,
        )
        assertEquals(replayBefore, fixture.artifacts)

        DeliveryIsolatedExecutor.requirePreGenerationOnly(
            fixture.root, fixture.run, fixture.platform, fixture.configuration,
            fixture.generationStartedAt, emptyMap(),
        )
    }

    /**
     * Expects probe ownership to be bounded by the execution start, not by the run start:
     * ownership half a second after the run starts, which is still before execution starts, is
     * accepted, while ownership at one and a half seconds, after execution starts at one second,
     * is rejected.
     */
    @Test fun a_restored_start_admission_binds_probe_ownership_to_physical_execution_not_the_retained_mission_start() {
        val fixture = trustedProbeHistory()
        val ownershipPath = "container-ownership-" + "d".repeat(32) + ".json"
        val json = deliveryJson
        val ownership = json.decodeFromString<DeliveryIsolatedExecutor.DeliveryIsolatedOwnership>(fixture.artifacts.getValue(ownershipPath))
        val json2 = deliveryJson
        val sameProcessLaterProbe = fixture.artifacts + (
            ownershipPath to json2.encodeToString(ownership.copy(observedAt = "2026-01-01T00:00:00.500Z"))
        )
        DeliveryIsolatedExecutor.requirePreGenerationOnly(
            fixture.root, fixture.run, fixture.platform, fixture.configuration, fixture.generationStartedAt,
            sameProcessLaterProbe,
        )
        // The run start is unchanged, so the accepted case cannot be explained by a moved run
        // start.
        assertEquals("2026-01-01T00:00:00Z", fixture.run.startedAt)
        assertFailsWith<IllegalArgumentException> {
            val json3 = deliveryJson
            DeliveryIsolatedExecutor.requirePreGenerationOnly(
                fixture.root, fixture.run, fixture.platform, fixture.configuration,
                fixture.generationStartedAt,
                sameProcessLaterProbe + (ownershipPath to json3.encodeToString(ownership.copy(observedAt = "2026-01-01T00:00:01.500Z"))),
            )
        }
    }

    /**
     * Carries one probe history and the inputs that requirePreGenerationOnly checks it against.
     */
    private data class TrustedProbeHistory(
        val root: Path,
        val run: DeliveryRun,
        val platform: DeliveryTestPlatform,
        val configuration: DeliveryIsolationConfiguration,
        val generationStartedAt: Instant,
        val artifacts: Map<String, String>
    )

    /**
     * Expects verify to return the pruned path without writing anything, and to reject both a
     * missing pruned jar and one whose content was replaced.
     */
    @Test
    fun immutable_pruned_baseline_verification_performs_no_file_writes_and_rejects_replacement_or_missing_artifacts() {
        val f = DeliveryFixture(temporary)
        val original = f.operational.resolve("baseline.jar")
        JarOutputStream(f.operational.resolve("baseline.jar").outputStream()).use { jar ->
            val entry = JarEntry("app/host/delivery/DeliverySandboxBoundaryTest.class")
            // A zero entry time keeps the jar bytes dependent on content alone.
            entry.time = 0
            jar.putNextEntry(entry)
            // Reads this test's own compiled class from the classpath; checkNotNull fails the test
            // if it cannot be found.
            val bytes = checkNotNull(
                javaClass.getResourceAsStream(
                    "/app/host/delivery/DeliverySandboxBoundaryTest.class",
                ),
            ).use { it.readAllBytes() }
            jar.write(bytes)
            jar.closeEntry()
            val retained = JarEntry("retained-resource.txt")
            retained.time = 0
            jar.putNextEntry(retained)
            jar.write("CONTROLLED_RETAINED_RESOURCE".toByteArray())
            jar.closeEntry()
        }
        val pruned = f.operational.resolve("pruned.jar")
        /**
         * Prunes with a source set naming this test's source file; verify below is given the same
         * set.
         */
        DeliveryBaselinePruner.prune(
            original,
            pruned,
            setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
            f.boundary,
        )

        val expectedBytes = pruned.readBytes()
        val expectedModified = pruned.getLastModifiedTime()
        /**
         * A sorted listing of the directory shows any file that verify might create or leave
         * behind.
         */
        val expectedCatalogue = Files.list(f.operational).use { stream ->
            stream.map { it.fileName.toString() }.sorted().toList()
        }

        assertEquals(
            pruned,
            DeliveryBaselinePruner.verify(
                original,
                pruned,
                setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
                f.boundary,
            ),
        )
        /**
         * The modification time, bytes and directory listing are all compared so that verify's
         * lack of writes is checked three ways.
         */
        assertEquals(expectedModified, pruned.getLastModifiedTime())
        assertTrue(expectedBytes.contentEquals(pruned.readBytes()))
        assertEquals(
            expectedCatalogue,
            Files.list(f.operational).use { stream -> stream.map { it.fileName.toString() }.sorted().toList() },
        )

        assertFailsWith<IllegalArgumentException> {
            DeliveryBaselinePruner.verify(
                original,
                f.operational.resolve("absent.jar"),
                setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
                f.boundary,
            )
        }
        /**
         * Replaces the pruned jar's content so verify must detect the change rather than trust the
         * file by its path.
         */
        pruned.writeText("CONTROLLED_REPLACEMENT")
        assertFailsWith<IllegalArgumentException> {
            DeliveryBaselinePruner.verify(
                original,
                pruned,
                setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
                f.boundary,
            )
        }
    }

    private data class FailedCompilerHistory(
        val probe: TrustedProbeHistory,
        val platform: DeliveryTestPlatform,
        val directory: Path,
        val compiler: List<String>,
        val result: DeliveryConfinedTestResult,
        val artifacts: Map<String, String>
    )


    private data class FailedExecutionHistory(
        val compiler: FailedCompilerHistory,
        val invocations: List<DeliveryRetainedInvocation>,
        val artifacts: Map<String, String>
    )

    @Serializable
    private data class RecoveryOwnershipView(val key: String, val parentPid: Long)
}
