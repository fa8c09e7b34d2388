package app.shared.contracts.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Kinds of realtime events sent to connected clients. */
@Serializable
enum class EventType {
    /**
     * Serialized by name, so renaming a constant changes what clients receive.
     */
    AGENT_CREATED,
    AGENT_UPDATED,
    AGENT_DELETED,
    AGENT_ENABLED,
    AGENT_DISABLED,
    AGENT_AVAILABILITY_CHANGED,
    AGENT_TEST_COMPLETED,
    MODEL_ASSIGNMENT_CHANGED,
    PROVIDER_HEALTH_CHANGED,
    MESSAGE_POSTED,
    APPROVAL_REQUESTED,
    APPROVAL_GRANTED,
    APPROVAL_REJECTED,
    APPROVAL_EXPIRED,
    SCOPE_CLAIM_ACTIVE,
    SCOPE_CLAIM_CONFLICT,
    SCOPE_CLAIM_RELEASED,
    SCOPE_CLAIM_EXPIRED,
    CONFLICT_DETECTED,
    CONFLICT_RESOLVED,
    SESSION_STATUS_CHANGED,
    SESSION_HEARTBEAT,
    SESSION_STALE,
    COMMIT_CHECKPOINT_COMMITTED,
    SHELL_COMMAND_COMPLETED,
    GIT_COMMITTED,
    AGENT_RESPONSE_STARTED,
    AGENT_RESPONSE_CHUNK,
    AGENT_RESPONSE_COMPLETED,
    AGENT_RESPONSE_FAILED,
    MENTAL_THINKING_RECORD_CHANGED,
    COMPACTION_CHANGED,
    CONTEXT_ASSEMBLED,
    // --- module platform ---
    MODULE_DEFINITION_CHANGED,
    MODULE_ENTITLEMENT_CHANGED,
}

/** What an event is about; each area adds its own payload types. */
@Serializable
sealed interface EventPayload {
    /**
     * Payloads are polymorphic; each subtype's serial name is its fully qualified class name, so
     * moving or renaming one changes the wire format.
     */
    @Serializable
    data class Agent(val agentId: String) : EventPayload

    @Serializable
    data class ModelAssignment(val assignmentId: String, val agentId: String?) : EventPayload

    @Serializable
    data class MessagePosted(val messageId: String, val conversationId: String, val senderUserId: String) : EventPayload

    /** One streamed piece of an agent's reply; [chunkSeq] orders the pieces of a run. */
    @Serializable
    data class AgentResponseChunk(val conversationId: String, val agentRunId: String, val chunkSeq: Long, val delta: String) : EventPayload

    /** A run started, completed, failed or was stopped; [reason] says why it did not complete. */
    @Serializable
    data class AgentResponse(
        val conversationId: String,
        val agentRunId: String,
        val agentId: String,
        val reason: String? = null,
    ) : EventPayload

    @Serializable
    data class MentalThinkingRecord(val recordId: String, val version: Int) : EventPayload

    @Serializable
    data class Compaction(val compactionId: String, val targetId: String, val state: String) : EventPayload

    @Serializable
    data class ContextAssembled(val manifestId: String, val agentRunId: String) : EventPayload

    // --- module platform ---
    @Serializable
    data class ModuleDefinition(val moduleId: String, val key: String) : EventPayload

    /** A tenant's entitlement to a module changed; [status] is null while it has no source at all. */
    @Serializable
    data class ModuleEntitlement(val tenantId: String, val moduleId: String, val status: String?) : EventPayload
}

/**
 * occurredAt is serialized as an ISO-8601 instant.
 */
@Serializable
data class EventEnvelope(
    val type: EventType,
    val occurredAt: Instant,
    val payload: EventPayload,
)
