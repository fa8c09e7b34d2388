package app.host.delivery

import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** What reconciliation made of one board item, as stored for the operator to read. */
@Serializable
data class DeliveryItemStatus(val itemId: String, val cardId: String, val state: DeliveryState, val executableNow: Boolean, val nextSafeAction: String)

/**
 * The delivery runner of one operational root. Each cycle, under the single runner lease and the
 * operator's pause/stop/kill controls, it reads the board, reconciles it with the ratified
 * configuration and the runs so far, advances the runs it owns, and turns the next selected item
 * into a frozen mission and a run, up to the mandate's concurrency. An item the mission compiler
 * refuses is blocked with the compiler's reason until its card or contract changes. Every run
 * change is published to its card.
 */
class DeliveryOrchestrator(
    private val configuration: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val trello: DeliveryTrelloPort,
    private val repository: DeliveryRepositoryPort,
    boundary: ColterPathBoundary,
    /** Where board publications that need a human's approval wait; null when the mandate never needs one. */
    private val decisions: HumanDecisionQueue? = null,
    /** The runtime the run's workers act through; it readies a run's isolated execution first. */
    private val worker: DeliveryWorkerRuntime? = null,
    /** The prior-evidence intake whose imported receipts (the store's `priorEvidence`) reconciliation observes. */
    private val priorEvidence: DeliveryPriorEvidenceIntake? = null,
    /** Delivery part 2: the serialized writers that take a writer plan's turns in one worktree, one at a time. */
    val serializedWriters: DeliverySerializedWriters? = null,
) {
    private val verification = DeliveryVerificationService(boundary)
    private val compiler = DeliveryMissionCompiler(boundary)

    /** Delivery part 2: the native writer worker, whose rules stand between a worker step and the source. */
    val nativeWriter = DeliveryNativeWriterWorker()

    /**
     * At start, the runs of this root that a stopped program left active: each is recorded under
     * `Runs/<id>/recovery-*.json` (where it stood and when it was found) and the next pass
     * continues it from its stored step, whose work is safe to repeat. Runs that reached a stop are
     * never touched, so a second start finds nothing to recover.
     */
    fun recoverInterrupted(): List<String> {
        val lease = store.claimRunner() ?: return emptyList()
        lease.use {
            val interrupted = store.read().runs.filter { it.state in ACTIVE_RUN_STATES && configuration.ownsExecution(it) }
            interrupted.forEach { run ->
                // A run that already worked in its checkout resumes only from a checkout that still
                // holds nothing but its own read-only work; otherwise it stops, saying why.
                if (run.currentStep != DeliveryStep.DISCOVER && run.sourceFinalSha == null &&
                    run.currentStep in setOf(DeliveryStep.ARCHITECT, DeliveryStep.IMPLEMENT, DeliveryStep.BUILD)) {
                    try {
                        repository.verifyReadOnlyRecovery(run)
                    } catch (gate: DeliveryGate) {
                        store.saveRun(stopped(run, gate.state, gate.message))
                    }
                }
                val record = Recovery(run.id, run.state, run.currentStep, run.updatedAt, deliveryNow())
                store.saveArtifact("Runs/${run.id}/recovery-${deliveryHash(run.updatedAt + run.currentStep).take(12)}.json",
                    deliveryJson.encodeToString(Recovery.serializer(), record))
            }
            return interrupted.map { it.id }
        }
    }

    /**
     * Admits [request] to continue the ended run [runId] as a new run from the step it stopped at,
     * carrying its completed steps, accepted artifacts and retry limit, with a fresh time budget.
     * The stored run must be exactly the one the request was made for; any change since is a
     * STATE_CONFLICT and nothing is written. The admission is recorded under
     * `admission-continuation:<parent>:<request hash>`, and the same request again returns the
     * continuation it already admitted.
     */
    fun continueAdmission(runId: String, request: DeliveryContinuationRequest): DeliveryRun {
        val lease = store.claimRunner() ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Another delivery runner holds the lease", retryable = true)
        lease.use {
            val state = store.controls()
            val run = state.runs.firstOrNull { it.id == runId } ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "No run $runId to continue")
            if (request.runId != runId || request.expectedRunSha256 != DeliveryContinuationRequest.runHash(run)) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run $runId changed since its continuation was requested")
            }
            require(configuration.ownsExecution(run)) { "Run $runId is not this runner's" }
            val hash = deliveryHash(deliveryJson.encodeToString(DeliveryContinuationRequest.serializer(), request))
            val admission = "admission-continuation:$runId:$hash"
            state.operations.firstOrNull { it.id == admission }?.let { admitted -> return state.runs.first { it.id == admitted.runId } }
            if (run.state in ACTIVE_RUN_STATES || run.state == DeliveryState.DONE) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run $runId is ${run.state}; only an ended run may be continued")
            }
            val now = deliveryNow()
            val continuation = DeliveryRun(
                id = "run-" + deliveryHash(admission).take(12) + "-c", mission = run.mission, currentStep = run.currentStep,
                startedAt = now, updatedAt = now, parentRunId = run.id, continuationRequestHash = hash,
                deadlineAt = kotlinx.datetime.Instant.parse(now).toEpochMilliseconds() + run.mission.contract.budget.timeBudgetMs,
                workerArtifacts = run.workerArtifacts, steps = run.steps, retryLimit = run.retryLimit, acceptedRefs = run.acceptedRefs,
            )
            store.update { it.copy(runs = it.runs + continuation, operations = it.operations + DeliveryOperation(admission, continuation.id, run.currentStep, hash, "ADMITTED")) }
            return continuation
        }
    }

    /** Runs cycles until one makes no progress, so the caller decides when to look again. */
    suspend fun daemon() {
        while (cycle()) Unit
    }

    /** One pass over the board; true when it changed a run or an item's blocker. */
    suspend fun cycle(): Boolean {
        val lease = store.claimRunner() ?: return false
        lease.use {
            store.controls()
            val cards = trello.currentCards()
            store.saveArtifact(BOARD, deliveryJson.encodeToString(ListSerializer(TrelloDeliveryCard.serializer()), cards))
            var progressed = false
            store.read().runs.filter { it.state in ACTIVE_RUN_STATES && configuration.ownsExecution(it) }.forEach { run ->
                progressed = advance(run) || progressed
            }
            // Answers given through the host's approvals show in the store's decision mirrors.
            decisions?.refreshMirrors()
            // A publication frozen for a human's approval is tried again until it is applied.
            store.read().runs.filter { it.pendingTrelloPublication != null && configuration.ownsExecution(it) }.forEach { run ->
                val pending = checkNotNull(run.pendingTrelloPublication)
                if (deliveryTrelloRunHash(run) == pending.expectedCardHash && decisions?.trelloPublicationApplied(run) == false) publish(run)
            }
            val state = store.read()
            val observations = priorEvidence?.observations(state.priorEvidence, cards, repository.head()).orEmpty()
            val items = ProductTruthService(verification).reconcile(configuration, cards, observations, state.runs, deliveryNow())
            store.saveArtifact(ITEMS, deliveryJson.encodeToString(ListSerializer(DeliveryItemStatus.serializer()),
                items.map { item ->
                    val blocker = state.itemBlockers[item.itemId]?.takeIf { blockedAsBefore(item, state) }
                    if (blocker == null) DeliveryItemStatus(item.itemId, item.card.cardId, item.state, item.executableNow, item.nextSafeAction)
                    else DeliveryItemStatus(item.itemId, item.card.cardId, blocker.state, false, blocker.reason)
                }))
            val active = state.runs.count { it.state in ACTIVE_RUN_STATES }
            if (active >= configuration.authority.concurrencyLimit) return progressed
            val taken = state.runs.map { it.mission.itemId }.toSet() + items.filter { blockedAsBefore(it, state) }.map { it.itemId }
            val selection = DeliveryWorkSelector().select(items, taken) ?: return progressed
            start(selection)
            return true
        }
    }

    private suspend fun start(selection: DeliverySelection) {
        val item = selection.item
        val run = try {
            val mission = compiler.compile(selection, configuration, repository.head(), configuration.branchFor(item.itemId, item.cardHash))
            val attempt = store.read().runs.count { it.mission.id == mission.id } + 1
            val now = deliveryNow()
            DeliveryRun(id = "run-" + mission.id.substringAfterLast('-').take(12) + "-$attempt", mission = mission, startedAt = now, updatedAt = now)
        } catch (gate: DeliveryGate) {
            return blockItem(item, gate.state, gate.message)
        } catch (refused: IllegalArgumentException) {
            return blockItem(item, DeliveryState.BLOCKED_INTERNAL, refused.message)
        }
        store.update { it.copy(itemBlockers = it.itemBlockers - item.itemId) }
        store.saveRun(run)
        publish(run)
    }

    /**
     * Takes a run one step further. Preparing its checkout is the orchestrator's own step; the
     * steps after it go through the worker runtime, which first readies the run's isolated
     * execution; a runner without one, or without a model worker, stops the run there saying so.
     */
    private suspend fun advance(run: DeliveryRun): Boolean {
        val next = try {
            when (run.currentStep) {
                DeliveryStep.DISCOVER -> {
                    val binding = repository.prepare(run)
                    store.saveArtifact("Runs/${run.id}/repository-binding.json", deliveryJson.encodeToString(Binding.serializer(),
                        Binding(binding.repositoryId, binding.worktreeId, binding.leaseIds, run.mission.worktree, run.mission.branch, run.mission.sourceBaseSha)))
                    run.copy(currentStep = DeliveryStep.ARCHITECT, steps = run.steps + DeliveryStep.DISCOVER, updatedAt = deliveryNow())
                }
                // The architect only reads: its proposal is the worker runtime's real model call.
                DeliveryStep.ARCHITECT -> if (worker != null) architect(run, worker) else {
                    throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "No delivery worker runtime is configured to take the ${run.currentStep} step")
                }
                else -> {
                    // A run whose time has run out waits rather than acting.
                    nativeWriter.requireRunTime(run)
                    // A run whose generated code could never execute in isolation is stopped
                    // before any worker spends a token on it.
                    worker?.prepare(run)
                    throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL,
                        if (worker == null) "No delivery worker runtime is configured to take the ${run.currentStep} step"
                        else "The delivery worker runtime has no model worker to take the ${run.currentStep} step")
                }
            }
        } catch (gate: DeliveryGate) {
            // A worker may have stored reservations on the run before it stopped; they are kept.
            stopped(stored(run), gate.state, gate.message)
        } catch (refused: IllegalArgumentException) {
            stopped(stored(run), DeliveryState.BLOCKED_INTERNAL, refused.message)
        }
        if (next == run) return false
        // The same stop again (an expired run still waiting) changes nothing.
        if (next.state == run.state && next.blocker != null && next.blocker == run.blocker) return false
        store.saveRun(next)
        publish(next)
        return true
    }

    private fun stored(run: DeliveryRun): DeliveryRun = store.read().runs.firstOrNull { it.id == run.id } ?: run

    /** The architect's proposal moves the run to its next planned step only when it approves. */
    private fun architect(run: DeliveryRun, worker: DeliveryWorkerRuntime): DeliveryRun {
        val receipt = worker.propose(run, WorkerRole.ARCHITECT)
        val stored = store.read().runs.first { it.id == run.id }
        val following = run.mission.plan.steps.getOrNull(run.mission.plan.steps.indexOf(DeliveryStep.ARCHITECT) + 1)
        return when {
            receipt.proposal.verdict != "APPROVE" -> stopped(stored, DeliveryState.BLOCKED_HUMAN,
                "The architect answered ${receipt.proposal.verdict}: ${receipt.proposal.summary} ${receipt.proposal.findings.joinToString("; ")}".trim())
            following == null -> stopped(stored, DeliveryState.BLOCKED_HUMAN, "The plan ends after its read-only ARCHITECT step")
            else -> stored.copy(currentStep = following, steps = stored.steps + DeliveryStep.ARCHITECT,
                acceptedRefs = stored.acceptedRefs + workerArtifact(run, WorkerRole.ARCHITECT), updatedAt = deliveryNow())
        }
    }

    private fun stopped(run: DeliveryRun, state: DeliveryState, reason: String?): DeliveryRun =
        run.copy(state = state, blocker = DeliveryBlocker(state, reason ?: state.name), updatedAt = deliveryNow())

    private fun blockItem(item: DeliveryBoardItem, state: DeliveryState, reason: String?) {
        val blocker = DeliveryBlocker(state, reason ?: state.name, cardHash = item.cardHash, contractHash = contractHash(item))
        store.update { it.copy(itemBlockers = it.itemBlockers + (item.itemId to blocker)) }
    }

    /** An item stays blocked while its card and contract are exactly what the blocker judged. */
    private fun blockedAsBefore(item: DeliveryBoardItem, state: DeliveryRuntimeState): Boolean =
        state.itemBlockers[item.itemId]?.let { it.cardHash == item.cardHash && it.contractHash == contractHash(item) } ?: false

    private fun contractHash(item: DeliveryBoardItem): String? =
        configuration.contracts.singleOrNull { it.itemId == item.itemId }?.let { deliveryHash(deliveryJson.encodeToString(DeliveryItemContract.serializer(), it)) }

    /**
     * Publishes [run] to its card. A board that refuses is recorded beside the run; the run's own
     * state stays what the work reached, and the next change publishes again.
     */
    private suspend fun publish(run: DeliveryRun) {
        val failure = try {
            trello.publish(run, verification.evaluate(run.mission, run))
            null
        } catch (gate: DeliveryGate) {
            "${gate.state}: ${gate.message}"
        } catch (refused: IllegalArgumentException) {
            "BLOCKED_INTERNAL: ${refused.message}"
        }
        failure?.let { store.saveArtifact("Runs/${run.id}/publication-failure.txt", "${deliveryNow()} ${run.state} $it\n") }
    }

    @Serializable
    private data class Recovery(val runId: String, val state: DeliveryState, val step: DeliveryStep, val leftAt: String, val recoveredAt: String)

    @Serializable
    private data class Binding(
        val repositoryId: String,
        val worktreeId: String,
        val leaseIds: List<String>,
        val worktree: String,
        val branch: String,
        val baseSha: String,
    )

    companion object {
        const val BOARD = "Reconciliation/current-board.json"
        const val ITEMS = "Reconciliation/items.json"

        /** The owned root both the run root and the repository lie in: their nearest common folder. */
        fun ownedRoot(operationalRoot: String, repositoryPath: String): Path {
            val operational = Path.of(operationalRoot).toAbsolutePath().normalize()
            val repository = Path.of(repositoryPath).toAbsolutePath().normalize()
            var common: Path? = operational
            while (common != null && !repository.startsWith(common)) common = common.parent
            require(common != null && common.nameCount > 0) { "The run root and the repository share no owned folder" }
            return common
        }
    }
}
