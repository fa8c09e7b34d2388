package app.host.delivery

import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * What one native writer worker is admitted to do: which plan and writer grant it acts under, the
 * exact Mobile files it may touch, the model and the budget. Every binding is checked when the
 * request is built, so a malformed or out-of-policy request never exists. Three optional modes
 * narrow it further: a human [contributionRef] (no builder model call, one review-only attempt),
 * an attested review of that contribution (no native model calls at all), and either an
 * applied-source recovery of an ended predecessor or a publication-only continuation, never both.
 */
@Serializable
data class DeliveryNativeWorkerRequest(
    val workerId: String,
    val operatorId: String,
    val planHash: String,
    val writerScope: String,
    val sourceBaseHash: String,
    val workerRef: String,
    val workerRefHash: String,
    val grantId: String,
    val grantHash: String,
    val sourcePaths: List<String>,
    val mechanics: String,
    val model: String,
    val budget: DeliveryBudget,
    val contributionRef: String? = null,
    val contributionHash: String? = null,
    val attestedReviewRef: String? = null,
    val attestedReviewHash: String? = null,
    val finalReviewRef: String? = null,
    val recoveryRequestRef: String? = null,
    val recoveryRequestHash: String? = null,
    val recoveryReceiptHash: String? = null,
    val failedCheckHashes: Map<String, String> = emptyMap(),
    val publicationRecoveryRef: String? = null,
    val publicationRecoverySha256: String? = null,
) {
    init {
        listOf(planHash, sourceBaseHash, workerRefHash, grantHash).forEach { require(SHA256.matches(it)) { "A native worker binding is not a SHA-256: $it" } }
        // Order is kept, and a repeated path fails.
        require(sourcePaths.isNotEmpty() && sourcePaths.distinct() == sourcePaths) { "A native worker needs distinct explicit source paths" }
        sourcePaths.forEach { require(ownedSourcePath(it)) { "Path $it is not an explicit bounded Mobile file" } }
        require(budget.maxOutputTokens <= MAX_OUTPUT_TOKENS) { "A native worker may not request more than $MAX_OUTPUT_TOKENS output tokens" }
        require(budget.retryLimit <= MAX_RETRIES) { "A native worker may not retry more than $MAX_RETRIES times" }
        require((contributionRef == null) == (contributionHash == null)) { "A contribution needs both its reference and its hash" }
        if (contributionRef != null) {
            require(inNamespace(contributionRef, CONTRIBUTIONS) && SHA256.matches(checkNotNull(contributionHash))) { "The contribution must be a measured file under $CONTRIBUTIONS" }
            // Zero retries leaves exactly one attempt.
            require(budget.retryLimit == 0) { "A contribution allows one review-only attempt" }
            // The two reviews need 2 × 1 200 = 2 400 output tokens, so both review reservations
            // must fit this budget.
            require(budget.maxOutputTokens >= REVIEW_PAIR_TOKENS) { "A contribution must reserve $REVIEW_PAIR_TOKENS output tokens for both reviews" }
        }
        val attested = listOf(attestedReviewRef, attestedReviewHash, finalReviewRef)
        // The three references are either all present or all absent.
        require(attested.all { it == null } || attested.none { it == null }) { "An attested review needs its reference, hash and final review reference" }
        if (attestedReviewRef != null) {
            require(contributionRef != null) { "An attested review reviews an exact contribution" }
            require(inNamespace(attestedReviewRef, CONTRIBUTIONS) && inNamespace(checkNotNull(finalReviewRef), CONTRIBUTIONS)) { "Review references must lie under $CONTRIBUTIONS" }
            require(SHA256.matches(checkNotNull(attestedReviewHash))) { "The attested review hash is not a SHA-256" }
            // Distinct references keep the final review from being written over the attested one.
            require(finalReviewRef != attestedReviewRef) { "The final review cannot overwrite the attested review" }
        }
        // Any one recovery field switches recovery on, and then every one of them is required.
        val recovery = recoveryRequestRef != null || recoveryRequestHash != null || recoveryReceiptHash != null || failedCheckHashes.isNotEmpty()
        if (recovery) {
            require(attestedReviewRef != null) { "Applied-source recovery needs the attested review bindings" }
            require(recoveryRequestRef != null && inNamespace(recoveryRequestRef, AUTHORITY)) { "The recovered worker request must lie under $AUTHORITY" }
            require(recoveryRequestHash != null && SHA256.matches(recoveryRequestHash) && recoveryReceiptHash != null && SHA256.matches(recoveryReceiptHash)) {
                "Applied-source recovery needs the predecessor's request and receipt hashes"
            }
            require(failedCheckHashes.isNotEmpty() && failedCheckHashes.values.all { SHA256.matches(it) }) { "Applied-source recovery needs the failed check hashes" }
        }
        require((publicationRecoveryRef == null) == (publicationRecoverySha256 == null)) { "Publication recovery needs both its reference and its hash" }
        if (publicationRecoveryRef != null) {
            require(inNamespace(publicationRecoveryRef, AUTHORITY) && SHA256.matches(checkNotNull(publicationRecoverySha256))) { "Publication recovery must be a measured authority under $AUTHORITY" }
            require(attestedReviewRef != null) { "Publication recovery continues an attested review" }
            // A publication-only continuation and an applied-source recovery exclude each other.
            require(!recovery) { "Publication-only continuation cannot enter applied-source recovery" }
        }
    }

    private companion object {
        const val MAX_OUTPUT_TOKENS = 40_000L
        const val MAX_RETRIES = 2
        /**
         * This is tied to the worker's review reservation, so it stays equal to what
         * outputReservation holds back: 2 400.
         */
        const val REVIEW_PAIR_TOKENS = 2L * DeliveryNativeWriterWorker.REVIEW_RESERVATION
        const val CONTRIBUTIONS = "Artifacts/NativeMobileContributions/"
        const val AUTHORITY = "Artifacts/Authority/"
        const val MOBILE = "apps/mobile/"

        /** An explicit file under the Mobile app: relative, no "." or ".." segment, and a file name with an extension. */
        fun ownedSourcePath(path: String): Boolean {
            val segments = path.split('/')
            // apps/mobile/src/a.kt passes. apps/mobile/src/, apps/mobile//a.kt and
            // apps/mobile/Makefile fail.
            return path.startsWith(MOBILE) && segments.none { it.isEmpty() || it == "." || it == ".." } && '.' in segments.last()
        }
    }
}

