package app.host.delivery

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

private suspend fun DeliveryOrchestratorTest.continuationFailureSweep() {
    val harness = this.Harness(temporary, listOf("COL-TEST-A"))
    // The base admission is expired, so only a continuation request can move it forward.
    val pristine = harness.expiredAdmission()
    val original = pristine.copy(
        state = DeliveryState.BLOCKED_INTERNAL,
        step = DeliveryStep.IMPLEMENT,
        steps = setOf(DeliveryStep.DISCOVER, DeliveryStep.ARCHITECT),
        retryLimit = pristine.mission.contract.budget.retryLimit,
        acceptedRefs = listOf("controlled-accepted-architect"),
        blocker = DeliveryBlocker(
            state = DeliveryState.FAILED_RETRYABLE,
            reason = "Canonical delivery proposal execution failed: CONTROLLED_TIMEOUT",
        ),
        workerArtifacts = mapOf("ARCHITECT" to "CONTROLLED_ACCEPTED_ARCHITECTURE"),
        invocationReservations = mapOf(
            "controlled-failed-builder" to DeliveryInvocationReservation(
                model = "fixture-model",
                tokenLimit = 1_000,
                costLimitCents = 500,
                state = DeliveryInvocationUsageState.INVOKED,
            )
        ),
    )
    // The request is built from the unchanged run, so every later mutation differs from what it
    // expects.
    val request = harness.continuationRequest(original)
    // Any drift from the stored run must make the continuation request conflict and leave the store as saved.
    listOf(
        original.copy(updatedAt = harness.clock.toString()),
        original.copy(changedFiles = listOf("src/Feature.kt")),
        original.copy(workerArtifacts = original.workerArtifacts + ("BUILDER" to "CONTROLLED_PROPOSAL")),
        original.copy(receipts = listOf(DeliveryTestReceipt(listOf("controlled"), 0, "unverified", "a".repeat(64), "b".repeat(64), harness.clock.toString()))),
    ).forEach { changed ->
        harness.fixture.store.saveRun(changed)
        // A conflict must surface as a DeliveryGate in STATE_CONFLICT, not as a retry or any other
        // failure.
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            assertFailsWith<DeliveryGate> { harness.runner().continueAdmission(changed.id, request) }.state,
        )
        // The store must still hold exactly the saved drifted run, with nothing rewritten or
        // appended.
        assertEquals(listOf(changed), harness.fixture.store.read().runs)
    }
    // No model may be invoked on any conflict path, even though a builder reservation is recorded
    // as INVOKED.
    assertTrue(harness.actions.none { it.startsWith("model:") })
}
