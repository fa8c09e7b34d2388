package app.host.provider

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentDto
import app.shared.contracts.http.ModelDto
import app.shared.contracts.http.ProviderDto
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

/** A provider call ran past the registry's deadline (distinct from the caller being cancelled). */
class ModelCallTimeoutException(message: String) : RuntimeException(message)

/**
 * The models the host can use and how to call them: availability checks for assignments and
 * bounded provider calls. Every run is dispatched here, so [admitRun] (a local host's account
 * gate) sees each one before its provider is called and throws to refuse it.
 */
class ModelRegistry(
    private val repository: ProviderRepository,
    private val assignments: ModelAssignmentRepository,
    private val factory: ModelProviderFactory,
    private val broadcaster: RealtimeBroadcaster,
    private val localWorkspaceId: () -> String? = { null },
    private val providerCallTimeoutMillis: Long = 120_000,
    private val admitRun: suspend (ProviderDto) -> Unit = {},
) {
    fun listModels(): List<ModelDto> = repository.listModels()

    fun model(id: String): ModelDto? = repository.model(id)

    /**
     * Why [modelId] cannot be assigned or used now, as a code (`NOT_FOUND`, `DISABLED`,
     * `PROVIDER_UNAVAILABLE`, `UNAVAILABLE`), or null when it can.
     */
    fun modelAssignmentFailure(modelId: String): String? {
        // Checks run in this order, so a disabled model on a missing provider reports DISABLED.
        val model = repository.model(modelId) ?: return "NOT_FOUND"
        val provider = repository.provider(model.providerId)
        return when {
            !model.enabled -> "DISABLED"
            provider == null || !provider.enabled -> "PROVIDER_UNAVAILABLE"
            // A model needs both the available flag and ONLINE health. Any other health counts as
            // UNAVAILABLE.
            !model.available || model.health != HealthStatus.ONLINE -> "UNAVAILABLE"
            else -> null
        }
    }

    fun isAvailable(modelId: String): Boolean = modelAssignmentFailure(modelId) == null

    /** An assignment changed outside the agent service: the agent's profile must show it. */
    fun onAssignmentChanged(assignment: ModelAssignmentDto) {
        // Only an assignment that names an agent touches that agent's profile.
        assignment.agentId?.let(assignments::touchAgent)
        broadcaster.broadcast(
            EventEnvelope(
                EventType.MODEL_ASSIGNMENT_CHANGED, Clock.System.now(),
                EventPayload.ModelAssignment(assignment.id, assignment.agentId),
            ),
        )
    }

    /** The response of [modelId] to [prompt] as it streams; the caller bounds and cancels it. */
    fun stream(modelId: String, prompt: String): kotlinx.coroutines.flow.Flow<String> {
        // Both lookups run when stream is called and throw IllegalArgumentException before any
        // flow exists.
        val model = requireNotNull(repository.model(modelId)) { "Model $modelId is not registered" }
        val provider = requireNotNull(repository.provider(model.providerId)) { "Provider ${model.providerId} is not registered" }
        return flow {
            // Runs on each collection, before the adapter is created. A throw here ends the flow
            // before the provider is called.
            admitRun(provider)
            // The config carries no label or deployment name, so the defaults apply.
            emitAll(
                factory.create(
                    ProviderConfig(provider.id, provider.type, provider.endpoint, provider.locationType, provider.defaultPrivacy, provider.credentialRef),
                ).streamChat(model.modelId, prompt),
            )
        }
    }

    /**
     * The full response of [modelId] to [prompt], bounded by the call deadline. Outer
     * cancellation propagates unchanged; a missed deadline becomes [ModelCallTimeoutException].
     */
    suspend fun generate(modelId: String, prompt: String): String {
        val model = requireNotNull(repository.model(modelId)) { "Model $modelId is not registered" }
        val provider = requireNotNull(repository.provider(model.providerId)) { "Provider ${model.providerId} is not registered" }
        // Admission runs before the deadline starts, so its time is not bounded by
        // providerCallTimeoutMillis.
        admitRun(provider)
        // factory.generate looks the provider up by id, so its current config must be registered
        // first. This replaces any earlier one.
        factory.configure(
            ProviderConfig(provider.id, provider.type, provider.endpoint, provider.locationType, provider.defaultPrivacy, provider.credentialRef),
        )
        return try {
            // The deadline covers building the adapter and receiving the whole response.
            withTimeout(providerCallTimeoutMillis) { factory.generate(provider.id, model.modelId, prompt) }
        } catch (timeout: TimeoutCancellationException) {
            throw ModelCallTimeoutException("model call exceeded ${providerCallTimeoutMillis}ms")
        }
    }

    /**
     * [adapter], a model the runtime asks directly instead of through a provider record, admitted
     * like the registry's runs before each call as [provider] (the development model's own
     * record: no loopback endpoint, so a cloud run).
     */
    fun admitted(adapter: app.host.model.ModelAdapter, provider: ProviderDto): app.host.model.ModelAdapter =
        object : app.host.model.ModelAdapter by adapter {
            // Blocks the calling thread until admission ends. A throw propagates, and the wrapped
            // adapter is not called.
            private fun admit() = runBlocking { admitRun(provider) }
            // Each listed call is admitted once. Members not overridden here delegate without
            // admission.
            override fun generate(prompt: String) = admit().let { adapter.generate(prompt) }
            override fun generateForTenant(tenantId: String, request: app.host.model.ModelRequest) = admit().let { adapter.generateForTenant(tenantId, request) }
            override fun execute(request: app.host.executive.AdapterExecutionRequest) = admit().let { adapter.execute(request) }
            override fun stream(prompt: String, onChunk: (String) -> Unit) = admit().let { adapter.stream(prompt, onChunk) }
            override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = admit().let { adapter.analyzeImage(prompt, imageBytes, mimeType) }
        }
}
