/*
 * Tests crash recovery for delivery containers against a real container runtime by starting this
 * class as a child JVM, which is expected to leave behind a container in either the created or the
 * running state. The parent polls the run's artifacts directory for a container-ownership record
 * published by the child and derives the container name from its key. It then polls the runtime
 * until that container reports the expected state. Next it runs
 * DeliveryIsolatedExecutor.recoverAbandoned with edited copies of the record, then with the
 * original, checking which containers survive each call. Both crash points share one 20-second
 * polling budget per iteration, and a final recovery always runs.
 */
package app.host.delivery

import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Holds the recovery proof; its class name is also passed to the child JVM as the main class,
 * together with the store root and the crash point.
 */
class DeliverySandboxBoundaryTest {
    /**
     * Crashes a real child JVM while its container is in the created and in the running state,
     * then checks that recovery rejects edited ownership records, keeps the container of a live
     * owner, and finally removes the owned container.
     */
    private fun provePhysicalOwnerRecovery(
        f: DeliveryFixture,
        run: DeliveryRun,
        directory: Path,
        command: List<String>,
        reads: List<Path>,
        shell: ShellExecutionBoundary,
        client: List<String>,
    ) {
        // Persists the run, directory, command and read paths as JSON under the same store root
        // that is passed to the child JVM and used as its working directory.
        f.store.saveArtifact("Artifacts/isolation-crash-input.json", deliveryJson.encodeToString(CrashExecutionInput(
            run, directory.toString(), command, reads.map(Path::toString)
        )))
        // An incomplete, unpublished control record left beside the real ownership records.
        val artifacts = f.store.root.resolve("Artifacts/${run.id}")
        // The name ends in ".json.unpublished.pending", so the full-match pattern used when
        // polling for ownership records never selects it, even though its key part is 32 hex
        // characters. It stays in place through both crash points.
        val pendingControl = artifacts.resolve("container-ownership-${"f".repeat(32)}.json.unpublished.pending")
        Files.writeString(pendingControl, """{"incomplete":""")
        // Both crash points run in this order against the same run and the same artifacts
        // directory.
        for (crashPoint in listOf("created", "running")) {
            // Starts the child with the same Java installation and classpath as the running test,
            // with symlinks in the java.home path resolved.
            val javaExecutable = Path.of(System.getProperty("java.home")).toRealPath().resolve("bin/java")
            val process = ProcessBuilder(javaExecutable.toString(),
                "-Xmx512m",
                "-XX:ActiveProcessorCount=2",
                "-Djava.io.tmpdir=${f.store.root}",
                "-cp", System.getProperty("java.class.path"), DeliverySandboxBoundaryTest::class.java.name,
                f.store.root.toString(), crashPoint)
                .directory(f.store.root.toFile())
                .apply {
                    // Clearing first means the child inherits none of the parent's variables; only
                    // PATH and HOME are set, and HOME points at the store root.
                    environment().clear()
                    // Minimal environment for the child JVM.
                    environment()["PATH"] = "/usr/bin:/bin:/opt/homebrew/bin"
                    environment()["HOME"] = f.store.root.toString()
                    // Each crash point gets its own log files; the created run's stderr becomes
                    // the failure message when its exit value is wrong.
                    redirectOutput(f.store.root.resolve("Artifacts/crash-$crashPoint.stdout.log").toFile())
                    redirectError(f.store.root.resolve("Artifacts/crash-$crashPoint.stderr.log").toFile())
                }
                .start()
            // The finally block kills a surviving child and runs recovery, even when an assertion
            // in this block fails.
            try {
                // Wait for the child to publish the ownership record of its container.
                var owner: RecoveryOwnershipView? = null
                // One deadline covers both the ownership wait and the state wait, so together they
                // have at most 20 seconds.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
                while (owner == null && System.nanoTime() < deadline) {
                    // The stream from Files.list is closed by use. A record is accepted only while
                    // the child is still alive, and the loop retries every 50 ms until one is
                    // found or the deadline passes.
                    owner = Files.list(artifacts).use { paths ->
                        paths.filter { path ->
                            path.fileName.toString().matches(Regex("""container-ownership-[0-9a-f]{32}\.json"""))
                        }.map { path -> deliveryJson.decodeFromString(RecoveryOwnershipView.serializer(), Files.readString(path)) }
                            .filter { process.isAlive }
                            .findFirst().orElse(null)
                    }
                    if (owner == null) Thread.sleep(50)
                }
                // If no record was found before the deadline, the loop leaves owner null and
                // checkNotNull fails the test with an IllegalStateException.
                val ownership = checkNotNull(owner) { "The actual child JVM must durably publish its native ownership" }
                // For a key k, the container is named "colter-delivery-k".
                val container = "colter-delivery-${ownership.key}"

                // Wait until the runtime reports the container in the state the child crashes at.
                var observed: ToolOutputDto? = null
                while (System.nanoTime() < deadline) {
                    // assertIs fails on any non-Ok result. The inspect template prints the
                    // runtime's status string, which must equal the crash point, for example
                    // "created" or "running".
                    val candidate = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                        shell.runControlledDeliveryTest(directory.toFile(), client + listOf(
                            "container", "inspect", "--format", "{{.State.Status}}", container),
                            directory.toFile(), 5_000)
                    ).value
                    if (candidate.exitCode == 0 && candidate.stdoutRedacted.orEmpty().trim() == crashPoint) {
                        observed = candidate
                        break
                    }
                    // Once the child has died, it can no longer bring its container to running, so
                    // the loop stops early and the assertion below fails. For created, polling
                    // continues after the child exits.
                    if (!process.isAlive && crashPoint == "running") break
                    Thread.sleep(50)
                }
                assertTrue(observed != null, "Actual container state $crashPoint must precede physical owner recovery")
                // In the created case the child must exit on its own within 5 seconds with exit
                // value 76, and no container.id file may exist under the job's control directory.
                if (crashPoint == "created") {
                    assertTrue(process.waitFor(5, TimeUnit.SECONDS))
                    assertEquals(76, process.exitValue(), Files.readString(f.store.root.resolve("Artifacts/crash-created.stderr.log")))
                    assertFalse(Files.exists(f.store.root.resolve("State/Isolation/jobs/${ownership.key}/control/container.id")),
                        "The created-container crash must precede durable CID capture")
                } else {
                    // A live native owner keeps its invocation and inputs through recovery.
                    DeliveryIsolatedExecutor(f.store, f.boundary).recoverAbandoned(run, shell)
                    // While the owner is still alive, recovery must write no container-recovery
                    // artifact and must leave the job's inputs directory in place. Only after that
                    // is the child killed.
                    assertFalse(f.store.artifactExists(
                        "Artifacts/${run.id}/container-recovery-${ownership.key}.json"),
                        "A live native owner must retain its invocation")
                    assertTrue(Files.isDirectory(f.store.root.resolve("State/Isolation/jobs/${ownership.key}/inputs")))
                    process.destroyForcibly()
                    assertTrue(process.waitFor(5, TimeUnit.SECONDS))
                }
                // Edited ownership records must be rejected without touching the real container.
                val ownershipRelative = "Artifacts/${run.id}/container-ownership-${ownership.key}.json"
                // The unedited text is kept so it can be restored after the mutations.
                val originalOwnership = f.store.readArtifact(ownershipRelative)
                val ownershipObject = deliveryJson.parseToJsonElement(originalOwnership).jsonObject
                // Adding a pair to the JsonObject's map replaces that field, so each mutation
                // differs from the original in exactly one value: runId, key (32 zeros) or
                // configuration.imageDigest.
                val mutations = listOf(
                    JsonObject(ownershipObject + ("runId" to JsonPrimitive("foreign-colter-run"))),
                    JsonObject(ownershipObject + ("key" to JsonPrimitive("0".repeat(32)))),
                    JsonObject(ownershipObject + ("configuration" to JsonObject(
                        ownershipObject.getValue("configuration").jsonObject +
                            ("imageDigest" to JsonPrimitive("eclipse-temurin@sha256:${"0".repeat(64)}"))
                    )))
                )
                try {
                    for (changedOwnership in mutations) {
                        f.store.saveArtifact(ownershipRelative, changedOwnership.toString())
                        // Each edited record must make recovery throw IllegalArgumentException,
                        // and the container must still be inspectable, with exit code 0,
                        // afterwards.
                        assertFailsWith<IllegalArgumentException> {
                            DeliveryIsolatedExecutor(f.store, f.boundary).recoverAbandoned(run, shell)
                        }
                        val preserved = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                            shell.runControlledDeliveryTest(directory.toFile(), client + listOf(
                                "container", "inspect", container),
                                directory.toFile(), 5_000)
                        ).value
                        assertEquals(0, preserved.exitCode, "Edited ownership must not remove a real container")
                    }
                } finally {
                    // Restoring in finally means the later recovery calls read the genuine record
                    // even when a mutation check failed.
                    f.store.saveArtifact(ownershipRelative, originalOwnership)
                }
                // With the genuine record restored and the child dead, recovery must remove the
                // container. Inspect must then fail with either of the two "no such" messages that
                // runtimes print.
                DeliveryIsolatedExecutor(f.store, f.boundary).recoverAbandoned(run, shell)
                val removed = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                    shell.runControlledDeliveryTest(directory.toFile(), client + listOf(
                        "container", "inspect", container),
                        directory.toFile(), 5_000)
                ).value
                assertTrue(removed.exitCode != 0 && (removed.stderrRedacted.orEmpty().contains("No such container") ||
                    removed.stderrRedacted.orEmpty().contains("No such object")),
                    removed.toString()
                )
                // Successful recovery leaves a container-recovery artifact for the key and deletes
                // the job's inputs directory.
                assertTrue(f.store.artifactExists("Artifacts/${run.id}/container-recovery-${ownership.key}.json"))
                assertFalse(Files.exists(f.store.root.resolve("State/Isolation/jobs/${ownership.key}/inputs")))
                // Records evidence for this crash point, including the child's exit value, which
                // in the running case comes from the forced kill.
                f.store.saveArtifact(
                    "Artifacts/${run.id}/physical-owner-$crashPoint-recovery.json",
                    deliveryJson.encodeToString(
                        MapSerializer(String.serializer(), String.serializer()), mapOf(
                            "ownerExit" to process.exitValue().toString(),
                            "stateBeforeCrash" to crashPoint,
                            "invocation" to ownership.key,
                            "observedAt" to deliveryNow()
                        )
                    )
                )
                if (crashPoint == "created") {
                    // Recreate a container under the same name after recovery: one carrying a
                    // foreign run label must be refused and kept, one carrying this run's label
                    // must be removed.
                    val foreignConfiguration = deliveryJson.decodeFromString(
                        DeliveryIsolationConfiguration.serializer(),
                        f.store.readArtifact("Artifacts/Isolation/runtime.json")
                    )
                    // The foreign label is tried first, then this run's own id, each time under
                    // the container name that recovery has just freed.
                    for (foreignLabel in listOf(true, false)) {
                        // The container is only created, never started. Its entrypoint is timeout,
                        // which kills the 10-second sleep after 15 seconds.
                        val late = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                            shell.runControlledDeliveryTest(directory.toFile(), client + listOf(
                                "container", "create", "--pull=never", "--name", container,
                                "--label", "colter.delivery.run=${if (foreignLabel) "foreign-colter-run" else run.id}",
                                "--network=none", "--read-only", "--cap-drop=ALL",
                                "--security-opt=no-new-privileges", "--user=65532:65532",
                                "--entrypoint=/usr/bin/timeout", foreignConfiguration.imageDigest,
                                "--signal=KILL", "15s", "/bin/sleep", "10"
                            ), directory.toFile(), 10_000)
                        ).value
                        assertEquals(0, late.exitCode, late.toString())
                        val lateId = late.stdoutRedacted.orEmpty().trim()
                        // A successful create prints the full 64-hex container id, and that exact
                        // id is then used for inspect and removal.
                        assertTrue(lateId.matches(Regex("""[0-9a-f]{64}""")))
                        try {
                            if (foreignLabel) {
                                // A name match alone does not let recovery act: with a foreign run
                                // label it must throw and keep the container.
                                assertFailsWith<IllegalArgumentException> {
                                    DeliveryIsolatedExecutor(f.store, f.boundary).recoverAbandoned(run, shell)
                                }
                                val preserved = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                                    shell.runControlledDeliveryTest(directory.toFile(), client + listOf(
                                        "container", "inspect", lateId),
                                        directory.toFile(), 5_000)
                                ).value
                                assertEquals(0, preserved.exitCode, "A foreign run label must not inherit cleanup")
                            } else {
                                // With this run's label, recovery must remove the recreated
                                // container, verified by inspecting its id afterwards.
                                DeliveryIsolatedExecutor(f.store, f.boundary).recoverAbandoned(run, shell)
                                val reconciled = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                                    shell.runControlledDeliveryTest(directory.toFile(), client + listOf(
                                        "container", "inspect", lateId),
                                        directory.toFile(), 5_000)
                                ).value
                                assertTrue(reconciled.exitCode != 0 &&
                                    (reconciled.stderrRedacted.orEmpty().contains("No such container") ||
                                        reconciled.stderrRedacted.orEmpty().contains("No such object")),
                                    reconciled.toString()
                                )
                            }
                        } finally {
                            // Only the foreign-label fixture survives recovery, so remove it here.
                            if (foreignLabel) {
                                // Removing the foreign-label container by id frees the name for
                                // the own-label create in the next iteration, which would
                                // otherwise clash with it.
                                val cleanup = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                                    shell.runControlledDeliveryTest(directory.toFile(), client + listOf(
                                        "container", "rm", "--force", lateId),
                                        directory.toFile(), 10_000)
                                ).value
                                assertEquals(0, cleanup.exitCode, "Remove only the exact controlled foreign-label fixture")
                            }
                        }
                    }
                    // The values written here are fixed strings; this point is reached only after
                    // both label cases passed.
                    f.store.saveArtifact(
                        "Artifacts/${run.id}/late-created-and-foreign-label-proof.json",
                        deliveryJson.encodeToString(
                            MapSerializer(String.serializer(), String.serializer()), mapOf(
                                "invocation" to ownership.key,
                                "fixture" to "DELIBERATE_REAL_PROVIDER_RECREATION_AFTER_RECLAIMED_MARKER",
                                "foreignLabelPreserved" to "true",
                                "lateOwnedContainerRecovered" to "true",
                                "observedAt" to deliveryNow()
                            )
                        )
                    )
                }
            } finally {
                // Kills any child still alive, for example after a failed assertion, so the next
                // crash point starts without it.
                if (process.isAlive) {
                    process.destroyForcibly()
                    assertTrue(process.waitFor(5, TimeUnit.SECONDS))
                }
                // Recovery runs at the end of every iteration, cleaning up whatever that iteration
                // left behind.
                DeliveryIsolatedExecutor(f.store, f.boundary).recoverAbandoned(run, shell)
            }
        }
    }
}
