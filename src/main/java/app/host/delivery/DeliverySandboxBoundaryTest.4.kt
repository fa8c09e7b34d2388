/*
 * Exercises verifyStep17 against a failed-compiler history by giving it the stored map of JSON
 * artifacts with one change at a time, and expects each variant to throw IllegalArgumentException.
 * Each altered record is made by decoding a stored receipt or ownership record with deliveryJson,
 * copying it with one field changed and encoding it back under the same key, so the intended
 * change is the only difference from the baseline. repeatedProbe builds a full set of six
 * lifecycle artifacts for a new container key, using the same container-<kind>-<key>.json naming
 * that the test relies on.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import kotlin.test.assertFailsWith
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Test

// This file shows part 4 of 14 of the class DeliverySandboxBoundaryTest. This part holds the
// failed-compiler recovery test, which alters stored execution artifacts and checks that each
// altered variant is rejected, and a helper that builds the repeated probe artifacts.
// Members used here and declared in other parts:
//   private fun failedCompilerHistory(): FailedCompilerHistory
//   private fun verifyStep17(f: FailedCompilerHistory, artifacts: Map<String, String> = f.artifacts, result: DeliveryConfinedTestResult = f.result)
//   private class FailedCompilerHistory
class DeliverySandboxBoundaryTest {
    @Test
    fun failed_compiler_recovery_rejects_successful_tests_altered_inputs_foreign_parent_and_incomplete_lifecycle() {
        val f = failedCompilerHistory()
        // All artifacts of this history share this 32-character key suffix, so the receipt,
        // ownership and lifecycle records are looked up as container-<kind>-$key.json.
        val key = "f".repeat(32)
        val receiptRef = "container-execution-$key.json"
        val receipt = deliveryJson.decodeFromString(
            DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(), f.artifacts.getValue(receiptRef),
        )
        // Each pair swaps one command token: the compiler entry point for a generated JUnit main,
        // no networking for bridge networking, or the driver jar input for a jar with another
        // hash-like name. The map only replaces tokens that equal the removed string exactly.
        for ((removed, added) in listOf(
            "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler" to "app.host.delivery.DeliveryGeneratedJunitMain",
            "--network=none" to "--network=bridge",
            "/inputs/${"c".repeat(64)}-driver.jar" to "/inputs/${"a".repeat(64)}-foreign.jar",
        )) {
        val mutatedReceipt = receipt.copy(command = receipt.command.map { if (it == removed) added else it })
        // The start record is rewritten with the same altered command, and the result's commands
        // are set to it as well, so start, receipt and result all agree and the command content is
        // what gets checked.
        val mutatedState = f.artifacts + (receiptRef to deliveryJson.encodeToString(
            DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(), mutatedReceipt,
        )) + ("container-execution-start-$key.json" to deliveryJson.encodeToString(
            DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart.serializer(),
            DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart(f.probe.configuration, mutatedReceipt.command, "2026-01-01T00:00:06Z"),
        ))
        assertFailsWith<IllegalArgumentException> {
            verifyStep17(f, mutatedState, result = f.result.copy(commands = listOf(mutatedReceipt.command)))
        }
        }
        // A receipt with exit code 0 is paired with a result whose outputs and exit code match it,
        // so the history shows a successful test run instead of the failed compile it records.
        val successfulTest = receipt.copy(output = receipt.output.copy(exitCode = 0))
        assertFailsWith<IllegalArgumentException> {
            verifyStep17(
                f,
                f.artifacts + (receiptRef to deliveryJson.encodeToString(
                    DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(), successfulTest,
                )),
                result = f.result.copy(outputs = listOf(successfulTest.output), exitCode = 0),
            )
        }
        // Only the result summary changes here: it reports one passed and one failed test, while
        // every stored artifact stays as it was.
        assertFailsWith<IllegalArgumentException> {
            verifyStep17(
                f,
                result = f.result.copy(summary = DeliveryExecutedTestSummary(
                    passed = 1, failed = 1, generatedTestCount = 1, reportedTests = 0,
                    skipped = 0, errored = 0, undeclaredTests = 0, executableIds = listOf("CONTROLLED"),
                    emptyList(),
                )),
            )
        }
        val ownershipRef = "container-ownership-$key.json"
        val ownership = deliveryJson.decodeFromString(
            DeliveryIsolatedExecutor.DeliveryIsolatedOwnership.serializer(), f.artifacts.getValue(ownershipRef),
        )
        // The ownership record gets a different pid and keeps every other field, so that field
        // alone separates it from the baseline.
        assertFailsWith<IllegalArgumentException> {
            verifyStep17(f, f.artifacts + (ownershipRef to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedOwnership.serializer(), ownership.copy(pid = 999),
            )))
        }
        // Each lifecycle record is removed in turn, for example "execution-start" removes
        // container-execution-start-$key.json. The history must be rejected when any one of the
        // four is missing.
        for (absent in listOf(
            "execution-start", "host-execution-ended", "job-reclaimed", "cleanup-observation",
        )) {
            assertFailsWith<IllegalArgumentException> { verifyStep17(f, f.artifacts - "container-$absent-$key.json") }
        }
        // An interrupted marker is added next to the complete lifecycle. Its body is only an empty
        // JSON object, so the presence of the key is what is being tested.
        assertFailsWith<IllegalArgumentException> {
            verifyStep17(f, f.artifacts + ("container-execution-interrupted-$key.json" to "{}"))
        }
        // Only the receipt's end time moves, so it no longer agrees with the other records, which
        // still carry their original times.
        assertFailsWith<IllegalArgumentException> {
            verifyStep17(f, f.artifacts + (receiptRef to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(),
                receipt.copy(endedAt = "2026-01-01T01:00:00Z"),
            )))
        }
    }

    /**
     * Builds the six artifacts of one more probe run under the given key, with began stamped on
     * the start record and ended stamped on the receipt and on both end-of-run markers.
     */
    private fun repeatedProbe(f: FailedCompilerHistory, key: String, began: String, ended: String): Map<String, String> {
        val baseKey = "d".repeat(32)
        // The command comes from the probe's receipt stored under a base key of 32 'd' characters.
        // Each occurrence of that base key inside a token is replaced, so container names and
        // paths point at the new key.
        val command = deliveryJson.decodeFromString(
            DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(),
            f.probe.artifacts.getValue("container-execution-$baseKey.json"),
        ).command.map { it.replace(baseKey, key) }
        // The cleanup observation records exit code 1 with a stderr line naming the container
        // under the new key, and the ownership record reuses the probe's configuration and run id
        // as owner token.
        return mapOf(
            "container-ownership-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedOwnership.serializer(),
                DeliveryIsolatedExecutor.DeliveryIsolatedOwnership(
                    epoch = 1, configuration = f.probe.configuration, ownerToken = f.probe.run.id,
                    containerId = key, pid = 456, startedAt = "2025-12-31T23:59:00Z",
                ),
            ),
            "container-execution-start-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart.serializer(),
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart(f.probe.configuration, command, began),
            ),
            "container-execution-$key.json" to deliveryJson.encodeToString(
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt.serializer(),
                DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt(
                    f.probe.configuration, command,
                    ToolOutputDto(0, "OWNED_PROCESS_CANARY_ISOLATED\n", stderr = "", emptyList()), ended,
                ),
            ),
            "container-host-execution-ended-$key.json" to deliveryJson.encodeToString(
                kotlinx.serialization.builtins.MapSerializer(
                    String.serializer(),
                    String.serializer(),
                ),
                mapOf("disposition" to "HOST_EXECUTION_ENDED", "observedAt" to ended),
            ),
            "container-job-reclaimed-$key.json" to deliveryJson.encodeToString(
                kotlinx.serialization.builtins.MapSerializer(
                    String.serializer(),
                    String.serializer(),
                ),
                mapOf(
                    "disposition" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED",
                    "observedAt" to ended,
                ),
            ),
            "container-cleanup-observation-$key.json" to deliveryJson.encodeToString(
                ToolOutputDto.serializer(),
                ToolOutputDto(
                    exitCode = 1, stdout = "",
                    stderr = "No such container: colter-delivery-$key",
                    emptyList(),
                ),
            ),
        )
    }

}
