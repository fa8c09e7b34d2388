/*
 * Tests that two sandbox checks refuse tampered evidence. The first test builds a failed execution
 * history, confirms verifyFailedExecution accepts it, then expects IllegalArgumentException for
 * truncated invocations, altered outputs, replaced artifact values, missing container records and
 * an edited ownership record. The second copies two fixture sources into a retained compiler
 * directory and checks that requireRetainedCompilerSource returns their paths without touching
 * them. It then refuses an extra source, changed content, a class file and a junit report, undoing
 * each change before the next case.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class DeliverySandboxBoundaryTest {
    @Test
    fun failed_execution_history_refuses_omitted_executions_altered_outputs_inputs_identity_and_cleanup() {
        val history = failedExecutionHistory()
        verifyFailedExecution(history)
        // Keeping only the first invocation must fail, so the whole invocation list is checked,
        // not just a prefix.
        assertFailsWith<IllegalArgumentException> { verifyFailedExecution(history, invocations = history.invocations.take(1)) }
        assertFailsWith<IllegalArgumentException> { verifyFailedExecution(history, invocations = history.invocations.map { it.copy(output = it.output.copy(0)) }) }
        assertFailsWith<IllegalArgumentException> {
            verifyFailedExecution(
                history,
                invocations = history.invocations.map { invocation -> invocation.copy(platform = invocation.platform.copy(artifacts = invocation.platform.artifacts.mapValues { "a".repeat(64) })) },
            )
        }
        // Two 32-digit container identifiers are tried; for each, removing any one of the four
        // lifecycle records must be refused.
        listOf("8".repeat(32), "9".repeat(32)).forEach { second ->
            listOf("execution-start", "host-execution-ended", "job-reclaimed", "cleanup-observation").forEach { name ->
                assertFailsWith<IllegalArgumentException> { verifyFailedExecution(history, artifacts = history.artifacts - "container-$name-$second.json") }
            }
            // A retained ownership record with an altered field must be refused.
            val ownerReference = "container-ownership-$second.json"
            val owner = deliveryJson.decodeFromString(DeliveryIsolatedExecutor.DeliveryIsolatedOwnership.serializer(), history.artifacts.getValue(ownerReference))
            // The record is decoded, given a heartbeat of 999 and re-encoded under the same
            // artifact name, so only that field differs.
            assertFailsWith<IllegalArgumentException> { verifyFailedExecution(history, artifacts = history.artifacts + (ownerReference to deliveryJson.encodeToString(DeliveryIsolatedExecutor.DeliveryIsolatedOwnership.serializer(), owner.copy(heartbeatAtMillis = 999L)))) }
        }
    }

    @Test
    fun retained_compiler_source_rejects_drift_extra_files_class_output_and_generated_junit_reports() {
        val fixture = DeliveryFixture(temporary)
        val paths =
            listOf(
                "services/host/src/main/kotlin/app/host/fixture/Owned.kt",
                "services/host/src/test/kotlin/app/host/fixture/OwnedTest.kt",
            )
        paths.forEach { path ->
            val file = fixture.repo.resolve(path)
            Files.createDirectories(file.parent)
            // Each file holds a package line and a class named after the file, so Owned.kt
            // declares class Owned.
            Files.writeString(file, "package app.host.fixture\nclass ${file.fileName.toString().removeSuffix(".kt")}\n")
        }
        // The snapshot is captured from the repository before copying, so the retained copies are
        // judged against it.
        val snapshot = DeliverySourceSnapshot.capture(fixture.repo, paths, fixture.boundary)
        val baseRun = fixture.run()
        val run =
            baseRun.copy(
                mission = baseRun.mission.copy(contract = baseRun.mission.contract.copy(paths = paths)),
            )
        val directory = fixture.operational.resolve("retained-compiler")
        Files.createDirectories(directory.resolve("classes"))
        val inputs =
            paths.map { path ->
                directory.resolve("source/${path.substringAfter("/kotlin/")}").also { destination ->
                    Files.createDirectories(destination.parent)
                    Files.copy(fixture.repo.resolve(path), destination)
                }
            }
        val sandbox = DeliveryTestSandbox(fixture.config(), fixture.store, fixture.boundary)
        assertEquals(inputs.map(Path::toString), sandbox.requireRetainedCompilerSource(run, directory, snapshot))

        // A repeated check must leave the modification time unchanged, showing that verification
        // does not rewrite the retained sources.
        val firstModified = Files.getLastModifiedTime(inputs.first())
        sandbox.requireRetainedCompilerSource(run, directory, snapshot)
        assertEquals(firstModified, Files.getLastModifiedTime(inputs.first()))

        val extra = Files.writeString(inputs.first().resolveSibling("Extra.kt"), "package app.host.fixture\n")
        assertFailsWith<IllegalArgumentException> { sandbox.requireRetainedCompilerSource(run, directory, snapshot) }
        Files.delete(extra)

        val original = Files.readAllBytes(inputs.first())
        Files.writeString(inputs.first(), "changed retained source")
        assertFailsWith<IllegalArgumentException> { sandbox.requireRetainedCompilerSource(run, directory, snapshot) }
        // The original bytes are restored so the next case fails only because of its own change.
        Files.write(inputs.first(), original)

        val compiledClass = Files.writeString(directory.resolve("classes/partial.class"), "CONTROLLED_PARTIAL_CLASS")
        assertFailsWith<IllegalArgumentException> { sandbox.requireRetainedCompilerSource(run, directory, snapshot) }
        Files.delete(compiledClass)

        // This report is left in place because it is the last case.
        Files.writeString(directory.resolve("junit.json"), "{}")
        assertFailsWith<IllegalArgumentException> { sandbox.requireRetainedCompilerSource(run, directory, snapshot) }
    }
}
