package app.host.delivery

import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One encoder for every delivery record and artifact: hashes are taken over this exact text, so
 * absent optional fields must stay absent (explicitNulls off) for stored bytes to stay stable.
 */
val deliveryJson: Json = Json {
    // Any change to these settings changes the stored bytes, and so every hash, mission id and
    // target taken over them.
    prettyPrint = true
    encodeDefaults = true
    // With encodeDefaults on, every non-null default is written; null fields are omitted.
    explicitNulls = false
    // Unknown keys are dropped on decode, so re-encoding a record written with extra fields yields
    // other bytes and another hash.
    ignoreUnknownKeys = true
}

/** Lower-case hex SHA-256: the identity every delivery record pins by. */
fun deliveryHash(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Text is hashed as its UTF-8 bytes.
 */
fun deliveryHash(text: String): String = deliveryHash(text.toByteArray(Charsets.UTF_8))

/** Delivery timestamps are ISO-8601 text so they hash and compare as stored. */
fun deliveryNow(): String = Clock.System.now().toString()

/** Where an item or run stands; the BLOCKED_* states say who must act next. */
@Serializable
enum class DeliveryState {
    // States are stored by name: reordering is harmless, but renaming breaks decoding of stored
    // state.
    READY_NOW, IN_PROGRESS, WAITING_FOR_CI, WAITING_FOR_RESOURCE, IMPLEMENTED_NOT_PROVEN, RUNTIME_EVIDENCE,
    DONE, FAILED_RETRYABLE, BLOCKED_HUMAN, BLOCKED_EXTERNAL, BLOCKED_INTERNAL, STATE_CONFLICT,
}

/** Runs in these states are still working and own their item and checkout. */
val ACTIVE_RUN_STATES: Set<DeliveryState> = setOf(DeliveryState.IN_PROGRESS, DeliveryState.WAITING_FOR_CI, DeliveryState.WAITING_FOR_RESOURCE)

/** The ordered steps of a delivery plan; REPAIR only joins a plan after a failed proof. */
@Serializable
enum class DeliveryStep { DISCOVER, ARCHITECT, IMPLEMENT, BUILD, TEST, REPAIR, COMMIT, PUSH, PR, CI }

@Serializable
enum class WorkerRole { ARCHITECT, BUILDER, TESTER, SECURITY_REVIEWER, EVIDENCE_REVIEWER }

/** How far an acceptance criterion must be proven; evaluation wants the exact level. */
@Serializable
enum class ProofLevel { SOURCE_COMPLETE, TEST_PROVEN, RUNTIME_PROVEN }

/**
 * A stop that names the state the run moves to, instead of a plain failure, so the caller knows
 * whether a human, an outside system or the host itself must act; [retryable] says whether the
 * same step may simply be tried again later.
 */
class DeliveryGate(val state: DeliveryState, message: String, val retryable: Boolean = false) : RuntimeException(message)

/**
 * The frozen limits of one item. Delivery runs only on owned models, so no cash may be spent:
 * a budget that allows any USD spend is refused when it is built.
 */
@Serializable
data class DeliveryBudget(
    val maxInputTokens: Long = 20_000,
    val maxOutputTokens: Long = 6_000,
    val maxTotalTokens: Long = maxInputTokens + maxOutputTokens,
    val retryLimit: Int = 2,
    val maxUsd: Double = 0.0,
    /** How long a run may go on from its start (or its last scheduled retry) before it may no longer act. */
    val timeBudgetMs: Long = 3_600_000,
) {
    /**
     * Runs on decode too, so a stored budget with negative limits or any cash fails to load. The
     * defaults give maxTotalTokens 20,000 + 6,000 = 26,000.
     */
    init {
        require(maxInputTokens >= 0 && maxOutputTokens >= 0 && maxTotalTokens >= 0 && retryLimit >= 0) { "Budget limits must not be negative" }
        // Only exactly 0.0 is accepted; any positive or negative amount is refused.
        require(maxUsd == 0.0) { "Delivery may not spend cash: maxUsd must be 0" }
    }

    /** The cash allowance, by its other name; always 0 (see [maxUsd]). */
    val maxCashUsd: Double get() = maxUsd
}

@Serializable
data class AcceptanceCriterion(val id: String, val text: String, val level: ProofLevel, val evidenceKind: String)

/**
 * The ratified contract of one item: the only paths a worker may write, the frozen test
 * commands and the model and budget it runs with.
 */
@Serializable
data class DeliveryItemContract(
    val itemId: String,
    val capabilityId: String,
    val scopePaths: List<String>,
    val forbiddenActions: List<String>,
    val acceptance: List<AcceptanceCriterion>,
    val testCommands: List<List<String>>,
    val model: String,
    val budget: DeliveryBudget,
    val requiredWorkers: List<WorkerRole> = listOf(WorkerRole.ARCHITECT, WorkerRole.BUILDER, WorkerRole.EVIDENCE_REVIEWER),
    val requiredTestCases: List<String> = emptyList(),
    val expectedCardHash: String? = null,
    /** The least number of executed tests a passing run must show. */
    val minimumTestCount: Int = 1,
    /** Who ratified this contract; only [RATIFIED] contracts may be registered for work. */
    val ratification: String = RATIFIED,
    /** The hash a historical mission recorded for the contract it was frozen with, when it kept one. */
    val contractHash: String? = null,
    /** The contract format a governed item was written in, and the items it waits for; absent for configured items. */
    val formatVersion: String? = null,
    val dependencies: List<String>? = null,
) {
    /** The configuration-file wording of the same contract. */
    constructor(
        itemId: String,
        capabilityId: String,
        allowedWritePaths: List<String>,
        forbiddenWritePaths: List<String>,
        acceptance: List<AcceptanceCriterion>,
        requiredStages: List<List<String>>,
        modelProviderId: String,
        budgetLimit: DeliveryBudget,
    ) : this(itemId, capabilityId, allowedWritePaths, forbiddenWritePaths, acceptance, requiredStages, modelProviderId, budgetLimit, expectedCardHash = null)

    /**
     * The governed-delivery wording of an item: the change surfaces it may touch, the boundary of
     * what it must not do, its roles and proposed model. It names no capability and freezes no
     * test commands, so it can only be worked read-only.
     */
    constructor(
        itemId: String,
        formatVersion: String,
        changeSurfaces: List<String>,
        boundary: List<String>,
        acceptance: List<AcceptanceCriterion>,
        dependencies: List<String>,
        proposedModelId: String,
        maxBudget: DeliveryBudget,
        requiredRoles: List<WorkerRole>,
        expectedCardHash: String?,
    ) : this(
        itemId, capabilityId = "", scopePaths = changeSurfaces, forbiddenActions = boundary, acceptance = acceptance,
        testCommands = emptyList(), model = proposedModelId, budget = maxBudget, requiredWorkers = requiredRoles,
        expectedCardHash = expectedCardHash, formatVersion = formatVersion, dependencies = dependencies,
    )

    companion object {
        const val RATIFIED = "RATIFIED"
    }
}

/**
 * Who may act for whom: every action a run takes is checked against this mandate. [tier] is the
 * autonomy the operator granted (1 to [MAX_TIER]); actions with outside effects need the highest.
 */
@Serializable
data class DeliveryAuthority(
    val tenantId: String,
    val workerId: String,
    val operatorId: String,
    val mandateId: String,
    val concurrencyLimit: Int,
    val actions: Set<String>,
    val humanApprovalActions: Set<String> = emptySet(),
    val tier: Int = MAX_TIER,
    /** The mandate's revision when it was re-granted; absent for the first grant. */
    val sequence: Int? = null,
    /** The granted actions the operator asked this delivery to take (for instance COMMIT); absent: all granted. */
    val requestedActions: Set<String>? = null,
) {
    /**
     * Checked on construction and decode. A tier outside 1..4, requested actions not granted,
     * actions outside GRANTABLE_ACTIONS or a concurrency limit below 1 refuse the mandate.
     * Example: actions {READ, COMMIT} with requestedActions {PUSH_FEATURE_BRANCH} is refused.
     */
    init {
        require(tier in 1..MAX_TIER) { "Autonomy tier $tier is outside 1..$MAX_TIER" }
        require(requestedActions == null || actions.containsAll(requestedActions)) { "Requested actions ${requestedActions.orEmpty() - actions} are not granted" }
        require(GRANTABLE_ACTIONS.containsAll(actions)) { "Actions ${actions - GRANTABLE_ACTIONS} are outside the delivery mandate" }
        require(concurrencyLimit >= 1) { "Concurrency limit must be positive" }
    }

    /**
     * workspaceId fills workerId. No action needs human approval, and the tier is MAX_TIER.
     */
    constructor(
        tenantId: String,
        workspaceId: String,
        operatorId: String,
        mandateId: String,
        concurrencyLimit: Int,
        permittedActions: Set<String>,
    ) : this(tenantId, workspaceId, operatorId, mandateId, concurrencyLimit, permittedActions, emptySet())

    /** The worker identity that acts under this mandate. */
    val actorId: String get() = workerId

    /**
     * The exact mandate as a reference: a human decision's approval target starts from it, so an
     * approval given under one mandate never reads as given under a changed one.
     */
    val mandateRef: String
        get() = "mandate:$tenantId:$mandateId:" + deliveryHash(deliveryJson.encodeToString(serializer(), this))

    /**
     * Refuses [action] unless this mandate's worker acts for this tenant, the action is granted,
     * needs no human approval, and the autonomy tier covers it.
     */
    fun requireAction(action: String, tenantId: String, actorId: String) {
        // Checks run in order: tenant, actor, grant, approval, then tier. The first failure's
        // message is the one thrown.
        require(tenantId == this.tenantId) { "Action $action is for another tenant" }
        require(actorId == workerId) { "Only the mandated worker may take $action" }
        require(action in actions) { "Action $action is not granted" }
        // UPDATE_TRELLO is refused here even when granted, so it is never taken as a plain
        // mandated action.
        require(action != "UPDATE_TRELLO") { "Independent human approval of the exact board publication is required for UPDATE_TRELLO" }
        require(action !in humanApprovalActions) { "Action $action needs a human approval first" }
        // An action missing from ACTION_TIERS needs MAX_TIER. Example: tier 3 may COMMIT but not
        // PUSH_FEATURE_BRANCH, which needs 4.
        require(tier >= (ACTION_TIERS[action] ?: MAX_TIER)) { "Action $action needs autonomy tier ${ACTION_TIERS[action]}" }
    }

    companion object {
        /**
         * MAX_TIER is also the default tier of a mandate.
         */
        const val MAX_TIER = 4

        /** The least autonomy tier each action needs: writing stays local, pushing and the board reach outside. */
        private val ACTION_TIERS = mapOf(
            "READ" to 1, "PLAN" to 1, "WRITE_SOURCE" to 2, "TEST" to 2, "COMMIT" to 3,
            "PUSH_FEATURE_BRANCH" to 4, "CREATE_PR" to 4, "UPDATE_CARD" to 4, "UPDATE_TRELLO" to 4,
        )

        /** The git and board actions a delivery may take without asking again. */
        val PERMITTED_ACTIONS: Set<String> = setOf("READ", "PLAN", "WRITE_SOURCE", "TEST", "COMMIT", "PUSH_FEATURE_BRANCH", "CREATE_PR", "UPDATE_CARD")

        /**
         * Every action a mandate may name: the permitted ones plus UPDATE_TRELLO, an exact board
         * publication that a human approves each time (a mandate without UPDATE_CARD has only that).
         */
        val GRANTABLE_ACTIONS: Set<String> = PERMITTED_ACTIONS + "UPDATE_TRELLO"
    }
}

@Serializable
data class ProductOutcome(val id: String, val title: String, val evidence: String)

@Serializable
data class ProductCapability(val id: String, val product: String, val name: String, val outcomeIds: List<String>)

@Serializable
data class Provenance(val kind: String, val source: String, val version: String?, val observedAt: String)

/** What the product is for; missions carry it so a worker never reasons from the card alone. */
@Serializable
data class ProductIntent(
    val id: String,
    val version: String,
    val outcome: String,
    val operatorId: String,
    val userOutcomes: List<ProductOutcome>,
    val capabilities: List<ProductCapability>,
    val provenance: Provenance,
    /** Who ratified this intent; delivery accepts only the operator's ratification. */
    val ratifiedBy: String = operatorId,
)

/**
 * The ratified delivery setup: repository, run root, authority, intent and item contracts.
 * [scopePaths] are source paths kept out of every item's reach. [target] binds the code host
 * repository, its remote and the board at construction, so a copy that changes one of them is
 * refused instead of silently retargeting a ratified setup.
 */
@Serializable
data class DeliveryConfiguration(
    val repositoryPath: String,
    val operationalRoot: String,
    val authority: DeliveryAuthority,
    val intent: ProductIntent,
    val contracts: List<DeliveryItemContract>,
    val scopePaths: List<String> = emptyList(),
    val boardId: String = DEFAULT_BOARD,
    val repositoryName: String = DEFAULT_REPOSITORY,
    val remote: String = "https://github.com/$repositoryName.git",
    val boardShortLink: String = boardId,
    val trelloConnectionAccountId: String = "trello-connection",
    val githubConnectionAccountId: String = "github-connection",
    /** The cash budget of the whole delivery; owned models cost nothing, so it stays 0 unless ratified. */
    val budgetCents: Long = 0,
    /** Per item, the read-only reference files a worker may see and the hash each must still have. */
    val readOnlyContextHashes: Map<String, Map<String, String>> = emptyMap(),
    val operationPolicy: DeliveryOperationPolicy? = null,
    val target: String = targetOf(repositoryName, remote, boardId),
    /** The source repository of the host whose own platform runs the tests (recorded as its source root). */
    val platformRepositoryPath: String? = null,
    /** The item contracts whose scope may be claimed in the repository checkout itself; absent: [contracts]. */
    val authorizedWorkspaces: List<DeliveryItemContract>? = null,
    /** Dirty paths of others that preparing the checkout carries over untouched; any other dirty path refuses it. */
    val preserveDirtyPaths: List<String>? = null,
) {
    // Runs on construction, decode and every copy.
    init {
        require(REPOSITORY.matches(repositoryName)) { "Repository must be owner/name: $repositoryName" }
        // The remote must be exactly the HTTPS URL of repositoryName; any other form or host is
        // refused.
        require(remote == "https://github.com/$repositoryName.git") { "Only the HTTPS remote of $repositoryName is admitted: $remote" }
        // target defaults to the hash of the three fields. A copy that changes one of them keeps
        // the old target and fails here, so retargeting needs a new target too.
        require(target == targetOf(repositoryName, remote, boardId)) { "A ratified configuration cannot be retargeted" }
    }

    constructor(
        repoRoot: String,
        operationalRoot: String,
        authority: DeliveryAuthority,
        productIntent: ProductIntent,
        items: List<DeliveryItemContract>,
    ) : this(repoRoot, operationalRoot, authority, productIntent, items, emptyList())

    /** The branch an item is delivered on; an operation keeps its branches apart from earlier ones. */
    fun branchFor(itemId: String, cardHash: String): String {
        // Example: item "ABC_1" with cardHash "0123456789abcdef" gives
        // "delivery/abc-1-0123456789ab". An operation appends "-" and 8 hex digits of its id's
        // hash.
        val base = DeliveryMissionCompiler.branchFor(itemId, cardHash)
        return operationPolicy?.let { base + "-" + deliveryHash(it.id).take(8) } ?: base
    }

    /** The checkout a branch is worked in: the operation's, else one per branch under the run root. */
    fun worktreeFor(branch: String): String =
        operationPolicy?.worktree(branch) ?: Path.of(operationalRoot, "Worktrees", "delivery-" + deliveryHash(branch).take(12)).toString()

    /** Whether [run] was started under this configuration's branch and checkout, so it may resume it. */
    fun ownsExecution(run: DeliveryRun): Boolean {
        // Branch and worktree are recomputed from this configuration, so changing operationPolicy
        // or operationalRoot stops it owning runs started before.
        val mission = run.mission
        return mission.repositoryPath == repositoryPath &&
            mission.branch == branchFor(mission.itemId, mission.cardHash) &&
            mission.worktree == worktreeFor(mission.branch)
    }

    companion object {
        const val DEFAULT_BOARD = "colter-delivery-board"
        const val DEFAULT_REPOSITORY = "example-org/delivery-app"
        /**
         * Exactly one slash between two non-empty runs of letters, digits, "_", "." or "-".
         */
        private val REPOSITORY = Regex("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+")

        /**
         * The fields are joined by NUL so text cannot shift from one field into the next. The
         * target keeps the first 24 hex digits.
         */
        fun targetOf(repositoryName: String, remote: String, boardId: String): String =
            deliveryHash(listOf(repositoryName, remote, boardId).joinToString("\u0000")).take(24)
    }
}

@Serializable
data class DeliveryPlan(val steps: List<DeliveryStep>, val rationale: String)

/** A frozen mission: once compiled its id pins every input, so a run cannot drift from it. */
@Serializable
data class DeliveryMission(
    val id: String,
    val itemId: String,
    val cardId: String,
    val cardHash: String,
    val cardName: String,
    val objective: String,
    val intent: ProductIntent,
    val contract: DeliveryItemContract,
    val contractHash: String,
    val dependencies: List<DeliveryDependency>,
    val authority: DeliveryAuthority,
    val sourceBaseSha: String,
    val branch: String,
    val repositoryPath: String,
    val worktree: String,
    val compiledAt: String,
    val plan: DeliveryPlan,
) {
    /**
     * A mission written by hand for a governed item rather than compiled: why it runs now and when
     * it is done make its objective, and it works in the repository itself (no delivery worktree,
     * so the daemon never takes it over).
     */
    constructor(
        id: String,
        itemId: String,
        cardId: String,
        expectedCardHash: String,
        cardName: String,
        whyNow: String,
        definitionOfDone: String,
        intent: ProductIntent,
        item: DeliveryItemContract,
        dependencies: List<DeliveryDependency>,
        authority: DeliveryAuthority,
        baseSha: String,
        branchName: String,
        repositoryPath: String,
        compiledAt: String,
        plan: DeliveryPlan,
    ) : this(
        id, itemId, cardId, expectedCardHash, cardName, "$whyNow\nDone when: $definitionOfDone", intent, item,
        deliveryHash(deliveryJson.encodeToString(DeliveryItemContract.serializer(), item)), dependencies, authority,
        baseSha, branchName, repositoryPath, repositoryPath, compiledAt, plan,
    )
}

/** One attempt at a mission and how far it got. */
@Serializable
data class DeliveryRun(
    val id: String,
    val mission: DeliveryMission,
    val state: DeliveryState = DeliveryState.IN_PROGRESS,
    val currentStep: DeliveryStep = mission.plan.steps.first(),
    val startedAt: String,
    val updatedAt: String,
    val sourceFinalSha: String? = null,
    /** Token upper bounds still charged: reservations not yet measured plus measured actuals. */
    val inputTokenUpperBoundReserved: Long = 0,
    val outputTokenUpperBoundReserved: Long = 0,
    val measuredModel: String? = null,
    val actualInputTokens: Long = 0,
    val actualOutputTokens: Long = 0,
    /** Worker id to the model whose call was started: a started call is never started again. */
    val invocationMarkers: Map<String, String> = emptyMap(),
    val workerReservations: Map<String, DeliveryInvocationReservation> = emptyMap(),
    /** A continuation names the run it continues and the admitted request that created it. */
    val parentRunId: String? = null,
    val continuationRequestHash: String? = null,
    /** Epoch millis after which the run may no longer act. */
    val deadlineAt: Long? = null,
    val spentCents: Long = 0,
    val tokensUsed: Long = 0,
    /** How a finished run ended (for instance SUCCESS), as the code host reported it. */
    val conclusion: String? = null,
    /** The source snapshot the recorded tests ran against. */
    val testedSnapshotHash: String? = null,
    val evidence: List<DeliveryEvidence> = emptyList(),
    /** Why the run stopped, when it did: the state it stopped in and the reason the code gave. */
    val blocker: DeliveryBlocker? = null,
    /** The repository and worktree identities the run's checkout is bound to. */
    val repository: String? = null,
    val worktree: String? = null,
    val changedFiles: List<String> = emptyList(),
    /** The hash of the assembled source the tests ran on, and whether that source is in the repository. */
    val sourceSnapshotSha256: String? = null,
    val sourceRepositoryReady: Boolean = false,
    val testReceipts: List<DeliveryTestReceipt> = emptyList(),
    /** The code host's CI status for the run's head, as last observed. */
    val ciStatus: String? = null,
    /** When a FAILED_RETRYABLE run may try again. */
    val nextAttemptAt: String? = null,
    /** How many implementation rounds the run has used of its retry limit. */
    val implementationRound: Int = 0,
    /** A board publication frozen for a human's exact approval, written only as frozen. */
    val pendingTrelloPublication: DeliveryTrelloPublication? = null,
    /** Human decisions this run has applied; each applies once. */
    val appliedDecisionIds: Set<String> = emptySet(),
    /** Whether every frozen test and sensor passed on [sourceSnapshotSha256]; a Git action needs it. */
    val fullSensorsPassed: Boolean = false,
    /** Whether the evidence review approved this run's change; a pull request needs it. */
    val reviewApproved: Boolean = false,
    /** The pull request opened for this run, once it is. */
    val pullRequestUrl: String? = null,
    /** The host worktree registration of the checkout the run works in, and the scope claims it holds there. */
    val worktreeId: String? = null,
    val claimIds: List<String> = emptyList(),
    /** Whether the run may change its repository (commit); a read-only run may not. */
    val mutable: Boolean = false,
    /** Worker role name to the stored receipt of its last proposal ([workerArtifact]). */
    val workerArtifacts: Map<String, String> = emptyMap(),
    /** The steps the run has completed. */
    val steps: Set<DeliveryStep> = emptySet(),
    /** The retry limit frozen for the run from its contract's budget. */
    val retryLimit: Int = mission.contract.budget.retryLimit,
    /** The stored worker artifacts whose proposals were accepted, in order. */
    val acceptedRefs: List<String> = emptyList(),
) {
    /** Copies a tested run under the worker-facing names of its step, changed files, snapshot and sensors. */
    fun copy(
        step: DeliveryStep,
        changedPaths: List<String>,
        preparedSourceSnapshotSha: String?,
        mutable: Boolean,
        testReceipts: List<DeliveryTestReceipt>,
        testsPassed: Boolean,
    ) = copy(
        currentStep = step, changedFiles = changedPaths, sourceSnapshotSha256 = preparedSourceSnapshotSha,
        mutable = mutable, testReceipts = testReceipts, fullSensorsPassed = testsPassed,
    )

    /** Copies a run with its state named as its status. */
    fun copy(status: DeliveryState, updatedAt: String, sourceFinalSha: String?, claimIds: List<String>) =
        copy(state = status, updatedAt = updatedAt, sourceFinalSha = sourceFinalSha, claimIds = claimIds)

    /** The paths this run's applied changes wrote (the worker runtime's name for [changedFiles]). */
    val changedPaths: List<String> get() = changedFiles

    /** The pull request of this run, once opened (the worker runtime's name for [pullRequestUrl]). */
    val pullRequest: String? get() = pullRequestUrl

    /** How many repair rounds the run has used (the worker runtime's name for [implementationRound]). */
    val repairCount: Int get() = implementationRound

    /** Whether the independent evidence review approved the change (the repository's name for [reviewApproved]). */
    val independentReviewApproved: Boolean get() = reviewApproved

    // acquiredAt becomes startedAt and liveRepoUrl is stored as sourceFinalSha. Every other field
    // takes its default.
    constructor(
        id: String,
        mission: DeliveryMission,
        acquiredAt: String,
        updatedAt: String,
        liveRepoUrl: String?,
    ) : this(id, mission, startedAt = acquiredAt, updatedAt = updatedAt, sourceFinalSha = liveRepoUrl)
}

/** The durable delivery state: runs plus the operator's pause, stop and kill controls. */
@Serializable
data class DeliveryRuntimeState(
    val revision: Long = 0,
    val runs: List<DeliveryRun> = emptyList(),
    val operations: List<DeliveryOperation> = emptyList(),
    val paused: Boolean = false,
    val stopped: Boolean = false,
    val killSwitch: Boolean = false,
    val decisions: List<DeliveryDecision> = emptyList(),
    /**
     * Items that could not become a mission, by item id: the blocker holds while the card and
     * contract stay as they were ([DeliveryBlocker.cardHash], [DeliveryBlocker.contractHash]).
     */
    val itemBlockers: Map<String, DeliveryBlocker> = emptyMap(),
    /** Imported prior-evidence receipts; state written before they existed decodes with none. */
    val priorEvidence: List<DeliveryPriorEvidenceReference> = emptyList(),
)

/** Why a run or item stopped: the state that says who must act, the reason, and what it was judged on. */
@Serializable
data class DeliveryBlocker(
    val state: DeliveryState,
    val reason: String,
    val retryable: Boolean = false,
    val cardHash: String? = null,
    val contractHash: String? = null,
)

/** One frozen test command's run: its exit, its stored output (by reference and hash) and what it executed. */
@Serializable
data class DeliveryTestReceipt(
    val command: List<String>,
    val exitCode: Int,
    val outputRef: String,
    val outputHash: String,
    val sourceSnapshotSha: String,
    val completedAt: String,
    val executedTestSummary: DeliveryExecutedTestSummary? = null,
    /** The commands the confined run actually executed, as the sandbox recorded them. */
    val commands: List<List<String>> = emptyList(),
) {
    /** A receipt whose output is known by its digest ([fixtureDigest]) and observed at [observedAt]. */
    constructor(command: List<String>, exitCode: Int, outputRef: String, fixtureDigest: String, sourceSnapshotSha: String, observedAt: String) :
        this(command, exitCode, outputRef, fixtureDigest, sourceSnapshotSha, observedAt, null)
}

/** The CI workflow files (path to git blob) at a run's final source, against its base. */
@Serializable
data class DeliveryWorkflowSnapshot(val sourceSha: String, val baseSha: String, val workflowHashes: Map<String, String>) {
    /** The workflow blobs by path. */
    val blobs: Map<String, String> get() = workflowHashes
}

/**
 * An operator's request to continue an ended run as a new, admitted run: it names the run and the
 * hash of that run exactly as the operator saw it, so a run that changed since is never continued.
 */
@Serializable
data class DeliveryContinuationRequest(val runId: String, val expectedRunSha256: String, val requestedBy: String, val reason: String) {
    companion object {
        /**
         * Hashes the whole encoded run, so any change, even to updatedAt, makes an earlier request
         * stale.
         */
        fun runHash(run: DeliveryRun): String = deliveryHash(deliveryJson.encodeToString(DeliveryRun.serializer(), run))

        /**
         * Pins the run's hash as of now, so the request holds only while the run stays
         * byte-for-byte the same.
         */
        fun of(run: DeliveryRun, requestedBy: String, reason: String) = DeliveryContinuationRequest(run.id, runHash(run), requestedBy, reason)
    }
}

/** A durable record that a step request for a run was admitted, with the exact request hash. */
@Serializable
data class DeliveryOperation(val id: String, val runId: String, val step: DeliveryStep, val requestHash: String, val outcome: String)
