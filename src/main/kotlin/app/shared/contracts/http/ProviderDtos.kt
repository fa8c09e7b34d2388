package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks providers already stored or sent.
 */
@Serializable
enum class ProviderType { OLLAMA, OPENAI_COMPATIBLE, AZURE_AI_FOUNDRY, ANTHROPIC, XAI, ON_DEVICE, DEVELOPMENT }

/** Where a model runs: on this machine or with a cloud vendor. */
@Serializable
enum class ExecutionLocation { LOCAL, CLOUD }

/** How far prompt data may travel when it is sent to a provider. */
@Serializable
enum class PrivacyClassification { LOCAL_ONLY, PRIVATE_CLOUD, PUBLIC_CLOUD }

/**
 * UNKNOWN is ProviderDto's default: a provider never checked is UNKNOWN, not OFFLINE.
 */
@Serializable
enum class HealthStatus { UNKNOWN, ONLINE, OFFLINE, UNAVAILABLE }

/**
 * A configured model provider. It carries only [credentialRef], a handle into the secure
 * credential store: the secret itself never enters this DTO or the database.
 */
@Serializable
data class ProviderDto(
    val id: String,
    val type: ProviderType,
    val label: String,
    val endpoint: String?,
    val locationType: ExecutionLocation,
    val defaultPrivacy: PrivacyClassification,
    val enabled: Boolean = true,
    val credentialRef: String? = null,
    val defaultModel: String? = null,
    val healthStatus: HealthStatus = HealthStatus.UNKNOWN,
    val healthMessage: String? = null,
    val lastHealthCheckAt: String? = null,
    /** Whether the provider's models can call tools. */
    val supportsTools: Boolean = false,
    /** When the provider's model list was last read from it. */
    val lastSyncedAt: Instant? = null,
    val updatedAt: Instant? = null,
) {
    /**
     * These are getters with no backing field, so kotlinx.serialization neither writes nor reads
     * them, and they cannot be set apart from the constructor fields.
     */
    val executionLocation: ExecutionLocation get() = locationType
    /**
     * Same value as defaultPrivacy. A change goes through that field.
     */
    val privacyClassification: PrivacyClassification get() = defaultPrivacy
    /**
     * Same value as defaultModel, and null when no default model is set.
     */
    val deploymentName: String? get() = defaultModel
}

/** What a model can do. */
@Serializable
data class ModelCapabilityDto(
    val textGeneration: Boolean = false,
    val imageGeneration: Boolean = false,
    val embeddings: Boolean = false,
    val transcription: Boolean = false,
    val translation: Boolean = false,
    val codingSuitable: Boolean = false,
    val maxContextTokens: Int? = null,
)

/** A model offered by a provider, with its capabilities and last known health. */
@Serializable
data class ModelDto(
    val id: String,
    val providerId: String,
    val providerType: ProviderType,
    val providerLabel: String,
    val modelId: String,
    val displayName: String,
    val locationType: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val capabilities: ModelCapabilityDto,
    val qualityTier: Long?,
    val costTier: Long?,
    val enabled: Boolean,
    val available: Boolean,
    val health: HealthStatus,
    val lastHealthCheckAt: Instant?,
    val lastHealthCheckError: String?,
)

/** The level a model assignment applies at; more specific levels win. */
@Serializable
enum class ModelAssignmentLevel { APPLICATION_DEFAULT, AGENT_PRIMARY, AGENT_FALLBACK, AGENT_SUMMARIZATION, CONVERSATION }

@Serializable
data class ModelAssignmentDto(
    val id: String,
    val level: ModelAssignmentLevel,
    val modelId: String,
    val agentId: String?,
    val conversationId: String?,
    val createdAt: Instant,
)
