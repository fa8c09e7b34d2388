/*
 * Provides a scripted DeliveryWorkerPort driven by a shared orchestration test harness. Most calls
 * append a tagged string to harness.actions so tests can assert call order. Harness fields inject
 * thrown gates, verdict counters and failing tests. The recovery verifiers assert run
 * preconditions before recording, and propose and test write artifacts to the fixture store and
 * return receipts.
 */
package app.host.delivery

import app.shared.contracts.http.ToolOutputDto

import java.nio.file.Files

import kotlin.collections.setOf
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Deterministic model port for orchestration tests. */
internal class FakeDeliveryWorkerPort(context: DeliveryOrchestratorTest.Harness, private val ids: List<String>) : DeliveryWorkerPort {
    private val harness = context
    override fun verifyTestedRecovery(run: DeliveryRun) {
        assertTrue(DeliveryWorkerRuntime.isTestedContextRefusal(run))
        harness.actions += "verify-tested-workers:${run.mission.itemId}"
    }

    override fun verifyUnimplementedRecovery(run: DeliveryRun) {
        // No changes, receipts, final SHA or pull request are allowed; a configured gate is thrown
        // only after these checks pass and before the action is recorded.
        assertTrue(run.changedPaths.isEmpty() && run.testReceipts.isEmpty()); assertNull(run.sourceFinalSha); assertNull(run.pullRequest)
        harness.unimplementedRecoveryGate?.let { throw it }
        harness.actions += "verify-unimplemented:${run.mission.itemId}"
    }
    override fun verifyReadOnlyRecovery(run: DeliveryRun) {
        assertTrue(run.currentStep in setOf(DeliveryStep.ARCHITECT, DeliveryStep.IMPLEMENT, DeliveryStep.BUILD))
        // The BUILD step always passes; ARCHITECT or IMPLEMENT must be a restored builder refusal
        // or hold only architect artifacts.
        assertTrue(
            run.currentStep == DeliveryStep.BUILD ||
                DeliveryWorkerRuntime.isRestoredBuilderProposalRefusal(run) ||
                DeliveryWorkerRuntime.isRestoredBuilderVerdictRefusal(run) ||
                run.workerArtifacts.keys.all { it == "ARCHITECT" },
        ); harness.actions += "verify-read-only-worker:${run.mission.itemId}"
    }
    override fun recover(run: DeliveryRun) {
        harness.actions += "recover:${run.mission.itemId}"
        // The action is recorded before the gate throws, so tests see attempted recoveries that
        // fail.
        harness.recoveryGate?.let { throw it }
    }
    override fun propose(run: DeliveryRun, role: WorkerRole, feedback: String): DeliveryWorkerReceipt {
        // The tester gate fires only for the first id, before anything is recorded.
        if (role == WorkerRole.TESTER && run.mission.itemId == ids.first()) harness.testerInputGate?.let { throw it }
        harness.actions += "model:$role:${run.mission.itemId}:${run.repairCount}:${run.currentStep}"
        harness.proposalFeedback += Triple(role, run.repairCount, feedback)
        if (role == WorkerRole.BUILDER && harness.refuseBuilderSource) throw DeliveryGate(DeliveryState.FAILED_RETRYABLE, "CONTROLLED_EMPTY_SOURCE_PROPOSAL", true)
        if (harness.refuseSourceContext && role == WorkerRole.EVIDENCE_REVIEWER && run.currentStep == DeliveryStep.BUILD)
            throw IllegalArgumentException("Bounded model context exceeded")
        harness.modelGate?.let { throw it }
        // Pausing is one-shot: the flag is cleared, the store is marked paused, and BLOCKED_HUMAN
        // is thrown.
        if (harness.pauseDuringModel) { harness.pauseDuringModel = false; harness.fixture.store.update { it.copy(paused = true) }; throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Runner paused") }
        // Counters post-decrement and short-circuit per role. With rejectArchitects=1 and
        // reviseArchitects=1, architect calls give BLOCKED (1→0), then REVISE (reject 0→-1, revise
        // 1→0), then APPROVE.
        val verdict = when {
            role == WorkerRole.ARCHITECT && harness.rejectArchitects-- > 0 -> "BLOCKED"
            role == WorkerRole.ARCHITECT && harness.reviseArchitects-- > 0 -> "REVISE"
            role == WorkerRole.BUILDER && harness.reviseBuilders-- > 0 -> "REVISE"
            role == WorkerRole.BUILDER && harness.rejectBuilders-- > 0 -> "BLOCKED"
            role == WorkerRole.EVIDENCE_REVIEWER -> if (harness.rejectReviews-- > 0) "REVISE" else "APPROVE"
            else -> "APPROVE"
        }
        // A non-blocked builder proposes src/Feature.kt, with empty content on REVISE. REVISE adds
        // a role-named detail, and a blocked builder adds a decline reason.
        val proposal = DeliveryWorkerProposal(role, "CONTROLLED_TEST_FIXTURE", verdict,
            if (role == WorkerRole.BUILDER && verdict != "BLOCKED")
                listOf(DeliverySourceChange("src/Feature.kt", "MISSING", if (verdict == "REVISE") "" else "class Feature"))
            else emptyList(),
            if (verdict == "REVISE") listOf("CONTROLLED_CORRECTABLE_DETAIL_$role") else if (role == WorkerRole.BUILDER && verdict == "BLOCKED") listOf("CONTROLLED_DECLINED_UNIMPLEMENTED_SOURCE") else emptyList())
        // The id hashes run, role, step and repair count, so identical retries get the same id.
        val receipt = DeliveryWorkerReceipt("worker-${deliveryHash("${run.id}:$role:${run.currentStep}:${run.repairCount}").take(20)}", "work-fixture", proposal, 100, 50, "fixture-model", harness.clock.toString())
        harness.fixture.store.saveArtifact(workerArtifact(run, role), deliveryJson.encodeToString(receipt)); return receipt
    }
    /**
     * The proposal's change paths are reported as applied without touching any file.
     */
    override fun apply(run: DeliveryRun, proposal: DeliveryWorkerReceipt): List<String> { harness.actions += "apply:${run.mission.itemId}:${run.repairCount}"; return proposal.proposal.changes.map { it.path } }
    override fun test(run: DeliveryRun, command: List<String>, snapshotHash: String): DeliveryTestReceipt {
        harness.actions += "test:${run.mission.itemId}:${run.repairCount}"
        // With failTests=2, the first two calls exit 1 and later calls exit 0.
        val exit = if (harness.failTests-- > 0) 1 else 0
        val summary = DeliveryExecutedTestSummary(1, 1, if (exit == 0) 1 else 0, if (exit == 0) 0 else 1, 0, 0, 0, listOf("app.host.fixture.FeatureTest#acceptance"), if (exit == 0) emptyList() else listOf("CONTROLLED_COMPILER_TYPE_ERROR"))
        // testCommandCatalogue sets the length of the repeated "C" argument, letting tests size
        // the command catalogue.
        val commands = listOf(listOf("controlled-compiler", "C".repeat(harness.testCommandCatalogue)))
        val result = DeliveryConfinedTestResult(command, commands, listOf(ToolOutputDto(exit, stderr = if (exit == 0) "" else harness.testStderr)), summary, exit)
        // The receipt hash is taken from the bytes actually written, so it matches even after
        // testArtifactTransform alters the stored result.
        val file = harness.fixture.store.saveArtifact("Artifacts/${run.id}/fixture-test-${run.repairCount}.json", deliveryJson.encodeToString(harness.testArtifactTransform(result)))
        return DeliveryTestReceipt(command, exit, file.toString(), deliveryHash(Files.readAllBytes(file)), snapshotHash, harness.clock.toString(), summary, commands)
    }
    /**
     * A constant hash, identical for every run.
     */
    override fun snapshot(run: DeliveryRun): String = deliveryHash("controlled-fixture-snapshot")
    override fun rollback(run: DeliveryRun) { harness.actions += "rollback:${run.mission.itemId}" }
}
