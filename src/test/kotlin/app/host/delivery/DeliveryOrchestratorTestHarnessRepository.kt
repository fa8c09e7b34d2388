/*
 * Stands in for the repository port in orchestrator tests. It reports a fixed checkout snapshot
 * and records each call as a string in harness.actions. Harness fields inject failures at
 * preparation, restoration, commit, release and workflow lookup. Recovery and commit checks call
 * assertTrue on the run, so a run that reaches them in the wrong state fails the test.
 */
package app.host.delivery

import kotlin.test.assertTrue

internal class DeliveryOrchestratorTestHarnessRepository(
  private val harness: DeliveryOrchestratorTest.Harness,
) : DeliveryRepositoryPort {
  override fun checkoutSnapshot(): Map<String, String> = mapOf(
    "repository" to harness.config.repositoryName,
    "repositoryId" to "controlled-repository",
    "worktreeId" to "controlled-worktree",
    "worktree" to harness.fixture.repo.toString(),
    "head" to harness.currentHead,
    "branch" to "delivery/controlled-feature",
    "dirtyPathCatalogueHash" to "controlled-peer-catalogue",
    "indexSha256" to "controlled-index",
    "workingBytesChanged" to "false",
    "additionalWorktreeCreated" to "false",
  )

  override fun handoffExistingCheckout(): Map<String, String> =
    checkoutSnapshot().also { harness.actions += "controlled-native-handoff" }

  override fun verifyReadOnlyRecovery(run: DeliveryRun) {
    // Read-only recovery is accepted only at ARCHITECT, IMPLEMENT or BUILD, or for a
    // tested-context refusal.
    assertTrue(run.currentStep in setOf(DeliveryStep.ARCHITECT, DeliveryStep.IMPLEMENT, DeliveryStep.BUILD) ||
      DeliveryWorkerRuntime.isTestedContextRefusal(run))
    // Changed paths may remain only at BUILD or for one of the three refusal kinds, and in every
    // case no final source sha may exist yet.
    assertTrue(
      (run.changedPaths.isEmpty() || run.currentStep == DeliveryStep.BUILD ||
        DeliveryWorkerRuntime.isTestedContextRefusal(run) ||
        DeliveryWorkerRuntime.isRestoredBuilderProposalRefusal(run) ||
        DeliveryWorkerRuntime.isRestoredBuilderVerdictRefusal(run)) &&
        run.sourceFinalSha == null,
    )
    harness.actions += "verify-read-only-source:${run.mission.itemId}"
  }

  override fun verifyTestedRecovery(run: DeliveryRun) {
    assertTrue(DeliveryWorkerRuntime.isTestedContextRefusal(run))
    harness.actions += "verify-tested-source:${run.mission.itemId}"
  }

  override fun restoreTestedSource(run: DeliveryRun, restore: (DeliveryRun) -> Unit) {
    verifyTestedRecovery(run)
    harness.actions += "restore-tested-source:${run.mission.itemId}"
    restore(run)
    // The gate is thrown after restore has run, so the restored state stays in place even when the
    // call fails.
    harness.testedRestorationGate?.let { throw it }
  }

  override fun head(): String = harness.currentHead

  override fun prepare(run: DeliveryRun): DeliveryRepositoryBinding {
    harness.actions += "prepare:${run.mission.itemId}"
    harness.preparationGate?.let { throw it }
    return DeliveryRepositoryBinding(
      repositoryId = "repository-fixture",
      worktreeId = "worktree-fixture",
      leaseIds = listOf("claim-${run.id}"),
    )
  }

  override fun assertStable(run: DeliveryRun) {
    // The crash fires once at the chosen step, because crashAt is cleared before the throw and a
    // restarted run then passes.
    if (harness.crashAt == run.currentStep) {
      harness.crashAt = null
      throw InterruptedException("CONTROLLED_TEST_RESTART")
    }
  }

  override fun commit(run: DeliveryRun): String {
    // The hook runs ahead of the decision check, so a test can change state just before the
    // commit.
    harness.beforeCommit?.invoke()
    harness.decisions.requireGitAction(run, "COMMIT")
    harness.actions += "commit:${run.mission.itemId}"
    // The gate fires after the commit is logged but before the review and receipt asserts run and
    // before the head moves.
    harness.commitGate?.let { throw it }
    assertTrue(run.independentReviewApproved)
    assertTrue(run.testReceipts.all { it.exitCode == 0 })
    // The new head is the first 40 characters of the hash of the mission id.
    harness.currentHead = deliveryHash(run.mission.id).take(40)
    return harness.currentHead
  }

  override fun push(run: DeliveryRun) {
    harness.decisions.requireGitAction(run, "PUSH_FEATURE_BRANCH")
    harness.actions += "push:${run.mission.itemId}"
  }

  override fun release(run: DeliveryRun) {
    harness.actions += "release:${run.mission.itemId}"
    harness.releaseGate?.let { throw it }
  }

  override fun workflowSnapshot(run: DeliveryRun): DeliveryWorkflowSnapshot {
    harness.workflowGate?.let { throw it }
    return DeliveryWorkflowSnapshot(
      checkNotNull(run.sourceFinalSha),
      run.mission.sourceBaseSha,
      mapOf(
        ".github/workflows/repository-ci.yml" to
          "b".repeat(40),
      ),
    )
  }
}
