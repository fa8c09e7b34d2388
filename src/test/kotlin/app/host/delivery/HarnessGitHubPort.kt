/*
 * Answers GitHub port calls from harness state, running optional hooks, logging pr and ci actions,
 * and asserting that workflow SHAs match the run.
 */
package app.host.delivery

import kotlin.test.assertEquals

internal class HarnessGitHubPort(
    private val harness: DeliveryOrchestratorTest.Harness,
) : DeliveryGitHubPort {
    override suspend fun sourceObservation(): Map<String, String> {
        harness.beforeSourceObservation?.invoke()
        return mapOf("mainSha" to harness.canonicalMain)
    }

    override suspend fun ensurePullRequest(
        run: DeliveryRun,
        workflows: DeliveryWorkflowSnapshot,
    ): String {
        // Fails the test unless the snapshot is for the run's final source commit.
        assertEquals(run.sourceFinalSha, workflows.sourceSha)
        harness.beforePullRequest?.invoke()
        // If this throws, no pr entry is logged.
        harness.decisions.requirePullRequestAction(run, workflows)
        harness.actions += "pr:${run.mission.itemId}"
        // The pull number is the item id's last character, so item-3 gives 3.
        return "https://github.com/example-org/example-app/pull/${run.mission.itemId.last()}"
    }

    override suspend fun observeCi(run: DeliveryRun): DeliveryCiObservation {
        harness.actions += "ci:${run.mission.itemId}"
        // Run ids are listed only when the harness CI state is SUCCESS.
        return DeliveryCiObservation(
            state = harness.ci,
            runIds = if (harness.ci == "SUCCESS") listOf("1") else emptyList(),
            summary = "CONTROLLED_TEST_FIXTURE:${harness.ci}",
        )
    }

    override suspend fun verifyZeroCashDelivery(
        run: DeliveryRun,
        workflows: DeliveryWorkflowSnapshot,
    ) {
        assertEquals(run.sourceFinalSha, workflows.sourceSha)
        assertEquals(run.mission.sourceBaseSha, workflows.baseSha)
        // A set gate exception is thrown only after both SHA checks pass.
        harness.ciAuthorityGate?.let { throw it }
    }
}
