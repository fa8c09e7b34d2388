package app.host.delivery

import app.host.HostRuntime
import app.host.executive.ExecutionStateService
import app.host.executive.WorkItemExecutorService
import app.host.model.estimateTokens
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ToolOutputDto
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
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
 * One retained confined invocation: the platform it ran with, its working directory, the command
 * the sandbox was asked to run, the isolated command it became, and its output.
 */
data class DeliveryRetainedInvocation(
    val platform: DeliveryTestPlatform,
    val directory: Path,
    val compiler: List<String>,
    val command: List<String>,
    val output: ToolOutputDto,
)

/**
 * The runtime a delivery run's workers act through. Before any generated code of a run executes,
 * [prepare] freezes the run's test platform (the running host's own) and requires the isolated
 * execution the sandbox boundary demands; without it the run is refused and no worker
 * reservation is made.
 *
 * [propose] is a worker's real model call, made as a canonical work item and agent run of the
 * host (its database, model registry and configured provider). [onReceipt] is told each new
 * receipt once it is stored and before the call is completed canonically.
 */
class DeliveryWorkerRuntime(
    configuration: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(store.root),
    private val onReceipt: (DeliveryWorkerReceipt) -> Unit = {},
) : DeliveryWorkerPort {
    private val sandbox = DeliveryTestSandbox(configuration, store, boundary)

    fun prepare(run: DeliveryRun) {
        // The platform is frozen before isolation is required, and both happen before any
        // reservation is made.
        sandbox.platform(run)
        sandbox.requireIsolatedExecution(run)
    }

    /**
     * The proposal of [role] for [run]'s current step and round. A receipt already stored for it is
     * replayed (its call completed canonically if a stopped program left it open), never called
     * again. Otherwise the prompt must fit the frozen input budget (a refusal leaves no reservation
     * and no canonical run), the model must be usable, and the call's bounds are reserved and marked
     * started before the model is called; a started call without a receipt is never repeated.
     */
    override fun propose(run: DeliveryRun, role: WorkerRole, feedback: String): DeliveryWorkerReceipt {
        val ref = workerArtifact(run, role)
        // A stored receipt is replayed and settled without reserving again or calling the model.
        if (store.artifactExists(ref)) {
            return complete(run.id, deliveryJson.decodeFromString(DeliveryWorkerReceipt.serializer(), store.readArtifact(ref)))
        }
        // The stored run is read again so reservations saved by an earlier attempt are seen; the
        // passed run is used only when none is stored.
        val current = store.read().runs.firstOrNull { it.id == run.id } ?: run
        // The id depends only on run, step, round and role, so a restarted attempt gets the same
        // worker id and finds its earlier reservation.
        val workerId = "delivery-worker-" + deliveryHash("${run.id}:${run.currentStep}-${run.repairCount}-$role").take(30)
        // Any reservation other than a released one, with no receipt stored, means a call may have
        // started, and it is never repeated.
        current.workerReservations[workerId]?.takeIf { it.state != DeliveryInvocationUsageState.NO_INVOCATION }?.let {
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Worker $workerId started a model call whose receipt was never stored (${it.state})")
        }
        val mission = current.mission
        val budget = mission.contract.budget
        val prompt = prompt(current, role, feedback)
        val input = estimateTokens(prompt).toLong()
        // The output bound is all that remains of the output budget. With 4000 allowed and 1000
        // reserved it is 3000.
        val output = budget.maxOutputTokens - current.outputTokenUpperBoundReserved
        // Both the remaining input budget and the remaining total must hold the prompt plus the
        // full output bound; a refusal here reserves nothing.
        if (input > budget.maxInputTokens - current.inputTokenUpperBoundReserved || input + output > budget.maxTotalTokens - current.inputTokenUpperBoundReserved - current.outputTokenUpperBoundReserved) {
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "$CONTEXT_REFUSAL: the $role prompt needs $input input tokens of ${budget.maxInputTokens}")
        }
        val modelId = mission.contract.model
        // The model is checked before reserving, so an unusable model leaves no reservation and no
        // canonical records.
        HostRuntime.modelRegistry.modelAssignmentFailure(modelId)?.let {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Delivery model $modelId cannot be used: $it", true)
        }
        val model = checkNotNull(HostRuntime.modelRegistry.model(modelId))
        // The reservation is saved before the work item and agent run exist.
        val reserved = store.saveRun(DeliveryUsageAccounting.reserve(current, workerId, modelId, input, output))
        // The work item id shares the worker id's hash suffix.
        val workItemId = Id("delivery-work-" + workerId.removePrefix("delivery-worker-"))
        val now = Clock.System.now()
        HostRuntime.executiveRepository.insertWorkItem(WorkItem(
            id = workItemId, executiveId = "delivery-${role.name.lowercase()}", objectiveId = mission.id,
            title = "${mission.itemId} $role proposal", objectiveDescription = mission.objective, status = WorkItemStatus.IN_PROGRESS,
            priority = 0, kind = if (role == WorkerRole.BUILDER) WorkItemKind.IMPLEMENTATION else WorkItemKind.ANALYSIS,
            acceptanceCriteria = mission.contract.acceptance.map { it.text },
            budget = TokenBudget(input, output, input + output), createdAt = now, workerRunIds = listOf(Id(workerId)),
            modelId = modelId, toolPermissions = ToolPermissions(allowedTools = listOf("tool.repo.read")), tenantId = mission.authority.tenantId,
        ))
        // The agent run id is the worker id, which is how complete finds the reservation through
        // receipt.agentRunId.
        HostRuntime.agentRunRepository.insert(AgentRunDto(
            workerId, null, "delivery-${role.name.lowercase()}", "Delivery $role", modelId, model.providerId,
            model.locationType == ExecutionLocation.LOCAL, AgentRunStatusDto.RUNNING, null, null, 0.0, now, model.displayName,
        ), workerId)
        // The call is marked started and saved before the model is called, so a crash from here on
        // blocks any repeat instead of calling twice.
        store.saveRun(DeliveryUsageAccounting.invoked(reserved, workerId))
        val answer = try {
            runBlocking { HostRuntime.modelRegistry.generate(modelId, prompt) }
        } catch (failure: Exception) {
            val reason = "Canonical delivery proposal execution failed: ${failure.message ?: failure::class.simpleName}"
            ExecutionStateService(HostRuntime.executiveRepository).fail(workItemId, reason)
            HostRuntime.agentRunRepository.transition(workerId, AgentRunStatusDto.FAILED, reason)
            throw DeliveryGate(DeliveryState.FAILED_RETRYABLE, reason, true)
        }
        // Output usage is estimated from the answer text with the same estimator used for the
        // prompt.
        val used = estimateTokens(answer).toLong()
        // measured would refuse counts above the bound, so an oversized answer is stopped here,
        // before a receipt is stored.
        if (used > output) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "The $role answer used $used output tokens of the $output reserved")
        val receipt = DeliveryWorkerReceipt(workerId, workItemId.value, proposal(role, answer, mission), input, used, modelId, deliveryNow())
        // The receipt is stored before the run records it and before completion, so a restart from
        // any later point replays it.
        store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryWorkerReceipt.serializer(), receipt))
        // The run is read again because the reservation writes above replaced the copy held here.
        store.read().runs.first { it.id == run.id }.let { store.saveRun(it.copy(workerArtifacts = it.workerArtifacts + (role.name to ref), updatedAt = deliveryNow())) }
        onReceipt(receipt)
        return complete(run.id, receipt)
    }

    /**
     * Writes the builder's whole files into the run's checkout; each file must still have the hash
     * the builder read, so a change made since is a conflict, never overwritten.
     */
    override fun apply(run: DeliveryRun, proposal: DeliveryWorkerReceipt): List<String> = proposal.proposal.applicableChanges().map { change ->
        val file = boundary.sourcePath(worktree(run), change.path)
        val current = if (Files.isRegularFile(file)) deliveryHash(Files.readAllBytes(file)) else DeliveryNativeWriterWorker.MISSING
        // Files are written one by one, so a conflict on a later change leaves the earlier files
        // already written.
        if (current != change.beforeHash) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "${change.path} changed since the builder read it")
        // Parent folders are created so a new file can be placed in a new directory.
        Files.createDirectories(file.parent)
        Files.writeString(file, change.content)
        change.path
    }

    /** The hash of the run's scoped source as it is now (a scope folder stands for the files in it). */
    override fun snapshot(run: DeliveryRun): String {
        val worktree = worktree(run)
        val paths = run.mission.contract.scopePaths.flatMap { scope ->
            val path = boundary.sourcePath(worktree, scope)
            // A scope that is not a directory, including a missing one, is captured as a single
            // path.
            if (!Files.isDirectory(path)) listOf(scope)
            else Files.walk(path).use { files -> files.filter { Files.isRegularFile(it) }.map { worktree.relativize(it).toString() }.toList() }
        }
        // Paths are deduplicated and sorted so overlapping scopes or walk order cannot change the
        // hash.
        return DeliverySourceSnapshot.capture(worktree, paths.distinct().sorted(), boundary).hash()
    }

    /**
     * Runs the frozen [command] confined against the run's source, which must still be the
     * snapshot [snapshotHash] names; the result is stored before its receipt is returned.
     */
    override fun test(run: DeliveryRun, command: List<String>, snapshotHash: String): DeliveryTestReceipt {
        // The source is checked before running, so a receipt never describes a source other than
        // the one tested.
        if (snapshot(run) != snapshotHash) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The source of ${run.id} is not the snapshot it is tested as")
        // The key binds run, round, snapshot and command, so the same test asked again writes to
        // the same artifact.
        val key = deliveryHash("${run.id}:${run.repairCount}:$snapshotHash:${command.joinToString("\u0000")}").take(32)
        val result = sandbox.runConfined(run, worktree(run), command, key)
        val file = store.saveArtifact("Artifacts/${run.id}/test-${run.repairCount}-$key.json", deliveryJson.encodeToString(DeliveryConfinedTestResult.serializer(), result))
        // The receipt pins the hash of the stored result file, not of the sandbox output in
        // memory.
        return DeliveryTestReceipt(command, result.exitCode, file.toString(), deliveryHash(Files.readAllBytes(file)), snapshotHash, deliveryNow(), result.summary, result.commands)
    }

    /**
     * Puts the run's change surfaces and the files it changed back as they are at the mission base
     * (a file new to the run is removed), also when a continuation does not know what its parent wrote.
     */
    override fun rollback(run: DeliveryRun) {
        val worktree = worktree(run)
        (run.mission.contract.scopePaths + run.changedFiles).distinct().forEach { path ->
            val file = boundary.sourcePath(worktree, path)
            // A path present at the base is restored from it; otherwise only a regular file is
            // deleted, and a directory new to the run is left.
            if (git(worktree, "ls-tree", "--name-only", run.mission.sourceBaseSha, "--", path).isNotBlank()) git(worktree, "checkout", run.mission.sourceBaseSha, "--", path)
            else if (Files.isRegularFile(file)) Files.delete(file)
        }
    }

    /** A run stopped after its tests ran resumes only from the exact source they ran on. */
    override fun verifyTestedRecovery(run: DeliveryRun) {
        // The recoverable changes are checked before the snapshot is compared with the tested one.
        recoverableChanges(run, tested = true)
        if (snapshot(run) != run.testedSnapshotHash) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The source of ${run.id} is not the one its tests ran on")
    }

    override fun verifyUnimplementedRecovery(run: DeliveryRun) {
        // Any changed file, test receipt or committed source means the run already worked on its
        // source.
        if (run.changedFiles.isNotEmpty() || run.testReceipts.isNotEmpty() || run.sourceFinalSha != null) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run ${run.id} already worked on its source")
        }
    }

    override fun verifyReadOnlyRecovery(run: DeliveryRun) {
        recoverableChanges(run, tested = false)
    }

    // Only a context refusal that came after tests resumes from the tested snapshot; every other
    // stop is checked as read-only.
    override fun recover(run: DeliveryRun) = if (isTestedContextRefusal(run)) verifyTestedRecovery(run) else verifyReadOnlyRecovery(run)

    private fun worktree(run: DeliveryRun): Path = boundary.requireOwned(Path.of(run.mission.worktree))

    /** Settles a stored receipt: measured usage, the work item and agent run completed; repeating it changes nothing. */
    private fun complete(runId: String, receipt: DeliveryWorkerReceipt): DeliveryWorkerReceipt {
        // The run is read again, and measured accepts identical counts twice, so settling a
        // receipt a second time changes nothing.
        val run = store.read().runs.first { it.id == runId }
        store.saveRun(DeliveryUsageAccounting.measured(run, receipt.agentRunId,
            DeliveryMeasuredUsage(receipt.modelId, receipt.inputTokens, receipt.outputTokens)))
        val repository = HostRuntime.executiveRepository
        // Completion from a receipt must never reach a model, so the model call given here always
        // throws.
        val executor = WorkItemExecutorService(ExecutionStateService(repository), repository, null, {
            error("A stored delivery receipt is completed without a model")
        })
        check(executor.recoverDeliveryProposalCompletion(Id(receipt.workItemId), run.mission.authority.tenantId, run.mission.id, Id(receipt.agentRunId), receipt.modelId)) {
            "Work item ${receipt.workItemId} cannot be completed from its receipt"
        }
        HostRuntime.agentRunRepository.transition(receipt.agentRunId, AgentRunStatusDto.COMPLETED)
        return receipt
    }

    /** What the worker is asked: its role, the mission, the acceptance and the current text of the change surfaces (read-only). */
    private fun prompt(run: DeliveryRun, role: WorkerRole, feedback: String): String = buildString {
        val mission = run.mission
        appendLine("You are the $role of a governed software delivery. Step: ${run.currentStep}, round ${run.repairCount}.")
        appendLine("Item ${mission.itemId}: ${mission.cardName}")
        appendLine("Objective: ${mission.objective}")
        mission.contract.acceptance.forEach { appendLine("Acceptance ${it.id} (${it.level}): ${it.text}") }
        mission.contract.forbiddenActions.takeIf { it.isNotEmpty() }?.let { appendLine("Never: ${it.joinToString("; ")}") }
        if (feedback.isNotBlank()) appendLine("Feedback on the last proposal: $feedback")
        mission.contract.scopePaths.forEach { path ->
            val file = boundary.sourcePath(worktree(run), path)
            // The hash shown is the file's state at prompt time; the proposal pins its own hash
            // later, when the answer is parsed.
            appendLine("--- $path (sha256 ${if (Files.isRegularFile(file)) deliveryHash(Files.readAllBytes(file)) else "MISSING"})")
            if (Files.isRegularFile(file)) appendLine(Files.readString(file))
        }
        append("Answer with one JSON object: {\"summary\": text, \"verdict\": \"APPROVE\" | \"REVISE\" | \"BLOCKED\", \"findings\": [text]")
        append(if (role == WorkerRole.BUILDER) ", \"changes\": [{\"path\": path, \"content\": whole new file}]}" else "}; you change no files.")
    }

    /**
     * The proposal in the model's answer. Only a builder proposes changes, each pinned to the hash
     * its file has now; an answer that is not the asked JSON is kept as a BLOCKED proposal.
     */
    private fun proposal(role: WorkerRole, answer: String, mission: DeliveryMission): DeliveryWorkerProposal {
        val body = runCatching {
            // Only the text from the first '{' to the last '}' is parsed, so prose around the JSON
            // is tolerated. With no brace, substring throws and the answer is caught as BLOCKED.
            deliveryJson.parseToJsonElement(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1)).jsonObject
        }.getOrNull() ?: return DeliveryWorkerProposal(role, answer.take(2_000), "BLOCKED", findings = listOf("The answer was not the requested JSON"))
        val text = { key: String -> (body[key] as? JsonPrimitive)?.contentOrNull }
        // Changes from other roles are ignored, an entry without a path is dropped, and missing
        // content becomes empty.
        val changes = if (role != WorkerRole.BUILDER) emptyList() else (body["changes"] as? JsonArray).orEmpty().mapNotNull { element ->
            val change = element as? JsonObject ?: return@mapNotNull null
            val path = (change["path"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val file = boundary.sourcePath(boundary.requireOwned(Path.of(mission.worktree)), path)
            // beforeHash is the file as it is when the answer is parsed, never a hash the model
            // reports.
            DeliverySourceChange(path, if (Files.isRegularFile(file)) deliveryHash(Files.readAllBytes(file)) else "MISSING",
                (change["content"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        }
        return DeliveryWorkerProposal(
            role, text("summary").orEmpty(), text("verdict")?.uppercase() ?: "BLOCKED", changes,
            (body["findings"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
        )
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
            // Every field is required and no others are allowed, so an answer either matches one
            // shape exactly or fails.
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
            // Matches only an empty array.
            val none = buildJsonObject { put("const", JsonArray(emptyList())) }
            // A reviewer, or a builder not allowed to change source, gets one shape with no
            // changes, and its description lists path@hash of each reviewed source.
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
                                        // An empty find string is refused.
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
                // An approval carries between one change and one per supplied source.
                put("minItems", 1)
                put("maxItems", sources.size)
                putJsonObject("items") { put("anyOf", variants) }
            }
            // APPROVE is allowed only with changes; REVISE and BLOCKED only with none.
            return buildJsonObject {
                putJsonArray("anyOf") {
                    add(answer(listOf("APPROVE"), changes))
                    add(answer(listOf("REVISE", "BLOCKED"), none))
                }
            }
        }

        /**
         * A builder receipt was recorded at the implement step, but no file was changed.
         */
        private fun restoredBuilderStop(run: DeliveryRun): Boolean =
            run.currentStep == DeliveryStep.IMPLEMENT && WorkerRole.BUILDER.name in run.workerArtifacts && run.changedFiles.isEmpty()
    }
}