/**
 * Only exactly 40 lowercase hex characters match.
 */
private val COMMIT = Regex("[0-9a-f]{40}")

/**
 * The ref must extend past the namespace and have no empty, "." or ".." segment.
 * Artifacts/Authority/a.json passes; Artifacts/Authority/ and Artifacts/Authority/x/ fail.
 */
private fun inNamespace(ref: String, namespace: String): Boolean =
    ref.startsWith(namespace) && ref.length > namespace.length && ref.split('/').none { it.isEmpty() || it == "." || it == ".." }

/** What a recovered publication was bound to: the ended worker, its exact commit and tree, and the hashes of every artifact behind it. */
@Serializable
data class DeliveryNativePublicationRecoveryBinding(
    val recoveredWorkerRequestRef: String,
    val recoveredWorkerRequestSha256: String,
    val recoveredWorkerReceiptSha256: String,
    val sourceCommit: String,
    val sourceTree: String,
    val nativeManifestSha256: String,
    val nativeSourceSha256: String,
    val contributionSha256: String,
    val authorEvidenceSha256: String,
    val initialReviewSha256: String,
    val finalReviewSha256: String,
    val nativeOutputRef: String,
    val nativeOutputSha256: String,
    val checkHashes: Map<String, String>,
) {
    init {
        require(COMMIT.matches(sourceCommit) && COMMIT.matches(sourceTree)) { "The recovered source must be an exact commit and tree" }
        listOf(
            recoveredWorkerRequestSha256, recoveredWorkerReceiptSha256, nativeManifestSha256, nativeSourceSha256, contributionSha256,
            authorEvidenceSha256, initialReviewSha256, finalReviewSha256, nativeOutputSha256,
        ).forEach { require(SHA256.matches(it)) { "A publication recovery binding is not a SHA-256: $it" } }
        require(checkHashes.isNotEmpty() && checkHashes.values.all { SHA256.matches(it) }) { "Publication recovery needs the measured check hashes" }
        require(inNamespace(nativeOutputRef, DeliverySerializedWritersPaths.ROOT)) { "The native output must lie under the writer's coordination path" }
    }
}

/** Where serialized writers keep their coordination records. */
object DeliverySerializedWritersPaths {
    const val ROOT = "Artifacts/Coordination/serialized-writers/"
}

/** One frozen check of a writer turn: its kind (TEST, BUILD, ...), the command and the outputs it produces. */
@Serializable
data class DeliveryWriterCheck(val kind: String, val command: List<String>, val outputPaths: List<String> = emptyList())

