/*
 * Checks that verification accepts an unaltered trusted probe history and throws
 * IllegalArgumentException for each single tampering of it. One trusted history is built and its
 * execution receipt is decoded. Each case then derives forged artifacts or platform data from that
 * shared baseline and passes them to verify beside the trusted history. The cases cover command
 * edits, timing, exit code, platform digests, missing or extra lifecycle records, and cleanup
 * observations.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class DeliverySandboxBoundaryTest {
    @Test
    fun trusted_baseline_history_rejects_generated_commands_foreign_drivers_late_probes_and_incomplete_lifecycle() {
        val trusted = trustedProbeHistory()
        // Every artifact name below embeds this key, so lookups, removals and additions all target
        // the same container run.
        val key = "d".repeat(32)
        val executionReference = "container-execution-$key.json"
        val original = deliveryJson.decodeFromString<DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt>(
            trusted.artifacts.getValue(executionReference)
        )
        // The baseline must pass first; otherwise the later failures could come from the untouched
        // history rather than from the forgery.
        verify(trusted)
        listOf(
            "app.host.delivery.DeliveryProcessIsolationProbe" to "app.host.delivery.DeliveryGeneratedJunitMain",
            "app.host.delivery.DeliveryProcessIsolationProbe" to "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
            "--network=none" to "--network=bridge",
            "colter.delivery.run=${trusted.run.id}" to "colter.delivery.run=foreign-run",
            "/inputs/${"c".repeat(64)}-driver.jar" to "/inputs/${"e".repeat(64)}-foreign.jar",
            "-Duser.home=/work/temporary" to "-Duser.home=/unowned",
        ).forEach { (expected, replacement) ->
            val generated = original.command.map { if (it == expected) replacement else it }
            val forgedExecution = original.copy(command = generated)
            val forgedForensics = changed(trusted, executionReference, key, forgedExecution)

            assertFailsWith<IllegalArgumentException> {
                verify(trusted, forgedForensics)
            }
        }

        // Only finishedAt changes, so the failure isolates the probe's timing.
        val lateProbe = original.copy(finishedAt = "2026-01-01T00:00:05Z")
        assertFailsWith<IllegalArgumentException> {
            verify(
                trusted,
                changed(trusted, executionReference, key, lateProbe)
            )
        }

        // Only the exit code changes, from the trusted output to 1.
        val driftedOutput = original.copy(output = original.output.copy(exitCode = 1))
        assertFailsWith<IllegalArgumentException> {
            verify(
                trusted,
                changed(trusted, executionReference, key, driftedOutput)
            )
        }

        assertFailsWith<IllegalArgumentException> {
            verify(
                trusted,
                platform = trusted.platform.copy(artifacts = trusted.platform.artifacts.mapValues { "e".repeat(64) })
            )
        }


        // Each lifecycle record is removed in turn, and any single gap must fail.
        listOf("ownership", "execution-start", "host-execution-ended", "job-reclaimed", "cleanup-observation").forEach { phase ->
            assertFailsWith<IllegalArgumentException> {
                verify(
                    trusted,
                    trusted.artifacts - "container-$phase-$key.json"
                )
            }
        }

        assertFailsWith<IllegalArgumentException> {
            verify(
                trusted,
                trusted.artifacts + ("container-execution-interrupted-$key.json" to "{}")
            )
        }


        assertFailsWith<IllegalArgumentException> {
            verify(
                trusted,
                trusted.artifacts + ("container-execution-${"e".repeat(32)}.json" to trusted.artifacts.getValue(executionReference))
            )
        }

        assertFailsWith<IllegalArgumentException> {
            verify(
                trusted,
                trusted.artifacts + ("container-cleanup-observation-$key.json" to deliveryJson.encodeToString(
                    ToolOutputDto(1, "", "Permission denied", emptyList())
                ))
            )
        }


        assertFailsWith<IllegalArgumentException> {
            verify(
                trusted,
                trusted.artifacts + ("container-cleanup-observation-$key.json" to deliveryJson.encodeToString(
                    ToolOutputDto(0, "${"f".repeat(64)}\t${trusted.configuration.imageDigest}\tforeign-run\t/colter-delivery-$key", "", emptyList())
                ))
            )
        }
    }

}
