package app.host.delivery

import java.security.MessageDigest
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One encoder for every delivery record and artifact: hashes are taken over this exact text, so
 * absent optional fields must stay absent (explicitNulls off) for stored bytes to stay stable.
 */
val deliveryJson: Json = Json {
    prettyPrint = true
    encodeDefaults = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

/** Lower-case hex SHA-256: the identity every delivery record pins by. */
fun deliveryHash(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun deliveryHash(text: String): String = deliveryHash(text.toByteArray(Charsets.UTF_8))

/** Delivery timestamps are ISO-8601 text so they hash and compare as stored. */
fun deliveryNow(): String = Clock.System.now().toString()

/** Where an item or run stands; the BLOCKED_* states say who must act next. */
@Serializable
enum class DeliveryState {
    READY_NOW, IN_PROGRESS, WAITING_FOR_CI, WAITING_FOR_RESOURCE, IMPLEMENTED_NOT_PROVEN, RUNTIME_EVIDENCE,
    DONE, FAILED_RETRYABLE, BLOCKED_HUMAN, BLOCKED_EXTERNAL, BLOCKED_INTERNAL, STATE_CONFLICT,
}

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

@Serializable
data class DeliveryBudget(
    val maxInputTokens: Long,
    val maxOutputTokens: Long,
    val maxTotalTokens: Long,
    val maxRetries: Int = 2,
)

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
}

/** Who may act for whom: every action a run takes is checked against this mandate. */
@Serializable
data class DeliveryAuthority(
    val tenantId: String,
    val workerId: String,
    val operatorId: String,
    val mandateId: String,
    val concurrencyLimit: Int,
    val actions: Set<String>,
    val humanApprovalActions: Set<String> = emptySet(),
) {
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

    companion object {
        /** The git and board actions a delivery may take without asking again. */
        val PERMITTED_ACTIONS: Set<String> = setOf("READ", "PLAN", "WRITE_SOURCE", "TEST", "COMMIT", "PUSH_FEATURE_BRANCH", "CREATE_PR", "UPDATE_CARD")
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
)

/** The ratified delivery setup: repository, run root, authority, intent and item contracts. */
@Serializable
data class DeliveryConfiguration(
    val repositoryPath: String,
    val operationalRoot: String,
    val authority: DeliveryAuthority,
    val intent: ProductIntent,
    val contracts: List<DeliveryItemContract>,
    val scopePaths: List<String> = emptyList(),
    val boardId: String = DEFAULT_BOARD,
) {
    constructor(
        repoRoot: String,
        operationalRoot: String,
        authority: DeliveryAuthority,
        productIntent: ProductIntent,
        items: List<DeliveryItemContract>,
    ) : this(repoRoot, operationalRoot, authority, productIntent, items, emptyList())

    companion object {
        const val DEFAULT_BOARD = "colter-delivery-board"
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
)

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
) {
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
)

/** A durable record that a step request for a run was admitted, with the exact request hash. */
@Serializable
data class DeliveryOperation(val id: String, val runId: String, val step: DeliveryStep, val requestHash: String, val outcome: String)
