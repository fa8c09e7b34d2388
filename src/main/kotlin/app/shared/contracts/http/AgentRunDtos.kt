package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The orchestration and model-kind factories below build a run with progress 0.0 and no response
 * timestamps, whatever status they are given.
 */
@Serializable
enum class AgentRunStatusDto { STARTING, RUNNING, STREAMING, STOPPING, STOPPED, COMPLETED, FAILED, CANCELLED, INTERRUPTED }

/** One run of an agent answering a trigger message. */
@Serializable
data class AgentRunDto(
    val id: String,
    val conversationId: String?,
    val agentId: String,
    val agentName: String,
    val model: String,
    val providerId: String,
    val localOnly: Boolean,
    val status: AgentRunStatusDto,
    val triggerMessageId: String?,
    val responseMessageId: String?,
    val progress: Double,
    val createdAt: Instant,
    /** The model's display name; [model] is its id. */
    val modelName: String = model,
    /** Why the run failed, in the provider's words; null unless FAILED. */
    val failureReason: String? = null,
    val completedAt: Instant? = null,
    /** The instruction this run works on, when it was started for one. */
    val instructionId: String? = null,
    /** The run that delegated this one. */
    val parentRunId: String? = null,
) {
    /**
     * An alias of [model], not of [modelName]. Example: agentRunByModelKind sets model to modelId
     * and modelName to modelKind, so this still returns the id. copy(model = x) keeps the old
     * modelName, because that default is only applied at construction.
     */
    val modelId: String get() = model
    /**
     * An alias of localOnly. The orchestration and instruction factories always set localOnly to
     * false, so isLocal is false for those runs whatever their provider.
     */
    val isLocal: Boolean get() = localOnly
}

/** A run as the orchestration layer names it: the agent as a user, the trigger as the user's message. */
@Suppress("UNUSED_PARAMETER")
fun AgentRunDto(
    runId: String,
    conversationId: String?,
    agentUserId: String,
    agentDisplayName: String,
    model: String,
    provider: String,
    fallbackUsed: Boolean,
    status: AgentRunStatusDto,
    userMessageId: String?,
    linkedActionId: String?,
    costMicroUsd: Double,
    startedAt: Instant,
): AgentRunDto = AgentRunDto(
    id = runId, conversationId = conversationId, agentId = agentUserId, agentName = agentDisplayName,
    model = model, providerId = provider, localOnly = false, status = status, triggerMessageId = userMessageId,
    responseMessageId = null, progress = 0.0, createdAt = startedAt,
)

/** A run as the instruction layer names it: the agent's profile and the model's slug and label. */
@Suppress("UNUSED_PARAMETER")
fun AgentRunDto(
    id: String,
    conversationId: String?,
    agentProfileId: String,
    agentDisplayName: String,
    modelSlug: String,
    modelLabel: String,
    reasoningSupported: Boolean,
    status: AgentRunStatusDto,
    triggerMessageId: String?,
    responseMessageId: String?,
    progress: Double,
    createdAtEpochMs: Instant,
    instructionId: String? = null,
): AgentRunDto = AgentRunDto(
    id = id, conversationId = conversationId, agentId = agentProfileId, agentName = agentDisplayName,
    model = modelSlug, providerId = "assigned", localOnly = false, status = status, triggerMessageId = triggerMessageId,
    responseMessageId = responseMessageId, progress = progress, createdAt = createdAtEpochMs, modelName = modelLabel,
    instructionId = instructionId,
)

/**
 * A run as a stored row lists it, every column in order; the trailing columns a fresh run leaves
 * empty are taken for completeness and only the ones this DTO carries are kept.
 */
@Suppress("UNUSED_PARAMETER")
fun AgentRunDto(
    id: String,
    conversationId: String?,
    agentId: String,
    agentName: String,
    model: String,
    providerId: String,
    localOnly: Boolean,
    status: AgentRunStatusDto,
    triggerMessageId: String?,
    responseMessageId: String?,
    progress: Double,
    createdAt: Instant,
    failureReason: String?,
    completedAt: Instant?,
    instructionId: String?,
    parentRunId: String?,
    cancelledBy: String?,
    cancelledAt: Instant?,
    interruptedAt: Instant?,
): AgentRunDto = AgentRunDto(
    id = id, conversationId = conversationId, agentId = agentId, agentName = agentName, model = model,
    providerId = providerId, localOnly = localOnly, status = status, triggerMessageId = triggerMessageId,
    responseMessageId = responseMessageId, progress = progress, createdAt = createdAt, failureReason = failureReason,
    completedAt = completedAt, instructionId = instructionId, parentRunId = parentRunId,
)

/**
 * A run as the failure checks name it: [modelKind] is the model's display name. [costEstimate] is
 * not kept; it is typed [Number] only so this spelling can coexist with the orchestration one.
 */
@Suppress("UNUSED_PARAMETER")
@JvmName("agentRunByModelKind")
fun AgentRunDto(
    id: String,
    conversationId: String?,
    agentId: String,
    agentName: String,
    modelId: String,
    modelKind: String,
    isLocal: Boolean,
    status: AgentRunStatusDto,
    triggerMessageId: String?,
    replyMessageId: String?,
    costEstimate: Number,
    startedAt: Instant,
): AgentRunDto = AgentRunDto(
    id = id, conversationId = conversationId, agentId = agentId, agentName = agentName, model = modelId,
    providerId = modelKind, localOnly = isLocal, status = status, triggerMessageId = triggerMessageId,
    responseMessageId = replyMessageId, progress = 0.0, createdAt = startedAt, modelName = modelKind,
)