/** The measured run of one [DeliveryWriterCheck] on an exact commit and tree, for one grant and attempt. */
@Serializable
data class DeliveryWriterCheckReceipt(
    val grantId: String,
    val attempt: Int,
    val sourceCommit: String,
    val sourceTree: String,
    val exitCode: Int?,
    val durationMs: Long,
    val commandRef: String,
    val outputSha256: String,
    val startedAt: String,
    val finishedAt: String,
    val passed: Boolean,
)

/** A provider call frozen before a native publication is delegated: capability, exact input and key. */
@Serializable
data class DeliveryNativePublicationIntent(val capability: String, val input: Map<String, String>, val key: String)

/**
 * One native model call of a worker: what was reserved before the call, its state, and what the
 * provider measured once it settled. Charges always use the reservation.
 */
@Serializable
data class DeliveryNativeModelInvocation(
    val role: WorkerRole,
    val attempt: Int,
    val model: String,
    val requestSha256: String,
    val reservedInputTokens: Long,
    val reservedOutputTokens: Long,
    val state: String,
    val createdAt: String,
    val measuredInputTokens: Long? = null,
    val measuredOutputTokens: Long? = null,
)

/** An independent review of exact source: who reviewed, its stored evidence, the reviewed source hashes and its verdict. */
@Serializable
data class DeliveryNativeAttestedReview(
    val planHash: String,
    val grantId: String,
    val sourceCommit: String,
    val contributionHash: String,
    val reviewerAgentId: String,
    val reviewEvidenceRef: String,
    val reviewEvidenceSha256: String,
    val sourceHashes: Map<String, String>,
    val proposal: DeliveryWorkerProposal,
    val checkHashes: Map<String, String> = emptyMap(),
)

/** The reviewer's actual response behind an [DeliveryNativeAttestedReview]; it must restate the review exactly. */
@Serializable
data class DeliveryNativeAttestedReviewEvidence(
    val reviewerAgentId: String,
    val role: WorkerRole,
    val verdict: String,
    val findings: List<String>,
    val sourceHashes: Map<String, String>,
    val checkHashes: Map<String, String> = emptyMap(),
    val actualResponse: String,
)

/** Complete source a named author contributed for an exact operator, plan and writer grant. */
@Serializable
data class DeliveryNativeSourceContribution(
    val operatorId: String,
    val planHash: String,
    val grantId: String,
    val sourceCommit: String,
    val authorAgentId: String,
    val authorRef: String,
    val authorHash: String,
    val changes: List<DeliverySourceChange>,
)

/** The process identity of a writer: its agent, generation, start and the hash of its secret token. */
@Serializable
data class DeliveryNativeWriterIdentity(val agentId: String, val generation: Int, val startedAt: String, val tokenSha256: String)

/** A worker's ready marker: the request it serves, its caller and writer identities, the checkout snapshot and a nonce. */
@Serializable
data class DeliveryNativeWorkerReady(
    val requestRef: String,
    val requestSha256: String,
    val grantSha256: String,
    val caller: DeliveryNativeWriterIdentity,
    val writer: DeliveryNativeWriterIdentity,
    val snapshot: Map<String, String>,
    val nonce: String,
    val readyAt: String,
)

/** The operator's admission of a ready worker. */
@Serializable
data class DeliveryNativeWorkerAdmission(
    val readySha256: String,
    val ready: DeliveryNativeWorkerReady,
    val operatorId: String,
    val sequence: Int,
    val admittedAt: String,
)

/** Where an admitted worker got to: its phase, the source it holds (by hash) and every model call it made. */
@Serializable
data class DeliveryNativeWorkerProgress(
    val requestSha256: String,
    val writer: DeliveryNativeWriterIdentity,
    val phase: String,
    val sourceCommit: String,
    val sourceSha256: String,
    val invocations: List<DeliveryNativeModelInvocation>,
    val updatedAt: String,
)

/** The ended predecessor an applied-source recovery continues: its admission and last progress. */
@Serializable
data class DeliveryNativeAppliedRecovery(val admission: DeliveryNativeWorkerAdmission, val progress: DeliveryNativeWorkerProgress)

/**
 * The native writer worker: the rules that stand between a model (or a human contribution) and
 * the Mobile source of a writer grant. It turns proposals into exact whole files against
 * hash-bound input, keeps reviewers from writing, charges every reservation against the frozen
 * budget, binds reviews and recoveries to the exact bytes they judged, and accepts a delegated
 * publication only as the intent frozen for it. The delivery orchestrator owns one and checks,
 * before a run takes a worker step, that the run's time has not expired.
 */
