package app.host.delivery

import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

/**
 * What the operator delegated to the native runtime: under which mandate (by hash), on the
 * strength of which stored authorisation text (by reference and hash), through which connections,
 * and for which capabilities.
 */
@Serializable
data class DeliveryRuntimeAuthorityRequest(
    val operatorId: String,
    val authorityHash: String,
    val authorisationRef: String,
    val authorisationHash: String,
    val trelloConnectionAccountId: String,
    val githubConnectionAccountId: String,
    val allowedCapabilityKeys: Set<String>,
)

/**
 * A delegation request bound to the tenant, worker and connections it was authenticated for.
 * [requestHash] is the hash of the request's JSON; it is the epoch every delegated key carries.
 */
@Serializable
data class DeliveryRuntimeAuthorityBinding(
    val request: DeliveryRuntimeAuthorityRequest,
    val requestHash: String,
    val tenantId: String,
    val actorId: String,
    val trelloConnectionAccountId: String,
    val githubConnectionAccountId: String,
    val authenticatedAt: String,
)

/** Whether an explicit operating mode lets a delegated request act, and why not. */
data class DeliveryModeDecision(val allowed: Boolean, val reason: String)

/**
 * Decides which module capability requests the native runtime may make on the operator's behalf.
 * Authority comes from the stored binding (checked on every use against the mandate, the stored
 * authorisation text and the configured connections) and from the persisted run: only the exact
 * request a run's state allows is accepted. A [publicationScope] limits publication to the
 * requests it accepts, with no fall-back to run-derived authority; its failures reach the caller.
 */
