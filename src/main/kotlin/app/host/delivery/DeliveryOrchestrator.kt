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
    val store: DeliveryStore,
    private val trello: DeliveryTrelloPort,
    private val repository: DeliveryRepositoryPort,
    boundary: ColterPathBoundary,
    /** Where board publications that need a human's approval wait; null when the mandate never needs one. */
    val decisions: HumanDecisionQueue? = null,
    /** The runtime the run's workers act through; it readies a run's isolated execution first. */
    private val worker: DeliveryWorkerRuntime? = null,
    /** The prior-evidence intake whose imported receipts (the store's `priorEvidence`) reconciliation observes. */
    private val priorEvidence: DeliveryPriorEvidenceIntake? = null,
    /** The serialized writers that take a writer plan's turns in one worktree, one at a time. */
    val serializedWriters: DeliverySerializedWriters? = null,
    /** The model side of the run's workers past ARCHITECT; without it the worker runtime's own is used. */
    workers: DeliveryWorkerPort? = null,
    /** The code host the run's pull request is opened on and its CI read from. */
    private val github: DeliveryGitHubPort? = null,
) {
    /**
     * An explicit worker port wins over the runtime, which otherwise serves as the port.
     */
    private val workers: DeliveryWorkerPort? = workers ?: worker

    private val verification = DeliveryVerificationService(boundary)
    private val compiler = DeliveryMissionCompiler(boundary)

    /** The native writer worker, whose rules stand between a worker step and the source. */
    val nativeWriter = DeliveryNativeWriterWorker()

    /**
     * At start, the runs of this root that a stopped program left active: each is recorded under
     * `Runs/<id>/recovery-*.json` (where it stood and when it was found) and the next pass
     * continues it from its stored step, whose work is safe to repeat. Runs that reached a stop are
     * never touched, so a second start finds nothing to recover.
     */
    fun recoverInterrupted(): List<String> {
        // Without the lease another runner is active; nothing is recovered and the result is
        // empty.
        val lease = store.claimRunner() ?: return emptyList()
        lease.use {
            val interrupted = store.read().runs.filter { it.state in ACTIVE_RUN_STATES && configuration.ownsExecution(it) }
            interrupted.forEach { run ->
                // A run that already worked in its checkout resumes only from a checkout that still
                // holds nothing but its own read-only work; otherwise it stops, saying why.
                if (run.currentStep != DeliveryStep.DISCOVER && run.sourceFinalSha == null &&
                    run.currentStep in setOf(DeliveryStep.ARCHITECT, DeliveryStep.IMPLEMENT, DeliveryStep.BUILD)) {
                    // A gate from either check stops the run with that gate's state. The recovery
                    // record is still written below, and the id is still returned.
                    try {
                        repository.verifyReadOnlyRecovery(run)
                        workers?.verifyReadOnlyRecovery(run)
                    } catch (gate: DeliveryGate) {
                        store.saveRun(stopped(run, gate.state, gate.message))
                    }
                }
                val record = Recovery(run.id, run.state, run.currentStep, run.updatedAt, deliveryNow())
                // The name hashes the run's last update and step, so finding the same interrupted
                // state again overwrites its record, while a run that moved on gets a new one.
                store.saveArtifact("Runs/${run.id}/recovery-${deliveryHash(run.updatedAt + run.currentStep).take(12)}.json",
                    deliveryJson.encodeToString(Recovery.serializer(), record))
            }
            // The list includes runs that the check above has just stopped.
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
        // Unlike `cycle`, which quietly reports no progress, a busy lease fails here with a
        // retryable gate.
        val lease = store.claimRunner() ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Another delivery runner holds the lease", retryable = true)
        lease.use {
            val state = store.controls()
            val run = state.runs.firstOrNull { it.id == runId } ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "No run $runId to continue")
            // This is checked before anything is written, so a stale request changes nothing.
            if (request.runId != runId || request.expectedRunSha256 != DeliveryContinuationRequest.runHash(run)) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run $runId changed since its continuation was requested")
            }
            require(configuration.ownsExecution(run)) { "Run $runId is not this runner's" }
            // Identical requests hash to the same admission key; any difference in the request
            // makes a new admission.
            val hash = deliveryHash(deliveryJson.encodeToString(DeliveryContinuationRequest.serializer(), request))
            val admission = "admission-continuation:$runId:$hash"
            // This runs before the ended-state check. Admission only adds a run and an operation,
            // so the parent's hash still matches, and a repeated request returns the earlier
            // continuation.
            state.operations.firstOrNull { it.id == admission }?.let { admitted -> return state.runs.first { it.id == admitted.runId } }
            // Any other stopped state, such as a blocked run or IMPLEMENTED_NOT_PROVEN, may be
            // continued.
            if (run.state in ACTIVE_RUN_STATES || run.state == DeliveryState.DONE) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run $runId is ${run.state}; only an ended run may be continued")
            }
            val now = deliveryNow()
            // The id is derived from the admission key, so one admission always names the same
            // run. The deadline is now plus the budget: a 3_600_000 ms budget ends one hour after
            // admission.
            val continuation = DeliveryRun(
                id = "run-" + deliveryHash(admission).take(12) + "-c", mission = run.mission, currentStep = run.currentStep,
                startedAt = now, updatedAt = now, parentRunId = run.id, continuationRequestHash = hash,
                deadlineAt = kotlinx.datetime.Instant.parse(now).toEpochMilliseconds() + run.mission.contract.budget.timeBudgetMs,
                workerArtifacts = run.workerArtifacts, steps = run.steps, retryLimit = run.retryLimit, acceptedRefs = run.acceptedRefs,
            )
            // The run and its admission record are added in the same update, so the repeat check
            // above finds them together.
            store.update { it.copy(runs = it.runs + continuation, operations = it.operations + DeliveryOperation(admission, continuation.id, run.currentStep, hash, "ADMITTED")) }
            return continuation
        }
    }

    /** Runs cycles until one makes no progress, so the caller decides when to look again. */
    suspend fun daemon() {
        // This returns once a cycle changes nothing or cannot take the lease.
        while (cycle()) Unit
    }

    /** One pass over the board; true when it changed a run or an item's blocker. */
    suspend fun cycle(): Boolean {
        // Reporting no progress here is what ends `daemon` while another runner holds the lease.
        val lease = store.claimRunner() ?: return false
        lease.use {
            store.controls()
            val cards = trello.currentCards()
            store.saveArtifact(BOARD, deliveryJson.encodeToString(ListSerializer(TrelloDeliveryCard.serializer()), cards))
            var progressed = false
            store.read().runs.filter { (it.state in ACTIVE_RUN_STATES || awaitsDecision(it)) && configuration.ownsExecution(it) }.forEach { run ->
                progressed = advance(run) || progressed
            }
            // Answers given through the host's approvals show in the store's decision mirrors.
            decisions?.refreshMirrors()
            // A publication frozen for a human's approval is tried again until it is applied.
            store.read().runs.filter { it.pendingTrelloPublication != null && configuration.ownsExecution(it) }.forEach { run ->
                val pending = checkNotNull(run.pendingTrelloPublication)
                // The publication is retried only while the card hash still matches what was
                // frozen. Because of `== false`, a runner without a decision queue never retries
                // it.
                if (deliveryTrelloRunHash(run) == pending.expectedCardHash && decisions?.trelloPublicationApplied(run) == false) publish(run)
            }
            // The state is read again after the advances, so reconciliation sees this pass's run
            // changes.
            val state = store.read()
            val observations = priorEvidence?.observations(state.priorEvidence, cards, repository.head()).orEmpty()
            val items = ProductTruthService(verification).reconcile(configuration, cards, observations, state.runs, deliveryNow())
            store.saveArtifact(ITEMS, deliveryJson.encodeToString(ListSerializer(DeliveryItemStatus.serializer()),
                items.map { item ->
                    val blocker = state.itemBlockers[item.itemId]?.takeIf { blockedAsBefore(item, state) }
                    if (blocker == null) DeliveryItemStatus(item.itemId, item.card.cardId, item.state, item.executableNow, item.nextSafeAction)
                    else DeliveryItemStatus(item.itemId, item.card.cardId, blocker.state, false, blocker.reason)
                }))
            // This counts every active run in the store, including runs this configuration does
            // not own.
            val active = state.runs.count { it.state in ACTIVE_RUN_STATES }
            // For example, with a limit of 2 and 2 active runs, no new run starts this pass.
            if (active >= configuration.authority.concurrencyLimit) return progressed
            // An item that has ever had a run, ended or not, is never selected again here. Items
            // still blocked as before are skipped too.
            val taken = state.runs.map { it.mission.itemId }.toSet() + items.filter { blockedAsBefore(it, state) }.map { it.itemId }
            val selection = DeliveryWorkSelector().select(items, taken) ?: return progressed
            start(selection)
            // Blocking an item also counts as progress. It cannot repeat endlessly, because a
            // blocked item is skipped until its card or contract changes.
            return true
        }
    }

    private suspend fun start(selection: DeliverySelection) {
        val item = selection.item
        val run = try {
            // A compiler refusal, whether a gate or a failed `require`, blocks the item instead of
            // failing the cycle.
            val mission = compiler.compile(selection, configuration, repository.head(), configuration.branchFor(item.itemId, item.cardHash))
            // For example, with two earlier runs of the same mission the new run is numbered "-3".
            val attempt = store.read().runs.count { it.mission.id == mission.id } + 1
            val now = deliveryNow()
            DeliveryRun(id = "run-" + mission.id.substringAfterLast('-').take(12) + "-$attempt", mission = mission, startedAt = now, updatedAt = now)
        } catch (gate: DeliveryGate) {
            return blockItem(item, gate.state, gate.message)
        } catch (refused: IllegalArgumentException) {
            return blockItem(item, DeliveryState.BLOCKED_INTERNAL, refused.message)
        }
        // The blocker is cleared only once a run has been built, and before that run is saved.
        store.update { it.copy(itemBlockers = it.itemBlockers - item.itemId) }
        store.saveRun(run)
        // A board refusal is recorded by `publish` and never undoes the saved run.
        publish(run)
    }

    /**
     * Takes a run one step further. Preparing its checkout is the orchestrator's own step; the
     * steps after it go through the worker port (the worker runtime first readies the run's
     * isolated execution), the repository and the code host; a runner without workers stops the
     * run there saying so.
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
                // The architect only reads: its proposal is the worker's real model call.
                DeliveryStep.ARCHITECT -> architect(run, workers ?: throw noWorkers(run))
                else -> {
                    // A run whose time has run out waits rather than acting.
                    nativeWriter.requireRunTime(run)
                    // A run whose generated code could never execute in isolation is stopped
                    // before any worker spends a token on it.
                    worker?.prepare(run)
                    // This local shadows the nullable property and is non-null from here on.
                    val workers = workers ?: throw noWorkers(run)
                    when (run.currentStep) {
                        DeliveryStep.IMPLEMENT, DeliveryStep.REPAIR -> implement(run, workers)
                        DeliveryStep.BUILD -> build(run, workers)
                        DeliveryStep.TEST -> review(run, workers)
                        DeliveryStep.COMMIT -> commit(run)
                        DeliveryStep.PUSH -> push(run, codeHost())
                        DeliveryStep.PR -> pullRequest(run, codeHost())
                        else -> ci(run, codeHost())
                    }
                }
            }
        } catch (gate: DeliveryGate) {
            // A worker may have stored reservations on the run before it stopped; they are kept.
            stopped(stored(run), gate.state, gate.message)
        } catch (refused: IllegalArgumentException) {
            // A failed `require` in a step, such as a builder change outside the contract's scope,
            // stops the run as BLOCKED_INTERNAL.
            stopped(stored(run), DeliveryState.BLOCKED_INTERNAL, refused.message)
        }
        // Data class equality applies here: `ci` returns the same run while CI still reports the
        // same waiting state, so nothing is saved or published.
        if (next == run) return false
        // The same stop again (an expired run still waiting, a decision still unanswered) changes nothing.
        if (next.state == run.state && next.blocker != null && next.blocker == run.blocker) return false
        // The run is saved before it is published, so a board failure cannot lose the step.
        store.saveRun(next)
        publish(next)
        return true
    }

    private fun noWorkers(run: DeliveryRun) =
        DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "No delivery worker runtime is configured to take the ${run.currentStep} step")

    private fun codeHost(): DeliveryGitHubPort =
        github ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "No code host is configured for the run's pull request")

    /**
     * A run stopped only at its own Git or pull request approval gate is tried again on each pass,
     * so the action is taken once a human approves it.
     */
    private fun awaitsDecision(run: DeliveryRun): Boolean =
        run.state == DeliveryState.BLOCKED_HUMAN && run.currentStep in setOf(DeliveryStep.COMMIT, DeliveryStep.PUSH, DeliveryStep.PR) &&
            run.blocker?.reason?.startsWith("The exact ") == true

    /**
     * Falls back to the in-memory run when the store has no copy of it.
     */
    private fun stored(run: DeliveryRun): DeliveryRun = store.read().runs.firstOrNull { it.id == run.id } ?: run

    /** [run] moved on from the finished step [done] to [next], working again. */
    private fun moved(run: DeliveryRun, done: DeliveryStep, next: DeliveryStep): DeliveryRun =
        run.copy(state = DeliveryState.IN_PROGRESS, blocker = null, currentStep = next, steps = run.steps + done, updatedAt = deliveryNow())

    /** The proposal of [role] and the stored run it left, which records where the receipt is. */
    private fun propose(run: DeliveryRun, workers: DeliveryWorkerPort, role: WorkerRole, feedback: String = ""): Pair<DeliveryWorkerReceipt, DeliveryRun> {
        val receipt = workers.propose(run, role, feedback)
        val stored = stored(run)
        // The artifact is recorded on the freshly stored run, so anything the worker saved during
        // `propose` is kept rather than overwritten by the older copy.
        return receipt to stored.copy(workerArtifacts = stored.workerArtifacts + (role.name to workerArtifact(run, role)))
    }

    /** The architect's proposal moves the run to its next planned step only when it approves. */
    private fun architect(run: DeliveryRun, workers: DeliveryWorkerPort): DeliveryRun {
        val (receipt, stored) = propose(run, workers, WorkerRole.ARCHITECT)
        // If the plan has no ARCHITECT step, `indexOf` gives -1 and this picks the plan's first
        // step.
        val following = run.mission.plan.steps.getOrNull(run.mission.plan.steps.indexOf(DeliveryStep.ARCHITECT) + 1)
        return when {
            receipt.proposal.verdict != "APPROVE" -> stopped(stored, DeliveryState.BLOCKED_HUMAN, answered("architect", receipt))
            following == null -> stopped(stored, DeliveryState.BLOCKED_HUMAN, "The plan ends after its read-only ARCHITECT step")
            else -> moved(stored, DeliveryStep.ARCHITECT, following).copy(acceptedRefs = stored.acceptedRefs + workerArtifact(run, WorkerRole.ARCHITECT))
        }
    }

    /**
     * `trim` drops the trailing space left when there are no findings.
     */
    private fun answered(who: String, receipt: DeliveryWorkerReceipt) =
        "The $who answered ${receipt.proposal.verdict}: ${receipt.proposal.summary} ${receipt.proposal.findings.joinToString("; ")}".trim()

    /**
     * IMPLEMENT, or REPAIR after a failed round: the last round's change is rolled back, and the
     * builder's proposal (told why the last round failed) is applied to the run's checkout, only
     * within the contract's change surfaces.
     */
    private fun implement(run: DeliveryRun, workers: DeliveryWorkerPort): DeliveryRun {
        // A continuation that starts at REPAIR has no failure of its own to tell.
        val feedback = repairRef(run).takeIf { run.currentStep == DeliveryStep.REPAIR && store.artifactExists(it) }?.let(store::readArtifact).orEmpty()
        // The checkout is rolled back before the run's changed files and test receipts are
        // cleared, so the two stay in step.
        if (run.currentStep == DeliveryStep.REPAIR) {
            workers.rollback(run)
            store.saveRun(stored(run).copy(changedFiles = emptyList(), testReceipts = emptyList(), fullSensorsPassed = false))
        }
        // The builder proposes against the run just stored, with its lists already cleared.
        val (receipt, stored) = propose(stored(run), workers, WorkerRole.BUILDER, feedback)
        return when (receipt.proposal.verdict) {
            "APPROVE" -> {
                val outside = receipt.proposal.changes.map { it.path }.filter { path -> run.mission.contract.scopePaths.none { app.host.session.ScopeClaimService.within(path, it) } }
                // Both checks come before `apply`, so a refused proposal never touches the
                // checkout.
                require(outside.isEmpty()) { "The builder proposed changes outside the change surfaces of ${run.mission.itemId}: ${outside.joinToString()}" }
                require(receipt.proposal.changes.isNotEmpty()) { "The builder approved without a source change" }
                val changed = workers.apply(stored, receipt)
                // The finished step is IMPLEMENT or REPAIR as it happened, so `steps` records
                // which one ran.
                moved(stored, run.currentStep, DeliveryStep.BUILD).copy(changedFiles = changed, acceptedRefs = stored.acceptedRefs + workerArtifact(run, WorkerRole.BUILDER))
            }
            "REVISE" -> repair(stored, "The builder asked to revise: ${receipt.proposal.findings.joinToString("; ")}")
            else -> stopped(stored, DeliveryState.BLOCKED_HUMAN, answered("builder", receipt))
        }
    }

    /** BUILD: each frozen test command runs confined against the snapshot of the run's source; any failure is repaired. */
    private fun build(run: DeliveryRun, workers: DeliveryWorkerPort): DeliveryRun {
        val commands = run.mission.contract.testCommands
        // With no commands, `receipts` would be empty and the run would pass BUILD untested.
        if (commands.isEmpty()) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "The contract of ${run.mission.itemId} freezes no test command")
        // One snapshot serves every command, so all receipts test the same source; it is recorded
        // both as the source and as the tested hash.
        val snapshot = workers.snapshot(run)
        val receipts = commands.map { workers.test(run, it, snapshot) }
        val tested = stored(run).copy(testReceipts = receipts, sourceSnapshotSha256 = snapshot, testedSnapshotHash = snapshot)
        // A receipt fails on a nonzero exit, or when its summary shows the contract is not proven.
        // A receipt with exit 0 and no summary passes.
        val failed = receipts.filter { it.exitCode != 0 || it.executedTestSummary?.proves(run.mission.contract) == false }
        if (failed.isEmpty()) return moved(tested.copy(fullSensorsPassed = true), DeliveryStep.BUILD, DeliveryStep.TEST)
        return repair(tested, failed.joinToString("\n") { receipt -> failure(receipt) })
    }

    /** What a failed test receipt tells the builder: the command, its exit, the failed cases and the output's tail. */
    private fun failure(receipt: DeliveryTestReceipt): String {
        // If the output cannot be read, the failure is still reported, just without output.
        val output = runCatching {
            deliveryJson.decodeFromString(DeliveryConfinedTestResult.serializer(), java.nio.file.Files.readString(Path.of(receipt.outputRef)))
                .outputs.joinToString("\n") { it.stderr.orEmpty() + it.stdout.orEmpty() }
        }.getOrDefault("")
        // Only the last 2_000 characters of the output are kept; a 10_000-character output keeps
        // its final 2_000.
        return "Test ${receipt.command.joinToString(" ")} exited ${receipt.exitCode}; failures: " +
            receipt.executedTestSummary?.failures.orEmpty().joinToString("; ") + "\n" + output.takeLast(2_000)
    }

    /**
     * Sends [run] to REPAIR with [feedback] for the builder, while rounds of its retry limit remain;
     * after the last one the run stops saying why.
     */
    private fun repair(run: DeliveryRun, feedback: String): DeliveryRun {
        // For example, with a retry limit of 3, a repair is allowed while `repairCount` is 0, 1 or
        // 2.
        if (run.repairCount >= run.retryLimit) {
            return stopped(run, DeliveryState.BLOCKED_HUMAN, "The retry limit of ${run.retryLimit} repair rounds is used up: $feedback")
        }
        val next = run.copy(implementationRound = run.implementationRound + 1, fullSensorsPassed = false)
        // The feedback is saved under the next round's reference, which is where `implement` reads
        // it.
        store.saveArtifact(repairRef(next), feedback)
        return moved(next, run.currentStep, DeliveryStep.REPAIR)
    }

    private fun repairRef(run: DeliveryRun) = "Runs/${run.id}/repair-${run.repairCount}.txt"

    /** TEST, the reviewers' step: every required reviewer judges the tested change; all must approve before it is committed. */
    private fun review(run: DeliveryRun, workers: DeliveryWorkerPort): DeliveryRun {
        val summary = "Tested snapshot ${run.sourceSnapshotSha256} of ${run.changedFiles.joinToString(", ")}: " +
            run.testReceipts.joinToString("; ") { "${it.command.joinToString(" ")} exited ${it.exitCode}" }
        var current = run
        // ARCHITECT and BUILDER had steps of their own and are not asked again.
        run.mission.contract.requiredWorkers.filter { it != WorkerRole.ARCHITECT && it != WorkerRole.BUILDER }.forEach { role ->
            val (receipt, stored) = propose(current, workers, role, summary)
            // Approvals gathered so far come from `current`, so a reviewer's stored copy cannot
            // drop them. On a clash, the stored worker artifacts win.
            current = stored.copy(acceptedRefs = current.acceptedRefs, workerArtifacts = current.workerArtifacts + stored.workerArtifacts)
            // The first verdict other than APPROVE ends the step, and later reviewers are not
            // asked.
            when (receipt.proposal.verdict) {
                "APPROVE" -> current = current.copy(acceptedRefs = current.acceptedRefs + workerArtifact(run, role))
                "REVISE" -> return repair(current, "The ${role.name.lowercase()} asked to revise: ${receipt.proposal.findings.joinToString("; ")}")
                else -> return stopped(current, DeliveryState.BLOCKED_HUMAN, answered(role.name.lowercase(), receipt))
            }
        }
        // If there are no reviewers besides the architect and builder, the step still passes as
        // approved.
        return moved(current.copy(reviewApproved = true), DeliveryStep.TEST, DeliveryStep.COMMIT)
    }

    /**
     * COMMIT through the repository, which asks for the human approval of this exact commit; the
     * acceptance evidence is then bound to the commit: the test receipts and the committed source.
     */
    private fun commit(run: DeliveryRun): DeliveryRun {
        repository.assertStable(run)
        val sha = repository.commit(run)
        // Once `sourceFinalSha` is set, `recoverInterrupted` no longer checks the checkout for
        // read-only work.
        val committed = stored(run).copy(sourceFinalSha = sha)
        val mission = run.mission
        val now = deliveryNow()
        // Evidence ids hash the run, criterion and suffix, so the same commit and receipts always
        // give the same ids.
        val evidence = mission.contract.acceptance.flatMap { criterion ->
            fun piece(suffix: String, provenance: Provenance) = DeliveryEvidence(
                "evidence-" + deliveryHash("${run.id}:${criterion.id}:$suffix").take(16), mission.itemId, mission.id, run.id, listOf(criterion.id),
                mission.sourceBaseSha, sha, mission.branch, mission.cardHash, criterion.level, criterion.evidenceKind, true, now, provenance,
            )
            // A TEST criterion yields one piece per test receipt, a SOURCE criterion yields one
            // for the commit, and any other kind yields none here.
            when (criterion.evidenceKind) {
                "TEST" -> committed.testReceipts.map { receipt ->
                    piece(receipt.outputHash, Provenance("TEST_COMMAND", receipt.outputRef, sha, now)).copy(
                        artifactPath = receipt.outputRef, artifactHash = receipt.outputHash, command = receipt.command, exitCode = receipt.exitCode,
                        executedTests = receipt.executedTestSummary?.started, testedSnapshotHash = receipt.sourceSnapshotSha,
                    )
                }
                "SOURCE" -> listOf(piece(sha, Provenance("COMMIT", committed.changedFiles.joinToString(","), sha, now)))
                else -> emptyList()
            }
        }
        return moved(committed.copy(evidence = evidence), DeliveryStep.COMMIT, DeliveryStep.PUSH)
    }

    /** PUSH, once the workflows at the final commit are captured and CI is shown to cost nothing; the repository asks for its approval. */
    private suspend fun push(run: DeliveryRun, github: DeliveryGitHubPort): DeliveryRun {
        // The workflows are captured before the cost check and the push; PR later reads the same
        // stored snapshot.
        val workflows = workflows(run)
        github.verifyZeroCashDelivery(run, workflows)
        repository.push(run)
        return moved(stored(run), DeliveryStep.PUSH, DeliveryStep.PR)
    }

    /** The CI workflows at [run]'s final commit, stored once under `workflow-source-<sha>.json`. */
    private fun workflows(run: DeliveryRun): DeliveryWorkflowSnapshot {
        val ref = "Artifacts/${run.id}/workflow-source-${run.sourceFinalSha}.json"
        // A stored snapshot is reused, so PUSH and PR see the same workflows even if the
        // repository changes later.
        if (store.artifactExists(ref)) return deliveryJson.decodeFromString(DeliveryWorkflowSnapshot.serializer(), store.readArtifact(ref))
        return repository.workflowSnapshot(run).also { store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryWorkflowSnapshot.serializer(), it)) }
    }

    /** PR: the pull request of exactly those workflows, opened (or found open) on the code host. */
    private suspend fun pullRequest(run: DeliveryRun, github: DeliveryGitHubPort): DeliveryRun {
        val url = github.ensurePullRequest(run, workflows(run))
        return moved(stored(run).copy(pullRequestUrl = url), DeliveryStep.PR, DeliveryStep.CI)
    }

    /**
     * CI observed for the run's head: success ends the run (DONE when the evidence proves every
     * criterion) and releases its checkout; a failure stops it; anything else waits for CI.
     */
    private suspend fun ci(run: DeliveryRun, github: DeliveryGitHubPort): DeliveryRun {
        val observed = github.observeCi(run)
        return when (observed.state) {
            "SUCCESS" -> {
                // The checkout is released before proof is judged, so a run ends released whether
                // it is DONE or IMPLEMENTED_NOT_PROVEN.
                repository.release(run)
                val proven = verification.complete(verification.evaluate(run.mission, run))
                run.copy(state = if (proven) DeliveryState.DONE else DeliveryState.IMPLEMENTED_NOT_PROVEN, blocker = null, ciStatus = observed.state,
                    conclusion = observed.state, steps = run.steps + DeliveryStep.CI, updatedAt = deliveryNow())
            }
            "FAILURE" -> stopped(run.copy(ciStatus = observed.state), DeliveryState.BLOCKED_HUMAN, "CI failed: ${observed.summary}")
            else -> if (run.state == DeliveryState.WAITING_FOR_CI && run.ciStatus == observed.state) run
                else run.copy(state = DeliveryState.WAITING_FOR_CI, ciStatus = observed.state, updatedAt = deliveryNow())
        }
    }

    /**
     * With no reason given, the state's name stands in as the reason.
     */
    private fun stopped(run: DeliveryRun, state: DeliveryState, reason: String?): DeliveryRun =
        run.copy(state = state, blocker = DeliveryBlocker(state, reason ?: state.name), updatedAt = deliveryNow())

    private fun blockItem(item: DeliveryBoardItem, state: DeliveryState, reason: String?) {
        // The card and contract hashes recorded here are what `blockedAsBefore` compares against.
        val blocker = DeliveryBlocker(state, reason ?: state.name, cardHash = item.cardHash, contractHash = contractHash(item))
        store.update { it.copy(itemBlockers = it.itemBlockers + (item.itemId to blocker)) }
    }

    /** An item stays blocked while its card and contract are exactly what the blocker judged. */
    private fun blockedAsBefore(item: DeliveryBoardItem, state: DeliveryRuntimeState): Boolean =
        state.itemBlockers[item.itemId]?.let { it.cardHash == item.cardHash && it.contractHash == contractHash(item) } ?: false

    /**
     * This is null when no contract or more than one contract matches, so one null-hash blocker
     * still matches a later null hash.
     */
    private fun contractHash(item: DeliveryBoardItem): String? =
        configuration.contracts.singleOrNull { it.itemId == item.itemId }?.let { deliveryHash(deliveryJson.encodeToString(DeliveryItemContract.serializer(), it)) }

    /**
     * Publishes [run] to its card. A board that refuses is recorded beside the run; the run's own
     * state stays what the work reached, and the next change publishes again.
     */
    private suspend fun publish(run: DeliveryRun) {
        // A board refusal is recorded here instead of being thrown.
        val failure = try {
            trello.publish(run, verification.evaluate(run.mission, run))
            null
        } catch (gate: DeliveryGate) {
            "${gate.state}: ${gate.message}"
        } catch (refused: IllegalArgumentException) {
            "BLOCKED_INTERNAL: ${refused.message}"
        }
        // Each line holds the time, the run's state and the refusal.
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
            // Walks up from the run root until the repository lies inside it; for example,
            // /srv/ops/root and /srv/ops/repo give /srv/ops.
            while (common != null && !repository.startsWith(common)) common = common.parent
            // A count of zero names means only the filesystem root is shared, as with /a and /b,
            // and that is refused.
            require(common != null && common.nameCount > 0) { "The run root and the repository share no owned folder" }
            return common
        }
    }
}