class DeliveryNativeWriterWorker {
    /** A run past its deadline waits (WAITING_FOR_RESOURCE) instead of acting; the deadline is never extended. */
    fun requireRunTime(run: DeliveryRun, nowEpochMs: Long = System.currentTimeMillis()) {
        // No deadline means no check. Remaining time is the deadline minus now: now 1000 and
        // deadline 1600 give 600.
        run.deadlineAt?.let { requireExecutionTime(it - nowEpochMs, nowEpochMs) }
    }

    companion object {
        const val MISSING = "MISSING"
        const val MAX_SOURCE_CHARS = 200_000

        /** Output held back for each independent review (evidence and security). */
        const val REVIEW_RESERVATION = 1_200L
        private const val MAX_BUILDER_OUTPUT = 8_000L
        private val REVIEWERS = setOf(WorkerRole.EVIDENCE_REVIEWER, WorkerRole.SECURITY_REVIEWER)
        private val PUBLICATION_CAPABILITIES = setOf("github.pull_requests.create", "trello.cards.update")

        /** A code-host connection serves one repository: the first (owner, repo) delegated through it stays its only one. */
        private val connectionRepositories = ConcurrentHashMap<String, Pair<String, String>>()

        /** An attested review or a publication continuation may not call a native model. */
        fun requireOnlineModels(request: DeliveryNativeWorkerRequest) {
            require(request.attestedReviewRef == null) { "An attested review prohibits native model calls" }
            require(request.publicationRecoveryRef == null) { "Publication-only continuation prohibits native model calls" }
        }

        /**
         * A committed check is publication evidence only when it passed on the binding's exact commit
         * and tree for this grant and attempt; a TEST without measured run time is a proxy, not a test.
         */
        fun requireCommittedPublicationCheck(
            grantId: String,
            binding: DeliveryNativePublicationRecoveryBinding,
            attempt: Int,
            check: DeliveryWriterCheck,
            receipt: DeliveryWriterCheckReceipt,
        ) {
            require(receipt.grantId == grantId && receipt.attempt == attempt) { "The check receipt belongs to another grant or attempt" }
            require(receipt.sourceCommit == binding.sourceCommit && receipt.sourceTree == binding.sourceTree) { "The check ran on other source than the publication" }
            require(receipt.exitCode == 0 && receipt.passed) { "The check did not pass" }
            // A positive duration always counts. Zero counts only for a kind other than TEST, and
            // a negative duration never counts.
            require(receipt.durationMs > 0 || (check.kind != "TEST" && receipt.durationMs == 0L)) { "A ${check.kind} check without measured run time is not evidence" }
        }

        /** A push is confirmed only by the remote branch HEAD being exactly [expected]. */
        fun requireRemoteFeatureHead(expected: String, observed: String?) {
            // The observed value is trimmed, so a trailing newline passes; null fails. The
            // expected value must itself be a full commit.
            if (observed?.trim() != expected || !COMMIT.matches(expected)) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "The remote branch HEAD is not the pushed commit $expected")
            }
        }

        /**
         * Whether [request] is exactly the delegation of [intent] under the current [epoch]: a workflow
         * of the mandated worker and tenant, a publication capability, the intent's input plus only the
         * target keys (the connection's one repository, or the configured board), and both keys bound
         * to the intent key and the epoch.
         */
        fun matchesPublicationIntent(
            request: InvokeCapabilityRequest,
            intent: DeliveryNativePublicationIntent,
            config: DeliveryConfiguration,
            epoch: String,
        ): Boolean {
            // Both request keys must equal this exactly. An epoch shorter than 24 characters is
            // used whole; for example, key k and epoch abc give k:delegation:abc.
            val key = "${intent.key}:delegation:${epoch.take(24)}"
            // Only the two publication capabilities can match, whatever the intent names.
            if (request.capabilityKey != intent.capability || intent.capability !in PUBLICATION_CAPABILITIES) return false
            if (request.caller != CallerTypeDto.WORKFLOW || request.callerId != config.authority.actorId || request.tenantId != config.authority.tenantId) return false
            if (request.idempotencyKey != key || request.operationId != key) return false
            return if (intent.capability.startsWith("github.")) {
                val owner = request.input["owner"] ?: return false
                val repo = request.input["repo"] ?: return false
                // Owner and repo are removed before comparing, so the rest must equal the intent's
                // input exactly, with no extra key. Because && short-circuits, only a request that
                // passed every other check can bind a connection to its repository.
                request.input - setOf("owner", "repo") == intent.input &&
                    connectionRepositories.getOrPut(config.target + ":" + request.accountId) { owner to repo } == (owner to repo)
            } else {
                // In a map plus the right side wins, so the board must be the configured one even
                // if the intent's input named another.
                request.input == intent.input + ("boardId" to config.boardId)
            }
        }

        /** The instructions a native worker of [role] answers under. */
        fun proposalInstructions(role: WorkerRole): String =
            if (role == WorkerRole.BUILDER) {
                """
                You are the builder. AUTHOR ACTUAL COMPILABLE SOURCE CHANGES to the supplied files only.
                For an existing file send content="" and one or more exact replacements whose text occurs exactly once in the supplied file.
                For a missing file send its complete content and no replacements. List each changed path exactly once.
                An APPROVE verdict MUST contain nonempty genuine source changes; otherwise answer REVISE or BLOCKED with changes=[] and findings.
                Answer as {"role":"BUILDER","summary":"...","verdict":"APPROVE","changes":[{"path":"EXACT_SUPPLIED_PATH","beforeHash":"SUPPLIED_HASH","content":"","replacements":[{"find":"...","replace":"..."}]}],"findings":[]}
                """.trimIndent()
            } else {
                """
                You are the independent ${role.name.lowercase().replace('_', ' ')}. Judge the supplied source and evidence only.
                Return changes=[] and state findings; do not supply repair code. Answer APPROVE, REVISE or BLOCKED.
                """.trimIndent()
            }

        /**
         * Output reserved for one call of [role] out of [remaining]: each review holds a fixed share,
         * and a builder gets what is left after both reviews, never more than one builder call's cap.
         */
        fun outputReservation(role: WorkerRole, remaining: Long): Int {
            if (role in REVIEWERS) {
                // A review takes a fixed 1 200, however much remains above that.
                require(remaining >= REVIEW_RESERVATION) { "Output allowance $remaining is below a review's $REVIEW_RESERVATION" }
                return REVIEW_RESERVATION.toInt()
            }
            // Both reviews are held back first. Remaining 10 000 gives 7 600, 20 000 gives the 8
            // 000 cap, and 2 400 or less is refused.
            val builder = minOf(MAX_BUILDER_OUTPUT, remaining - REVIEW_RESERVATION * REVIEWERS.size)
            require(builder > 0) { "Output allowance $remaining is held for the independent reviews" }
            // The value is at most 8 000, so the Int conversion cannot overflow.
            return builder.toInt()
        }

        /** What the history has charged: the full reservation of every invoked call, whatever it measured. */
        fun chargedTotals(invocations: List<DeliveryNativeModelInvocation>): Pair<Long, Long> {
            // Every entry is validated before summing, so one malformed call fails the whole
            // total.
            invocations.forEach(::requireWellFormed)
            // Refunded calls hold zero reservations, so filtering them changes no sum. Unsettled
            // calls are charged in full, and measured calls at their reservation rather than their
            // measurement.
            val charged = invocations.filter { it.state != REFUNDED }
            return charged.sumOf { it.reservedInputTokens } to charged.sumOf { it.reservedOutputTokens }
        }

        /** Refuses a further call that would take the charged history past any limit of [budget]. */
        fun requireCumulativeAllowance(
            invocations: List<DeliveryNativeModelInvocation>,
            budget: DeliveryBudget,
            requestedInputTokens: Long,
            requestedOutputTokens: Long,
        ) {
            // Negative requests are refused, so they cannot offset the charged history.
            require(requestedInputTokens >= 0 && requestedOutputTokens >= 0) { "Requested tokens must not be negative" }
            val (input, output) = chargedTotals(invocations)
            val totalInput = input + requestedInputTokens
            val totalOutput = output + requestedOutputTokens
            // Each limit is inclusive. With limits of 10 000/5 000/12 000 and 4 000/3 000 already
            // charged, a request of 2 000/1 500 gives 6 000/4 500, a total of 10 500, and passes.
            if (totalInput > budget.maxInputTokens || totalOutput > budget.maxOutputTokens || totalInput + totalOutput > budget.maxTotalTokens) {
                throw DeliveryGate(DeliveryState.BLOCKED_HUMAN,
                    "The native budget is exhausted: $totalInput/$totalOutput tokens charged against ${budget.maxInputTokens}/${budget.maxOutputTokens}/${budget.maxTotalTokens}")
            }
        }

        private const val MEASURED = "MEASURED"
        private const val UNSETTLED = "INVOKED_USAGE_UNSETTLED"
        private const val REFUNDED = "UNINVOKED_REFUNDED"

        private fun requireWellFormed(call: DeliveryNativeModelInvocation) {
            require(call.reservedInputTokens >= 0 && call.reservedOutputTokens >= 0) { "A reservation must not be negative" }
            val measured = listOf(call.measuredInputTokens, call.measuredOutputTokens)
            when (call.state) {
                MEASURED -> {
                    val (input, output) = measured.map { requireNotNull(it) { "A measured call needs its measured usage" } }
                    // Measured usage must lie within its own reservation, and zero is allowed.
                    require(input in 0..call.reservedInputTokens && output in 0..call.reservedOutputTokens) { "Measured usage lies outside its reservation" }
                }
                UNSETTLED -> require(measured.all { it == null }) { "An unsettled call has no measured usage" }
                // A refunded call must hold neither a reservation nor a measurement.
                REFUNDED -> require(measured.all { it == null } && call.reservedInputTokens == 0L && call.reservedOutputTokens == 0L) {
                    "A refunded call cannot still hold a reservation"
                }
                else -> throw IllegalArgumentException("Unknown invocation state ${call.state}")
            }
        }

        /** Expired time waits for a human; it never extends the deadline. */
        fun requireExecutionTime(remainingMs: Long, nowEpochMs: Long) {
            // A remaining time larger than the current epoch value is refused. With now at 1000, a
            // deadline of 2500 gives 1500 remaining and fails here.
            require(remainingMs <= nowEpochMs) { "Remaining time $remainingMs exceeds the current time" }
            // Zero or less remaining time waits; the deadline itself is never changed.
            if (remainingMs <= 0) {
                throw DeliveryGate(DeliveryState.WAITING_FOR_RESOURCE,
                    "The native final-review time has expired; source, evidence and parent ownership remain preserved")
            }
        }

        /** Path to the hash of the exact content a review saw. */
        fun sourceHashes(source: List<DeliverySourceChange>): Map<String, String> = source.associate { it.path to deliveryHash(it.content) }

        /** A review covers exactly [sources] (no more, no duplicates) of this request's plan, grant and contribution. */
        fun requireReviewSources(request: DeliveryNativeWorkerRequest, review: DeliveryNativeAttestedReview, sources: List<DeliverySourceChange>) {
            // Distinct paths stop sourceHashes from collapsing duplicates. Map equality then
            // requires no more and no fewer paths than the review covers.
            require(sources.isNotEmpty() && sources.map { it.path }.distinct().size == sources.size) { "Reviewed sources must be distinct" }
            require(sources.all { it.path in request.sourcePaths }) { "A reviewed source lies outside the request" }
            require(review.planHash == request.planHash && review.grantId == request.grantId && review.contributionHash == request.contributionHash) {
                "The review belongs to another plan, grant or contribution"
            }
            require(review.sourceHashes == sourceHashes(sources)) { "The review does not cover exactly the reviewed source" }
        }

        /** The stored reviewer response must restate the review exactly and be an actual response. */
        fun requireReviewEvidence(review: DeliveryNativeAttestedReview, evidence: DeliveryNativeAttestedReviewEvidence) {
            require(review.proposal.role in REVIEWERS) { "Only an independent reviewer can attest a review" }
            require(evidence.reviewerAgentId == review.reviewerAgentId && evidence.role == review.proposal.role) { "The evidence is another reviewer's" }
            require(evidence.verdict == review.proposal.verdict && evidence.findings == review.proposal.findings) { "The evidence does not restate the review's verdict" }
            require(evidence.sourceHashes == review.sourceHashes && evidence.checkHashes == review.checkHashes) { "The evidence judged other source or checks" }
            require(evidence.actualResponse.isNotBlank()) { "The evidence holds no actual reviewer response" }
        }

        /**
         * Turns [proposal] of [role] into whole files against the hash-bound [inputs]: reviewers write
         * nothing, a declined builder writes nothing, and an approving builder must change each path
         * once, by exact unique replacements in an existing file or complete content for a new one.
         */
        fun materialize(
            request: DeliveryNativeWorkerRequest,
            role: WorkerRole,
            proposal: DeliveryWorkerProposal,
            inputs: List<DeliverySourceChange>,
        ): DeliveryWorkerProposal {
            require(proposal.role == role) { "A $role call cannot return a ${proposal.role} proposal" }
            if (role != WorkerRole.BUILDER) {
                // Reviewers never write, whatever their verdict.
                require(proposal.changes.isEmpty()) { "An independent $role cannot supply source changes" }
                return proposal
            }
            if (proposal.verdict != "APPROVE") {
                // A declined builder may answer only REVISE or BLOCKED, and with no changes.
                require(proposal.verdict in setOf("REVISE", "BLOCKED") && proposal.changes.isEmpty()) { "A declined proposal carries no changes" }
                return proposal
            }
            if (proposal.changes.isEmpty()) {
                // Unlike the other refusals here, this gate is marked retryable.
                throw DeliveryGate(DeliveryState.FAILED_RETRYABLE, "The builder approved without genuine source changes", retryable = true)
            }
            require(proposal.changes.map { it.path }.distinct().size == proposal.changes.size) { "Each changed path must appear once" }
            val changes = proposal.changes.map { change ->
                require(change.path in request.sourcePaths) { "Path ${change.path} is outside the worker's scope" }
                // A path with two bound inputs fails the same way as a path with none.
                val input = requireNotNull(inputs.singleOrNull { it.path == change.path }) { "No bound input for ${change.path}" }
                // A MISSING baseline has no content to hash. Any other input's content must hash
                // to its before hash.
                require(input.beforeHash == MISSING || input.beforeHash == deliveryHash(input.content)) { "The input of ${change.path} is not hash-bound" }
                require(change.beforeHash == input.beforeHash) { "The change of ${change.path} is stale" }
                val content = if (input.beforeHash == MISSING) {
                    require(change.replacements.isEmpty()) { "A new file is complete content, not replacements" }
                    change.content
                } else {
                    require(change.content.isEmpty() && change.replacements.isNotEmpty()) { "An existing file changes only by exact replacements" }
                    // Replacements apply in order, each to the text the previous ones produced,
                    // and uniqueness is judged on that text.
                    change.replacements.fold(input.content) { text, replacement ->
                        val at = text.indexOf(replacement.find)
                        // The second search starts one character after the first hit, so
                        // overlapping repeats count. "aa" in "aaa" is found at 0 and again at 1,
                        // and is refused. An empty find is refused because it matches everywhere.
                        require(replacement.find.isNotEmpty() && at >= 0 && text.indexOf(replacement.find, at + 1) < 0) {
                            "Replacement text must occur exactly once in ${change.path}"
                        }
                        text.replaceRange(at, at + replacement.find.length, replacement.replace)
                    }
                }
                requireSource(change.path, content, input)
                // The result keeps the input's before hash and carries the whole file, never the
                // replacements.
                DeliverySourceChange(change.path, change.beforeHash, content)
            }
            return proposal.copy(changes = changes)
        }

        /** New content must be a genuine, bounded text change of its input. */
        private fun requireSource(path: String, content: String, input: DeliverySourceChange) {
            require(content.isNotEmpty()) { "Empty content for $path" }
            require('\u0000' !in content) { "Binary content for $path" }
            // Length is counted in UTF-16 chars.
            require(content.length <= MAX_SOURCE_CHARS) { "Content for $path exceeds $MAX_SOURCE_CHARS characters" }
            // A new file may have any content, but an existing one must change.
            require(input.beforeHash == MISSING || content != input.content) { "Unchanged content for $path" }
        }

        /**
         * A human contribution as the builder's proposal: complete files of this exact operator, plan
         * and grant against their actual baselines. It is no model approval; reviews still follow.
         */
        fun contributionProposal(
            request: DeliveryNativeWorkerRequest,
            contribution: DeliveryNativeSourceContribution,
            baselines: List<DeliverySourceChange>,
        ): DeliveryWorkerProposal {
            require(request.contributionRef != null) { "Only a contribution request admits contributed source" }
            require(contribution.operatorId == request.operatorId && contribution.planHash == request.planHash && contribution.grantId == request.grantId) {
                "The contribution was declared for another operator, plan or grant"
            }
            val changes = contribution.changes
            require(changes.isNotEmpty() && changes.map { it.path }.distinct().size == changes.size) { "A contribution changes distinct paths" }
            changes.forEach { change ->
                require(change.path in request.sourcePaths) { "Path ${change.path} is outside the worker's scope" }
                require(change.replacements.isEmpty()) { "A contribution is complete files" }
                val baseline = requireNotNull(baselines.singleOrNull { it.path == change.path }) { "No baseline for ${change.path}" }
                require(change.beforeHash == baseline.beforeHash) { "The contribution of ${change.path} is stale" }
                // These are the same text bounds that requireSource applies to builder output.
                require(change.content.isNotEmpty() && '\u0000' !in change.content && change.content.length <= MAX_SOURCE_CHARS) { "Contributed ${change.path} is not bounded text" }
            }
            // A new file never counts as unchanged. A single unchanged existing file blocks for a
            // human; the request allows no retry for a contribution.
            if (changes.any { change -> baselines.single { it.path == change.path }.let { it.beforeHash != MISSING && it.content == change.content } }) {
                throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "The contribution leaves source unchanged")
            }
            return DeliveryWorkerProposal(
                role = WorkerRole.BUILDER,
                summary = "Contributed source by ${contribution.authorAgentId} (${contribution.authorRef}); not a model approval",
                verdict = "APPROVE",
                changes = changes,
            )
        }

        /**
         * An applied-source recovery continues an ended predecessor without any model call: the
         * checkout still holds exactly the reviewed, contributed bytes at the predecessor's head and
         * index, and its dirty paths are those sources plus only catalogued generated output.
         */
        fun requireAppliedRecoveryState(
            request: DeliveryNativeWorkerRequest,
            contribution: DeliveryNativeSourceContribution,
            review: DeliveryNativeAttestedReview,
            recovery: DeliveryNativeAppliedRecovery,
            snapshot: Map<String, String>,
            sources: List<DeliverySourceChange>,
            contributedPaths: Set<String>,
        ) {
            val ready = recovery.admission.ready
            val progress = recovery.progress
            require(request.recoveryRequestRef != null && ready.requestRef == request.recoveryRequestRef && ready.requestSha256 == request.recoveryRequestHash) {
                "The recovery is bound to another predecessor"
            }
            require(recovery.admission.operatorId == request.operatorId) { "The predecessor was admitted by another operator" }
            // Any model call recorded by the predecessor refuses the recovery.
            require(progress.invocations.isEmpty()) { "Applied-source recovery is zero-model" }
            require(progress.phase == "REPAIR_REQUIRED_SOURCE_PRESERVED") { "The predecessor did not preserve its source" }
            // The contribution, the progress, the current checkout and the ready snapshot must all
            // name one head.
            require(progress.sourceCommit == contribution.sourceCommit && snapshot["head"] == progress.sourceCommit && ready.snapshot["head"] == progress.sourceCommit) {
                "The checkout head is not the predecessor's"
            }
            // A missing index hash fails, even when both snapshots lack it.
            require(snapshot["indexSha256"] != null && snapshot["indexSha256"] == ready.snapshot["indexSha256"]) { "The index changed since the predecessor" }
            // The hash covers the JSON list in order, so the same files in another order do not
            // match.
            require(progress.sourceSha256 == deliveryHash(deliveryJson.encodeToString(ListSerializer(DeliverySourceChange.serializer()), sources))) {
                "The preserved source is not the predecessor's"
            }
            requireReviewSources(request, review, sources)
            // The paths must agree three ways: contributed, preserved, and named in the
            // contribution itself.
            require(contributedPaths == sources.map { it.path }.toSet() && contributedPaths == contribution.changes.map { it.path }.toSet()) {
                "The contributed paths are not exactly the preserved sources"
            }
            sources.forEach { source ->
                require(source.beforeHash == deliveryHash(source.content)) { "${source.path} is not applied" }
                require(contribution.changes.single { it.path == source.path }.content == source.content) { "${source.path} differs from the contribution" }
            }
            val dirty = requireNotNull(snapshot["dirtyPathCount"]?.toIntOrNull()) { "The snapshot has no dirty path count" }
            // When the split is absent, every dirty path counts as source. A present but
            // non-numeric count throws.
            val sourceDirty = snapshot["sourceDirtyPathCount"]?.let { requireNotNull(it.toIntOrNull()) } ?: dirty
            val generated = snapshot["nativeGeneratedUntrackedPathCount"]?.let { requireNotNull(it.toIntOrNull()) } ?: 0
            // For example, 2 sources and 5 generated paths need sourceDirty 2 and dirty 7.
            require(sourceDirty == sources.size && sourceDirty + generated == dirty) { "The dirty paths are not exactly the preserved sources" }
            if (generated > 0) {
                require(SHA256.matches(snapshot["nativeGeneratedOutputCatalogueSha256"].orEmpty())) { "Generated output needs its catalogue hash" }
                // Any generated untracked path needs a catalogue hash and at least one catalogued
                // file.
                require((snapshot["nativeGeneratedOutputFileCount"]?.toIntOrNull() ?: 0) >= 1) { "Generated output needs its catalogued files" }
            }
        }
    }
}