class DeliveryRuntimeAuthority(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val publicationScope: ((InvokeCapabilityRequest) -> Boolean)? = null,
) {
    /** The code-host repository (owner, repo) each connection was first delegated for; it may not change. */
    private val connectionRepositories = ConcurrentHashMap<String, Pair<String, String>>()

    /** The bound delegation, refused when any input it was bound to has changed since. */
    fun binding(): DeliveryRuntimeAuthorityBinding {
        // The binding is re-read and every check rerun on each call, so a change to any bound
        // input refuses the very next request.
        val binding = deliveryJson.decodeFromString(DeliveryRuntimeAuthorityBinding.serializer(), store.readArtifact(BINDING_REF))
        val request = binding.request
        // requestHash must be recomputed from the request itself; a binding whose request was
        // edited fails here.
        require(binding.requestHash == deliveryHash(deliveryJson.encodeToString(DeliveryRuntimeAuthorityRequest.serializer(), request))) {
            "The runtime delegation does not match its request hash"
        }
        require(request.operatorId == config.authority.operatorId) { "The runtime delegation is another operator's" }
        require(request.authorityHash == authorityHash(config.authority)) { "The mandate changed since the runtime delegation" }
        require(deliveryHash(store.readArtifact(request.authorisationRef)) == request.authorisationHash) {
            "The operator authorisation changed since the runtime delegation"
        }
        require(binding.tenantId == config.authority.tenantId && binding.actorId == config.authority.actorId) {
            "The runtime delegation is for another tenant or worker"
        }
        require(
            binding.trelloConnectionAccountId == config.trelloConnectionAccountId &&
                binding.githubConnectionAccountId == config.githubConnectionAccountId,
        ) { "The board or code host connection changed since the runtime delegation" }
        // An empty capability list, or one naming anything outside SUPPORTED, refuses the whole
        // delegation.
        require(request.allowedCapabilityKeys.isNotEmpty() && SUPPORTED.containsAll(request.allowedCapabilityKeys)) {
            "The runtime delegation names unsupported capabilities ${request.allowedCapabilityKeys - SUPPORTED}"
        }
        return binding
    }

    /** The epoch of the current delegation: its request hash. */
    fun epoch(): String = binding().requestHash

    /** Whether [request] is exactly what a persisted run allows now under the bound delegation. */
    fun exactRunInput(request: InvokeCapabilityRequest): Boolean {
        val binding = binding()
        if (!delegated(request, binding)) return false
        // Keys carry the first 24 characters of the request hash, so keys minted under an earlier
        // delegation no longer match.
        val suffix = ":delegation:" + binding.requestHash.take(24)
        return store.read().runs.any { run -> runAllows(run, request, suffix) }
    }

    /** Whether [request] may publish: only what the scope accepts when scoped, else what a run allows. */
    fun exactPublicationInput(request: InvokeCapabilityRequest): Boolean {
        // When a scope is set, run-derived authority is never consulted, even for requests the
        // scope refuses.
        val scope = publicationScope ?: return exactRunInput(request)
        val binding = binding()
        return delegated(request, binding) && scope(request)
    }

    /**
     * Applies an explicit operating [mode] to a [delegated] decision: a mode can only restrict.
     * With no mode the delegation decides; otherwise the mode must be ACTION for the same tenant,
     * must not deny the capability, and a capability list of its own must still cover the whole
     * delegation, since a mode's list cannot authorise a narrower scope on its own.
     */
    fun boundedModeDecision(
        request: InvokeCapabilityRequest,
        binding: DeliveryRuntimeAuthorityBinding,
        delegated: Boolean,
        mode: ExecutiveOperatingModePolicy?,
    ): DeliveryModeDecision {
        // An undelegated request is refused before any mode is read, so a mode can never widen
        // authority.
        if (!delegated || request.capabilityKey !in binding.request.allowedCapabilityKeys) return DeliveryModeDecision(false, "Not delegated")
        if (mode == null) return DeliveryModeDecision(true, "Bound delegation")
        return when {
            mode.tenantId != request.tenantId -> DeliveryModeDecision(false, "The operating mode is another tenant's")
            mode.mode != ExecutiveOperatingMode.ACTION -> DeliveryModeDecision(false, "Operating mode ${mode.mode} does not act")
            request.capabilityKey in mode.deniedCapabilitiesOverride -> DeliveryModeDecision(false, "The operating mode denies ${request.capabilityKey}")
            // Example: a delegation of {update, move} under a mode listing only {update} is
            // refused, even for update.
            mode.allowedCapabilityKeys != null && !mode.allowedCapabilityKeys.containsAll(binding.request.allowedCapabilityKeys) ->
                DeliveryModeDecision(false, "The operating mode narrows the delegation; it cannot authorise on its own")
            else -> DeliveryModeDecision(true, "ACTION mode within the bound delegation")
        }
    }

    /** The caller, tenant, capability and connection of [request] are the delegated ones. */
    private fun delegated(request: InvokeCapabilityRequest, binding: DeliveryRuntimeAuthorityBinding): Boolean =
        request.caller == CallerTypeDto.WORKFLOW && request.callerId == binding.actorId && request.tenantId == binding.tenantId &&
            request.capabilityKey in binding.request.allowedCapabilityKeys &&
            request.accountId == (if (request.capabilityKey.startsWith("github.")) binding.githubConnectionAccountId else binding.trelloConnectionAccountId)

    private fun runAllows(run: DeliveryRun, request: InvokeCapabilityRequest, suffix: String): Boolean {
        val expired = expired(run)
        return when (request.capabilityKey) {
            // Owner and repo are taken out of the comparison and checked separately against the
            // connection's first repository.
            PULL_REQUEST -> !expired && pullRequestReady(run) &&
                request.idempotencyKey == deliveryPullRequestKey(run) + suffix &&
                request.input - REPOSITORY_KEYS == deliveryPullRequestInput(run) && sameRepository(request)
            in PUBLICATION -> {
                val publication = run.pendingTrelloPublication ?: return false
                (!expired || run.state == DeliveryState.BLOCKED_INTERNAL) &&
                    request.capabilityKey !in publication.completedCapabilities &&
                    frozenFrom(publication, run) &&
                    request.idempotencyKey == deliveryTrelloKey(run, request.capabilityKey) + suffix &&
                    request.input == deliveryTrelloInput(run, request.capabilityKey) + ("boardId" to config.boardId)
            }
            else -> false
        }
    }

    /** A pull request needs the PR step, an approved review, changes, and positive test receipts of the tested source. */
    private fun pullRequestReady(run: DeliveryRun): Boolean {
        val snapshot = run.sourceSnapshotSha256 ?: return false
        val contract = run.mission.contract
        return run.currentStep == DeliveryStep.PR && run.reviewApproved && run.pullRequestUrl == null && run.changedFiles.isNotEmpty() &&
            run.testReceipts.isNotEmpty() && run.testReceipts.map { it.command }.containsAll(contract.testCommands) &&
            run.testReceipts.all { it.exitCode == 0 && it.sourceSnapshotSha == snapshot && it.executedTestSummary?.proves(contract) == true }
    }

    /**
     * The publication was frozen from exactly this run on this board and card. An internal block is
     * execution-only: its card stays in the list it was observed in and its description declares the
     * bounded repair, never a product block.
     */
    private fun frozenFrom(publication: DeliveryTrelloPublication, run: DeliveryRun): Boolean {
        // Every frozen field must still equal the run; updatedAt serves as the attempt token, so
        // any later run update invalidates the publication.
        val frozen = publication.boardId == config.boardId && publication.cardId == run.mission.cardId &&
            publication.expectedCardHash == deliveryTrelloRunHash(run) && publication.runStateCode == run.state &&
            publication.blockerCode == run.blocker && publication.nextAttemptAt == run.nextAttemptAt &&
            publication.nextAttemptToken == run.updatedAt
        if (!frozen || run.state != DeliveryState.BLOCKED_INTERNAL) return frozen
        val block = publication.description.substringAfter(ProductTruthService.MANAGED_START, "")
            .substringBefore(ProductTruthService.MANAGED_END, "").lines().map { it.trim() }
        // The card must stay in its expected list, and the managed block must contain all four
        // bounded-repair lines.
        return publication.destinationListId == publication.expectedListId && block.containsAll(BOUNDED_REPAIR)
    }

    /** A code-host connection serves one repository: the first delegated (owner, repo) stays its only one. */
    private fun sameRepository(request: InvokeCapabilityRequest): Boolean {
        val owner = request.input["owner"] ?: return false
        val repo = request.input["repo"] ?: return false
        // The first (owner, repo) seen for an account wins for the life of this instance; the map
        // is held only in memory.
        return connectionRepositories.getOrPut(request.accountId) { owner to repo } == (owner to repo)
    }

    /** A run may no longer act once its time budget from its start (or scheduled retry), or its deadline, has passed. */
    private fun expired(run: DeliveryRun): Boolean {
        val now = Instant.now()
        // Example: started at 10:00 with a budget of 3,600,000 ms, a run expires just after 11:00.
        // A scheduled retry moves the anchor, while deadlineAt is compared in epoch milliseconds.
        val anchor = Instant.parse(run.nextAttemptAt ?: run.startedAt)
        return anchor.plusMillis(run.mission.contract.budget.timeBudgetMs).isBefore(now) ||
            run.deadlineAt?.let { now.toEpochMilli() > it } == true
    }

    companion object {
        const val BINDING_REF = "Artifacts/Authority/native-runtime-binding.json"
        private const val PULL_REQUEST = "github.pull_requests.create"
        private val PUBLICATION = setOf("trello.cards.update", "trello.cards.move")
        private val SUPPORTED = PUBLICATION + PULL_REQUEST
        private val REPOSITORY_KEYS = setOf("owner", "repo")
        private val BOUNDED_REPAIR = listOf("STATUS=REQUIRES_BOUNDED_REPAIR", "EXECUTION_STATE=BLOCKED_INTERNAL", "PRODUCT_BLOCKED=false", "EXECUTABLE_REMAINING=YES")

        /** The hash a delegation records of the mandate it was granted under. */
        fun authorityHash(authority: DeliveryAuthority): String =
            deliveryHash(deliveryJson.encodeToString(DeliveryAuthority.serializer(), authority))
    }
}
