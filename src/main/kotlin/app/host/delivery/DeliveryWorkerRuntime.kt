package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import kotlinx.serialization.Serializable

/**
 * The stored result of one worker call: the canonical agent run and work item it ran as, the
 * proposal, the provider's measured tokens, the model and when it answered. It is saved under
 * [workerArtifact] before the proposal is acted on, so a restarted program replays it instead of
 * calling the model again.
 */
@Serializable
data class DeliveryWorkerReceipt(
    val agentRunId: String,
    val workItemId: String,
    val proposal: DeliveryWorkerProposal,
    val inputTokens: Long,
    val outputTokens: Long,
    val modelId: String,
    val observedAt: String,
)

/** Where a run's worker receipt of [role] is stored, one per repair round. */
fun workerArtifact(run: DeliveryRun, role: WorkerRole): String = "Artifacts/${run.id}/worker-$role-${run.repairCount}.json"

/**
 * One confined test run as stored: the frozen command asked for, the commands the sandbox
 * executed, their outputs, the executed-test summary and the overall exit.
 */
@Serializable
data class DeliveryConfinedTestResult(
    val command: List<String>,
    val commands: List<List<String>>,
    val outputs: List<ToolOutputDto>,
    val summary: DeliveryExecutedTestSummary,
    val exitCode: Int,
)

/**
 * The runtime a delivery run's workers act through. Before any generated code of a run executes,
 * [prepare] freezes the run's test platform (the running host's own) and requires the isolated
 * execution the sandbox boundary demands; without it the run is refused and no worker
 * reservation is made.
 */
class DeliveryWorkerRuntime(
    configuration: DeliveryConfiguration,
    store: DeliveryStore,
    boundary: ColterPathBoundary = ColterPathBoundary(store.root),
) {
    private val sandbox = DeliveryTestSandbox(configuration, store, boundary)

    fun prepare(run: DeliveryRun) {
        sandbox.platform(run)
        sandbox.requireIsolatedExecution(run)
    }

    companion object {
        /** The refusal a worker gives when its bounded model context cannot hold the run's sources. */
        const val CONTEXT_REFUSAL = "Bounded model context exceeded"

        /** A run stopped by a context refusal after its tests ran: it resumes from its test receipts. */
        fun isTestedContextRefusal(run: DeliveryRun): Boolean =
            run.testReceipts.isNotEmpty() && run.blocker?.reason?.contains(CONTEXT_REFUSAL) == true

        /** A run whose stored builder proposal was refused before it was applied, and may be proposed again. */
        fun isRestoredBuilderProposalRefusal(run: DeliveryRun): Boolean =
            restoredBuilderStop(run) && run.blocker?.retryable == true

        /** A run whose stored builder verdict declined the change, so a human decides before it goes on. */
        fun isRestoredBuilderVerdictRefusal(run: DeliveryRun): Boolean =
            restoredBuilderStop(run) && run.blocker?.let { !it.retryable && it.state == DeliveryState.BLOCKED_HUMAN } == true

        private fun restoredBuilderStop(run: DeliveryRun): Boolean =
            run.currentStep == DeliveryStep.IMPLEMENT && WorkerRole.BUILDER.name in run.workerArtifacts && run.changedFiles.isEmpty()
    }
}
