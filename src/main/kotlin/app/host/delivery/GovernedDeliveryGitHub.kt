package app.host.delivery

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * What the code host's CI says about one exact commit: SUCCESS, FAILURE, PENDING or
 * BLOCKED_EXTERNAL, the workflow runs it rests on, and a summary for the operator.
 */
@Serializable
data class DeliveryCiObservation(val state: String, val runIds: List<String>, val summary: String)

/**
 * The code host, reached only through [gateway]. CI is read for the exact head commit of the
 * delivery branch; only completed runs that all succeeded count as SUCCESS (a skipped run is a
 * failure). An unavailable provider is outside evidence, never a success, and the host never
 * registers a CI runner of its own; a human-authority or conflict gate is passed on unchanged.
 */
class GovernedDeliveryGitHub(
    private val configuration: DeliveryConfiguration,
    private val gateway: DeliveryCapabilityGateway,
    private val queue: HumanDecisionQueue? = null,
) : DeliveryGitHubPort {
    /** Where the repository's default branch stands now (`mainSha`), as the code host reports it. */
    override suspend fun sourceObservation(): Map<String, String> {
        val repository = single("github.repository.read", mapOf("repository" to configuration.repositoryName))
        // Falls back to "main" only when the row has no defaultBranch key.
        val branch = repository["defaultBranch"] ?: "main"
        val main = single("github.commits.read", mapOf("repository" to configuration.repositoryName, "ref" to branch))
        return mapOf("mainSha" to requireNotNull(main["sha"]) { "The code host reported no commit for $branch" })
    }

    /** The CI of [run]'s committed head on its branch. */
    override suspend fun observeCi(run: DeliveryRun): DeliveryCiObservation =
        observeWriterCi(run.mission.branch, requireNotNull(run.sourceFinalSha) { "CI is observed for a committed run only" })

    /**
     * Opens the pull request of [run]'s branch, or finds the one already open for its exact
     * head. CI must be able to run at no cost first. A mandate without the push right asks a
     * human to approve exactly this request; an open pull request at another head is a conflict,
     * never replaced. The URL is the configured repository's, not one the provider reports.
     */
    override suspend fun ensurePullRequest(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot): String {
        val head = requireNotNull(run.sourceFinalSha) { "A pull request needs a committed source" }
        val authority = run.mission.authority
        require("CREATE_PR" in authority.actions) { "The mandate does not allow pull requests" }
        // Approval is needed when the mandate lacks the push right or lists CREATE_PR for human
        // approval. A missing queue fails before any provider call.
        val approval = "PUSH_FEATURE_BRANCH" !in authority.actions || "CREATE_PR" in authority.humanApprovalActions
        if (approval && queue == null) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "An exact pull request approval needs the canonical decision queue")
        // Runs before the lookup, so even an existing pull request is returned only while the cost
        // checks pass.
        verifyZeroCashDelivery(run, workflows)
        // Checked before asking a human, so a replay finds its pull request without a second
        // approval.
        existing(run)?.let { return url(it, head) }
        if (approval) checkNotNull(queue).requirePullRequestAction(run, workflows)
        val input = deliveryPullRequestInput(run)
        val key = deliveryPullRequestKey(run)
        // If creation answers no single row, open pull requests are read again; only when none
        // matches is the outcome a conflict.
        val created = gateway.invoke("github.pull_requests.create", input, key).items.singleOrNull()
            ?: existing(run) ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Pull request creation outcome unknown")
        return url(created, head)
    }

    /**
     * Exactly one open pull request with this head branch must match; two or more read as none.
     */
    private suspend fun existing(run: DeliveryRun): Map<String, String>? =
        collectPages(gateway, "github.pull_requests.read", mapOf("repository" to configuration.repositoryName, "head" to run.mission.branch))
            .singleOrNull { it["headBranch"] == run.mission.branch }

    private fun url(pullRequest: Map<String, String>, head: String): String {
        require(pullRequest["headSha"] == head) { "An open pull request of this branch is at another head" }
        val number = requireNotNull(pullRequest["number"]?.toIntOrNull()) { "The pull request has no number" }
        return "https://github.com/${configuration.repositoryName}/pull/$number"
    }

    suspend fun observeWriterCi(branch: String, headSha: String): DeliveryCiObservation {
        // Exactly 40 lowercase hex characters; abbreviated or uppercase ids are refused.
        require(SHA.matches(headSha)) { "CI is observed for a full commit id only" }
        val rows = try {
            collectPages(gateway, "github.actions.read", mapOf("repository" to configuration.repositoryName, "branch" to branch, "headSha" to headSha))
        } catch (gate: DeliveryGate) {
            // Only outside faults become an observation. Conflict and human gates are rethrown
            // unchanged.
            if (gate.state != DeliveryState.BLOCKED_EXTERNAL) throw gate
            return unavailable(gate.message)
        } catch (failure: Exception) {
            return unavailable(failure.message)
        }
        // A row without headBranch is taken to be on [branch].
        val runs = rows.filter { it["headSha"] == headSha && (it["headBranch"] ?: branch) == branch }
        val ids = runs.mapNotNull { it["id"] }
        val state = when {
            // No run yet, or any run not completed, is PENDING. Once all are completed, any
            // conclusion other than "success" (skipped, cancelled, empty) makes the result
            // FAILURE.
            runs.isEmpty() || runs.any { it["status"] != "completed" } -> "PENDING"
            runs.all { it["conclusion"] == "success" } -> "SUCCESS"
            else -> "FAILURE"
        }
        // For example, "build 7: completed success; lint 8: completed skipped".
        val summary = runs.joinToString("; ") { "${it["name"].orEmpty()} ${it["id"].orEmpty()}: ${it["status"].orEmpty()} ${it["conclusion"].orEmpty()}".trim() }
        return DeliveryCiObservation(state, ids, summary.ifEmpty { "No workflow run for $headSha on $branch yet" })
    }

    /**
     * Checks, before any CI may run for [run], that it can cost nothing and runs only approved
     * workflows: the workflow catalogue at the mission base is exactly [workflows]' (a human
     * ratifies any other), the provider reads that same base (else it is an outside fault), main
     * has not moved (a conflict), and a private repository routes CI to owned runners.
     */
    override suspend fun verifyZeroCashDelivery(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot) {
        // The snapshot must belong to this run's commit and base, or nothing below compares like
        // with like.
        require(workflows.sourceSha == run.sourceFinalSha && workflows.baseSha == run.mission.sourceBaseSha) {
            "The workflow snapshot is not of this run's source and base"
        }
        val repository = single("github.repository.read", mapOf("repository" to configuration.repositoryName))
        val main = single("github.commits.read", mapOf("repository" to configuration.repositoryName, "ref" to (repository["defaultBranch"] ?: "main")))
        // A moved default branch means the base is no longer current: a conflict, not a retry.
        if (main["sha"] != run.mission.sourceBaseSha) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Main moved from the mission base ${run.mission.sourceBaseSha}")
        }
        val ci = single("github.ci_configuration.read", mapOf("repository" to configuration.repositoryName, "sourceSha" to run.mission.sourceBaseSha))
        if (ci["workflowSourceSha"] != run.mission.sourceBaseSha) {
            // The provider read some other commit, so this is an outside fault that is worth
            // retrying.
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "The provider did not read the workflows at the mission base", retryable = true)
        }
        val blobs = ci["workflowBlobs"]?.let { runCatching { deliveryJson.decodeFromString<Map<String, String>>(it) }.getOrNull() }
        // An unreadable, empty or different catalogue needs a human; an empty one is refused even
        // when the snapshot is empty too.
        if (blobs == null || blobs.isEmpty() || blobs != workflows.workflowHashes) {
            throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "The CI workflow catalogue differs from the approved one")
        }
        // Only the exact text "false" counts as public; a missing or empty value is treated as
        // private.
        if (repository["private"] != "false" && ci["zeroCashRunnerRouting"] != "true") {
            throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Private CI would spend money without owned runner routing")
        }
    }

    /**
     * Zero rows or more than one row are a retryable outside fault.
     */
    private suspend fun single(capability: String, input: Map<String, String>): Map<String, String> =
        collectPages(gateway, capability, input).singleOrNull() ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "$capability answered no single row", retryable = true)

    private fun unavailable(reason: String?): DeliveryCiObservation =
        DeliveryCiObservation("BLOCKED_EXTERNAL", emptyList(), "CI provider unavailable: ${reason.orEmpty()}; $RUNNER_NOTE")

    private companion object {
        val SHA = Regex("[0-9a-f]{40}")
        /** Said with every unavailable observation: waiting is the only answer the host may give. */
        const val RUNNER_NOTE = "CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES"
    }
}
