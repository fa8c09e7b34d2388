/*
 * Builds a failed-execution history fixture and checks that
 * DeliveryIsolatedExecutor.requireFailedExecutionHistory accepts it and rejects altered versions.
 * failedExecutionHistory starts from failedCompilerHistory and adds a second retained invocation
 * that runs in a container. It also adds that invocation's container receipts and two
 * repeatedProbe artifact sets. verifyFailedExecution passes the fixture to the validator, with an
 * optional artifact map or invocation list in place of the fixture's own. The tests call it on the
 * fixture as built and on altered copies.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

class DeliverySandboxBoundaryTest {

    /**
     * Reuses the first invocation's platform and execution output, so the two invocations differ
     * only in directory, compiler arguments and executed command.
     */
    private fun failedExecutionHistory(): FailedExecutionHistory {
        val f = failedCompilerHistory()
        // The second invocation gets a sibling directory, and every compiler argument that
        // mentions the old directory path is rewritten to name the new one.
        val directory = f.directory.resolveSibling("controlled-retained-compiler-second")
        val compiler = f.compiler.map {
            it.replace(f.directory.toString(), directory.toString())
        }
        // Every second-run artifact file name ends in this 32-character key, so the validator can
        // group the files by execution.
        val key = "9".repeat(32)
        // Each platform artifact is addressed by its hash-prefixed file name under /inputs.
        val inputs = f.platform.artifacts.mapValues { (file, hash) ->
            "/inputs/$hash-${Path.of(file).fileName}"
        }
        // The isolated child command is wrapped in the container command that becomes this
        // invocation's executed command.
        val child = DeliveryIsolatedExecutor.isolatedChild(compiler, directory, inputs)
        val isolatedCommand = DeliveryIsolatedExecutor.containerCommand(
            root = f.probe.root,
            configuration = f.probe.configuration,
            runId = f.probe.run.id,
            executionKey = key,
            child = child,
            containerTimeoutMs = f.probe.run.mission.contract.budget.timeBudgetMs.coerceAtMost(600_000L),
        )
        // single() throws unless the compiler run recorded exactly one output.
        val execution = f.result.outputs.single()
        // Six records for the container run under key: ownership, execution start, execution
        // receipt, host end, job reclaim and a cleanup observation reporting that no container
        // with that name exists.
        val secondArtifacts = mapOf(
            "container-ownership-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedOwnership.serializer(),
                DeliveryIsolatedExecutor.DeliveryIsolatedOwnership(
                    kind = 1,
                    configuration = f.probe.configuration,
                    runId = f.probe.run.id,
                    executionKey = key,
                    containerWorkerPid = 456L,
                    observedAt = "2025-12-31T23:59:00Z",
                ),
            ),
            "container-execution-start-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart.serializer(),
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart(
                    configuration = f.probe.configuration,
                    command = isolatedCommand,
                    startedAt = "2026-01-01T00:00:14Z",
                ),
            ),
            "container-execution-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(),
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt(
                    configuration = f.probe.configuration,
                    command = isolatedCommand,
                    execution = execution,
                    observedAt = "2026-01-01T00:00:16Z",
                ),
            ),
            "container-host-execution-ended-$key.json" to deliveryJson.encodeToString(
                mapOf(
                    "disposition" to "HOST_EXECUTION_ENDED",
                    "observedAt" to "2026-01-01T00:00:16Z",
                ),
            ),
            "container-job-reclaimed-$key.json" to deliveryJson.encodeToString(
                mapOf(
                    "disposition" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED",
                    "observedAt" to "2026-01-01T00:00:16Z",
                ),
            ),
            "container-cleanup-observation-$key.json" to deliveryJson.encodeToString(
                ToolOutputDto(1, "", "No such container: colter-delivery-$key", emptyList()),
            ),
        )
        // This is the key that the second test strips and replaces to try other probe timings.
        val lastExecutionKey = "8".repeat(32)
        // With Map plus, a later map wins on a shared key, so these probe artifacts override any
        // same-named entries from the compiler history.
        val artifacts = f.artifacts + secondArtifacts +
            repeatedProbe(
                f,
                "e".repeat(32),
                "2026-01-01T00:00:05.100Z",
                "2026-01-01T00:00:05.500Z",
            ) +
            repeatedProbe(
                f,
                lastExecutionKey,
                "2026-01-01T00:00:11Z",
                "2026-01-01T00:00:12Z",
            )
        // Both invocations carry the same execution output; only the second uses the isolated
        // container command.
        return FailedExecutionHistory(
            compiler = f,
            invocations = listOf(
                DeliveryRetainedInvocation(
                    f.platform,
                    f.directory,
                    f.compiler,
                    f.result.executedCommands.single(),
                    execution,
                ),
                DeliveryRetainedInvocation(
                    f.platform,
                    directory,
                    compiler,
                    isolatedCommand,
                    execution,
                ),
            ),
            artifacts = artifacts,
        )
    }

    /**
     * Each default takes the fixture's own value, so a caller can replace only the artifacts or
     * only the invocations.
     */
    private fun verifyFailedExecution(
        f: FailedExecutionHistory,
        artifacts: Map<String, String> = f.artifacts,
        invocations: List<DeliveryRetainedInvocation> = f.invocations,
    ) = DeliveryIsolatedExecutor.requireFailedExecutionHistory(
        f.compiler.probe.root,
        f.compiler.probe.run,
        f.compiler.probe.platform,
        f.compiler.probe.configuration,
        invocations,
        f.compiler.probe.generationStartedAt,
        artifacts,
    )

    @Test
    fun `failed execution history preserves repeated exact trusted probes before actual source invocations`() {
        val f = failedExecutionHistory()
        // Keeps the map so the test can assert that verification leaves the artifacts unchanged.
        val original = f.artifacts
        verifyFailedExecution(f)
        assertEquals(original, f.artifacts)
        // The first invocation's directory must not exist once verification has finished.
        assertFalse(Files.exists(f.compiler.directory))
    }

    @Test
    fun `failed execution history refuses late overlapping duplicate and generated admission probes`() {
        val f = failedExecutionHistory()
        val last = "8".repeat(32)
        // Drops every file for the last probe key, so the replacement probe below is the only one
        // under that key.
        val withoutLast = f.artifacts.filterKeys { !it.endsWith("-$last.json") }
        // Each began/ended pair replaces the last probe's time window, and the validator must
        // reject both.
        listOf(
            "2026-01-01T00:00:17Z" to "2026-01-01T00:00:18Z",
            "2026-01-01T00:00:07Z" to "2026-01-01T00:00:09Z",
        ).forEach { (began, ended) ->
            assertFailsWith<IllegalArgumentException> {
                verifyFailedExecution(
                    f,
                    withoutLast + repeatedProbe(f.compiler, last, began, ended),
                )
            }
        }
        // Adds an extra probe under a new key while keeping all the existing artifacts, and this
        // must be rejected.
        assertFailsWith<IllegalArgumentException> {
            verifyFailedExecution(
                f,
                f.artifacts + repeatedProbe(
                    f.compiler,
                    "7".repeat(32),
                    "2026-01-01T00:00:05.600Z",
                    "2026-01-01T00:00:05.800Z",
                ),
            )
        }
        // Swaps the worker class in both the receipt and the start record of the last probe, so
        // the two records agree with each other but name a different worker.
        run {
            val ref = "container-execution-$last.json"
            val receipt = deliveryJson.decodeFromString(
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(),
                f.artifacts.getValue(ref),
            )
            val wrongWorker = receipt.command.map {
                if (it == "app.host.delivery.DeliveryProcessIsolationProbe") {
                    "app.host.delivery.DeliveryGeneratedJunitMain"
                } else {
                    it
                }
            }
            assertFailsWith<IllegalArgumentException> {
                verifyFailedExecution(
                    f,
                    f.artifacts + (ref to deliveryJson.encodeToString(
                        DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(),
                        receipt.copy(command = wrongWorker),
                    )) + ("container-execution-start-$last.json" to deliveryJson.encodeToString(
                        DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart.serializer(),
                        DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart(
                            configuration = f.compiler.probe.configuration,
                            command = wrongWorker,
                            startedAt = "2026-01-01T00:00:11Z",
                        ),
                    )),
                )
            }
        }
        // Removing every artifact for the key of 32 "d" characters must make verification fail.
        assertFailsWith<IllegalArgumentException> {
            verifyFailedExecution(
                f,
                f.artifacts.filterKeys { !it.endsWith("-${"d".repeat(32)}.json") },
            )
        }
    }

}
