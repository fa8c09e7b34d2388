/*
 * Test helper for a writer worker's receive step: it rewrites the baseline file, records one
 * controlled Gradle validation artifact per first-turn check, waits for an approving security
 * review, sets the acceptance flag, then suspends until cancelled.
 */
package app.host.delivery

import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.awaitCancellation

private suspend fun receiveWriterRelease(
    worker: DeliveryNativeWriterWorker,
    f: DeliverySerializedWritersTest.Fixture,
    workerRef: String,
    baseline: DeliverySourceChange,
    changed: DeliverySourceChange,
    request: DeliveryNativeWorkerRequest,
    finalAccepted: Ref.BooleanRef,
    directory: String,
): DeliveryWriterRelease = worker.receive(f.plan, workerRef) { _, admission ->
    Files.writeString(f.selected.resolve(baseline.path), changed.content)
    val source = DeliveryNativeWriterWorker.boundedSources(request, f.selected, f.f.boundary)
    // Maps each artifact reference to the hash of its stored content; three checks yield
    // precommit-0-0 through precommit-0-2, and no checks yield an empty map.
    val precommits = f.plan.turns.first().checks.indices.associate { index ->
        val result = f.shell.run(
            f.selected.toFile(),
            listOf("./gradlew", ":apps:mobile:controlled"),
        ).let { assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(it).value }
        val precommit = DeliveryWriterValidationResult(
            result,
            listOf("./gradlew", ":apps:mobile:controlled"),
            "CONTROLLED_EXECUTED_FIXTURE_NOT_REAL_MOBILE_BUILD",
            "0".repeat(64),
            emptyMap(),
        )
        val reference = "$directory/precommit-0-$index.json"
        f.f.store.saveArtifact(reference, deliveryJson.encodeToString(DeliveryWriterValidationResult.serializer(), precommit))
        // The hash comes from the content read back from the store, not from the locally encoded
        // string.
        reference to deliveryHash(f.f.store.readArtifact(reference))
    }
    // Waits up to 10 000 ms; the assertions below throw unless the security reviewer approved.
    val finalReview = worker.awaitFinalReview(f.plan, request, admission, source, precommits, timeoutMillis = 10_000)
    assertEquals("APPROVE", finalReview.verdict)
    assertEquals(WorkerRole.SECURITY_REVIEWER, finalReview.role)
    // The flag is shared with awaitFinalAccepted's polling loop.
    finalAccepted.element = true
    awaitCancellation()
}
