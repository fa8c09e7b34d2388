package app.host.provider

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.coroutines.flow.Flow

/** What an adapter needs to reach one provider; the secret is resolved through [credentialRef]. */
data class ProviderConfig(
    val id: String,
    val type: ProviderType,
    val endpoint: String?,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val credentialRef: String?,
    val label: String? = null,
    val enabled: Boolean = true,
    /** The model the provider serves when it hosts one deployment (e.g. a local runtime's alias). */
    val deploymentName: String? = null,
)

/** A provider's configuration in the order its stored row lists it. */
fun ProviderConfig(
    id: String,
    type: ProviderType,
    label: String,
    endpoint: String?,
    executionLocation: ExecutionLocation,
    privacyClassification: PrivacyClassification,
    enabled: Boolean,
    credentialRef: String?,
    deploymentName: String?,
) = ProviderConfig(id, type, endpoint, executionLocation, privacyClassification, credentialRef, label, enabled, deploymentName)

/**
 * An unreachable HTTP provider reports OFFLINE with the failure message and a null latency.
 */
data class HealthResult(val status: HealthStatus, val message: String?, val latencyMs: Long?)

/**
 * modelId is what streamChat takes. Both adapters here use it as the display name too.
 */
data class DiscoveredModel(val modelId: String, val displayName: String)

/** One provider as the host talks to it. */
interface ModelProviderAdapter {
    val providerId: String
    val type: ProviderType
    val executionLocation: ExecutionLocation
    val privacyClassification: PrivacyClassification

    suspend fun checkHealth(): HealthResult
    suspend fun listModels(): List<DiscoveredModel>
    /** The response to [prompt] as text chunks, in order. */
    fun streamChat(modelId: String, prompt: String): Flow<String>
    suspend fun supportsVision(modelId: String): Boolean
    suspend fun capabilities(modelId: String): ModelCapabilityDto
}

/** A provider adapter, as callers that call it the model provider name it. */
typealias ModelProvider = ModelProviderAdapter
