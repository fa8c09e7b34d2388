/*
 * Test provider factory whose adapters copy identity, type, location and privacy from each config
 * but answer with fixed synthetic data. Health is always online, model discovery is empty, vision
 * is off, and chat emits one canned reply after checking the model id and appending the prompt to
 * the shared list. Tests read that list to see which prompts reached a provider.
 */
package app.host

import app.host.provider.DiscoveredModel
import app.host.provider.HealthResult
import app.host.provider.ModelProviderAdapter
import app.host.provider.ModelProviderFactory
import app.host.provider.ProviderConfig
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.test.assertEquals

private class TestProviderFactory(
    private val prompts: CopyOnWriteArrayList<String>,
    credentialStore: InMemoryCredentialStore,
) : ModelProviderFactory(credentialStore) {
    /**
     * Each call builds a new adapter; its only shared state is the prompt list.
     */
    override fun create(config: ProviderConfig): ModelProviderAdapter = object : ModelProviderAdapter {
        override val providerId: String = config.id
        override val type: ProviderType = config.type
        override val executionLocation: ExecutionLocation = config.executionLocation
        override val privacyClassification: PrivacyClassification = config.privacyClassification
        override suspend fun checkHealth() = HealthResult(HealthStatus.ONLINE, "Synthetic fixture", 0L)
        override suspend fun listModels(): List<DiscoveredModel> = emptyList()
        // The flow is cold, so the check and prompt recording run only when the stream is
        // collected, once per collection.
        override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
            // A model id other than "fixture" throws AssertionError during collection, which fails
            // the consuming test.
            assertEquals("fixture", modelId)
            prompts += prompt
            emit("Synthetic inspection response")
        }
        override suspend fun supportsVision(modelId: String): Boolean = false
        override suspend fun capabilities(modelId: String) = ModelCapabilityDto(true)
    }
}
