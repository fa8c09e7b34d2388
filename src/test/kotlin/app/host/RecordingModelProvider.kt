package app.host

import app.host.persistence.ProviderRecord
import app.host.provider.DiscoveredModel
import app.host.provider.HealthResult
import app.host.provider.ModelProvider
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A provider for [provider]'s configuration that records every prompt it is streamed into
 * [prompts] (only when the stream is collected) and answers with [response]. It is always
 * ONLINE; [credentials] are the store a real adapter would read its secret from.
 */
internal class RecordingModelProvider(
    provider: ProviderRecord,
    @Suppress("unused") private val credentials: SecureCredentialStore,
    private val prompts: CopyOnWriteArrayList<String>,
    private val response: String,
) : ModelProvider {
    /**
     * The identity fields are copied from the record, so the provider reports the same id, type,
     * location and privacy class as its configuration.
     */
    override val providerId = provider.id
    override val type = provider.type
    override val executionLocation = provider.executionLocation
    override val privacyClassification = provider.privacyClassification
    override suspend fun checkHealth() = HealthResult(HealthStatus.ONLINE, "Synthetic fixture", 0L)
    override suspend fun listModels(): List<DiscoveredModel> = emptyList()
    /**
     * The flow is cold. Building it records nothing, and each collection appends the prompt again,
     * so collecting twice leaves two entries.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
        // The prompt is recorded before the response is emitted, so a collector that stops after
        // the first element still leaves the prompt in the list.
        prompts += prompt
        emit(response)
    }
    override suspend fun supportsVision(modelId: String) = false
    /**
     * Only text generation is declared, which matches supportsVision returning false.
     */
    override suspend fun capabilities(modelId: String) = ModelCapabilityDto(textGeneration = true)
}
