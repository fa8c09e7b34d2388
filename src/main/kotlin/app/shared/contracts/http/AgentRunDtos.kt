package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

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
)
