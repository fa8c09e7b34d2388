package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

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

        /**
         * The structured answer a worker of [role] may give. A builder allowed to change source
         * either approves with at least one change, one shape per supplied source (an existing file
         * by exact replacements with empty content, a missing one by complete content), or declines
         * with no changes. Every other answer carries no changes; a reviewer is told which
         * [allowedReviewSources] it judges.
         */
        fun proposalSchema(
            role: WorkerRole,
            sources: List<DeliverySourceChange>,
            allowedReviewSources: List<DeliverySourceChange>,
            allowSourceChanges: Boolean,
        ): JsonObject {
            fun answer(verdicts: List<String>, changes: JsonObject) = buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("role") { put("const", role.name) }
                    putJsonObject("summary") { put("type", "string") }
                    putJsonObject("verdict") { putJsonArray("enum") { verdicts.forEach { add(it) } } }
                    put("changes", changes)
                    putJsonObject("findings") { put("type", "array"); putJsonObject("items") { put("type", "string") } }
                }
                putJsonArray("required") { listOf("role", "summary", "verdict", "changes", "findings").forEach { add(it) } }
                put("additionalProperties", false)
            }
            val none = buildJsonObject { put("const", JsonArray(emptyList())) }
            if (role != WorkerRole.BUILDER || !allowSourceChanges) {
                return JsonObject(answer(listOf("APPROVE", "REVISE", "BLOCKED"), none) +
                    ("description" to JsonPrimitive("Reviewed sources: " + allowedReviewSources.joinToString { it.path + "@" + it.beforeHash })))
            }
            val variants = buildJsonArray {
                sources.forEach { source ->
                    val missing = source.beforeHash == DeliveryNativeWriterWorker.MISSING
                    addJsonObject {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("path") { put("const", source.path) }
                            putJsonObject("beforeHash") { put("const", source.beforeHash) }
                            putJsonObject("content") {
                                if (missing) { put("type", "string"); put("minLength", 1); put("maxLength", DeliveryNativeWriterWorker.MAX_SOURCE_CHARS) }
                                else put("const", "")
                            }
                            putJsonObject("replacements") {
                                put("type", "array")
                                if (missing) put("maxItems", 0) else put("minItems", 1)
                                putJsonObject("items") {
                                    put("type", "object")
                                    putJsonObject("properties") {
                                        putJsonObject("find") { put("type", "string"); put("minLength", 1) }
                                        putJsonObject("replace") { put("type", "string") }
                                    }
                                    putJsonArray("required") { add("find"); add("replace") }
                                }
                            }
                        }
                        putJsonArray("required") { listOf("path", "beforeHash", "content", "replacements").forEach { add(it) } }
                        put("additionalProperties", false)
                    }
                }
            }
            val changes = buildJsonObject {
                put("type", "array")
                put("minItems", 1)
                put("maxItems", sources.size)
                putJsonObject("items") { put("anyOf", variants) }
            }
            return buildJsonObject {
                putJsonArray("anyOf") {
                    add(answer(listOf("APPROVE"), changes))
                    add(answer(listOf("REVISE", "BLOCKED"), none))
                }
            }
        }

        private fun restoredBuilderStop(run: DeliveryRun): Boolean =
            run.currentStep == DeliveryStep.IMPLEMENT && WorkerRole.BUILDER.name in run.workerArtifacts && run.changedFiles.isEmpty()
    }
}
