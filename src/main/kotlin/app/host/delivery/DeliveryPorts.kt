package app.host.delivery

/**
 * One page of an outside provider's answer: the rows, the cursor of the next page and whether
 * the provider says more rows exist.
 */
data class DeliveryProviderPage(val items: List<Map<String, String>>, val nextCursor: String?, val hasMore: Boolean)

/**
 * The one way delivery reaches an outside provider (the board, the code host): a named capability
 * with flat inputs. Writes carry an [idempotencyKey], so a retried write is recognised as the same.
 */
fun interface DeliveryCapabilityGateway {
    suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage
}

/** The board as delivery sees it: its current cards, one card, and a run's published state. */
interface DeliveryTrelloPort {
    suspend fun currentCards(): List<TrelloDeliveryCard>
    suspend fun card(cardId: String): TrelloDeliveryCard
    suspend fun publish(run: DeliveryRun, evaluations: List<AcceptanceEvaluation>)
}

/** What a prepared checkout is bound to: the repository, the worktree and the leases held for it. */
data class DeliveryRepositoryBinding(val repositoryId: String, val worktreeId: String, val leaseIds: List<String>) {
    /** The leases are the host scope claims held on the worktree. */
    val claimIds: List<String> get() = leaseIds
}

/**
 * The source repository a delivery works in: its current head and a checkout prepared per run,
 * kept stable while the run works in it; the run's tested change committed and pushed only under
 * the human approval of that exact Git action; the CI workflows at its final source; its hold on
 * the checkout released. At start, an interrupted run's checkout is verified for what it may resume
 * (read-only work before any commit, or a tested source to restore).
 */
interface DeliveryRepositoryPort {
    /** The operator's checkout as it stands: identities, head, branch, and hashes of its dirty paths and index. */
    fun checkoutSnapshot(): Map<String, String>
    /** Takes the existing checkout over as it is (no working byte changed, no other worktree made) and says so. */
    fun handoffExistingCheckout(): Map<String, String>
    fun verifyReadOnlyRecovery(run: DeliveryRun)
    fun verifyTestedRecovery(run: DeliveryRun)
    /** Verifies [run]'s tested source is still what its tests ran on, then lets [restore] resume from it. */
    fun restoreTestedSource(run: DeliveryRun, restore: (DeliveryRun) -> Unit)
    fun head(): String
    fun prepare(run: DeliveryRun): DeliveryRepositoryBinding
    fun assertStable(run: DeliveryRun)
    fun commit(run: DeliveryRun): String
    fun push(run: DeliveryRun)
    fun release(run: DeliveryRun)
    fun workflowSnapshot(run: DeliveryRun): DeliveryWorkflowSnapshot
}

/**
 * The paths an interrupted [run] may find changed in its checkout when it resumes: read-only
 * recovery is legal only before any commit, at ARCHITECT, IMPLEMENT or BUILD or after a
 * tested-context refusal, and changes are its recorded ones only where it stopped after writing
 * them (BUILD or a refusal of tested or restored builder work). [tested] asks for the tested
 * recovery instead, which only a tested-context refusal may take.
 */
internal fun recoverableChanges(run: DeliveryRun, tested: Boolean): Set<String> {
    // A run that has already committed can never resume by either path; recovery covers only work
    // done before a commit.
    if (run.sourceFinalSha != null) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run ${run.id} already committed ${run.sourceFinalSha}")
    val testedRefusal = DeliveryWorkerRuntime.isTestedContextRefusal(run)
    if (tested) {
        // Tested recovery belongs only to a run stopped by a tested-context refusal, and it
        // expects every recorded changed path.
        if (!testedRefusal) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run ${run.id} did not stop after its tests ran")
        return run.changedPaths.toSet()
    }
    // Other steps, such as PR, throw unless a tested-context refusal stopped the run; a refusal at
    // any step still allows read-only recovery.
    if (run.currentStep !in setOf(DeliveryStep.ARCHITECT, DeliveryStep.IMPLEMENT, DeliveryStep.BUILD) && !testedRefusal) {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Run ${run.id} at ${run.currentStep} cannot resume read-only")
    }
    // ARCHITECT and IMPLEMENT stop before writing, so those runs must find an untouched checkout
    // (an empty set). BUILD and the listed refusals stop after writing, so they expect their
    // recorded paths.
    val wrote = run.currentStep == DeliveryStep.BUILD || testedRefusal ||
        DeliveryWorkerRuntime.isRestoredBuilderProposalRefusal(run) || DeliveryWorkerRuntime.isRestoredBuilderVerdictRefusal(run)
    return if (wrote) run.changedPaths.toSet() else emptySet()
}

/**
 * The model side of a run's workers: a worker proposes (its receipt is stored before anything
 * acts on it), the proposal is applied to the checkout, the frozen tests run confined against a
 * source snapshot, and a failed step is rolled back. At start, an interrupted run is verified for
 * what it may resume (read-only, unimplemented or tested) and then recovered.
 */
interface DeliveryWorkerPort {
    fun verifyTestedRecovery(run: DeliveryRun)
    fun verifyUnimplementedRecovery(run: DeliveryRun)
    fun verifyReadOnlyRecovery(run: DeliveryRun)
    fun recover(run: DeliveryRun)
    /**
     * An empty feedback string is the first attempt; a retry passes the reason the previous step
     * failed.
     */
    fun propose(run: DeliveryRun, role: WorkerRole, feedback: String = ""): DeliveryWorkerReceipt
    fun apply(run: DeliveryRun, proposal: DeliveryWorkerReceipt): List<String>
    /**
     * The test receipt is tied to snapshotHash, so the tests can be matched to the exact source
     * they ran on.
     */
    fun test(run: DeliveryRun, command: List<String>, snapshotHash: String): DeliveryTestReceipt
    fun snapshot(run: DeliveryRun): String
    fun rollback(run: DeliveryRun)
}

/**
 * The code host as delivery sees it: where main stands, the run's pull request (opened only for
 * workflows captured at its final commit), the CI of its head, and the check that CI can run at
 * no cost before any of it may.
 */
interface DeliveryGitHubPort {
    suspend fun sourceObservation(): Map<String, String>
    suspend fun ensurePullRequest(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot): String
    suspend fun observeCi(run: DeliveryRun): DeliveryCiObservation
    suspend fun verifyZeroCashDelivery(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot)
}
