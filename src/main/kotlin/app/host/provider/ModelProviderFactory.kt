/*
 * Turns a provider configuration into an adapter the host can call, and returns a whole answer
 * through it. configure records configurations by provider id; generate looks one up, builds a
 * fresh adapter with create and joins all of its streamed chunks. Development configurations get
 * an adapter that answers from the prompt word by word, while the HTTP types get an adapter that
 * checks the endpoint and sends one JSON request per call. configure must run for a provider id
 * before generate is called with that id.
 */
package app.host.provider

import app.host.model.ssrf.SsrfGuard
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Builds provider adapters from their configuration. Secrets come from [credentialStore] at call
 * time and never leave it otherwise. The DEVELOPMENT provider answers locally without a model and
 * exists only when [developmentProvidersEnabled].
 */
open class ModelProviderFactory(
    private val credentialStore: SecureCredentialStore,
    private val requestTimeoutMillis: Long = 60_000,
    private val developmentProvidersEnabled: Boolean = false,
) {
    /**
     * Keyed by provider id: configuring the same id again replaces the earlier entry, and nothing
     * here removes one.
     */
    private val configs = ConcurrentHashMap<String, ProviderConfig>()

    /** Makes [config] known, so [generate] can reach its provider by id. */
    fun configure(config: ProviderConfig) {
        configs[config.id] = config
    }

    /**
     * A new adapter is built on every call, so the credential is fetched from the store each time
     * rather than kept between calls. ANTHROPIC and ON_DEVICE configurations throw instead of
     * producing an adapter.
     */
    open fun create(config: ProviderConfig): ModelProviderAdapter = when (config.type) {
        ProviderType.DEVELOPMENT -> {
            // Throws IllegalStateException before any adapter exists when development providers
            // are off.
            check(developmentProvidersEnabled) { "Development providers are disabled on this host" }
            DevelopmentAdapter(config)
        }
        // These four types share one adapter, which uses Ollama paths only for OLLAMA; the other
        // three use the OpenAI-compatible paths. A null credentialRef leaves the secret null.
        ProviderType.OLLAMA, ProviderType.OPENAI_COMPATIBLE, ProviderType.AZURE_AI_FOUNDRY, ProviderType.XAI ->
            HttpAdapter(config, config.credentialRef?.let(credentialStore::retrieve), requestTimeoutMillis)
        ProviderType.ANTHROPIC, ProviderType.ON_DEVICE ->
            throw UnsupportedOperationException("Provider type ${config.type} has no adapter on this host")
    }

    /** The whole response of [modelId] at [providerId] to [prompt]. */
    open suspend fun generate(providerId: String, modelId: String, prompt: String): String {
        // An id never passed to configure fails with IllegalStateException.
        val config = configs[providerId] ?: error("Provider $providerId is not configured")
        // The whole flow is collected before returning, so a caller never sees partial text.
        return create(config).streamChat(modelId, prompt).toList().joinToString("")
    }
}

/** A local stand-in provider for development hosts: it answers from the prompt ([developmentReply]). */
private class DevelopmentAdapter(config: ProviderConfig) : ModelProviderAdapter {
    override val providerId = config.id
    override val type = config.type
    /**
     * Fixed as local and local-only, whatever the configuration says.
     */
    override val executionLocation = ExecutionLocation.LOCAL
    override val privacyClassification = PrivacyClassification.LOCAL_ONLY
    /**
     * Reports online with zero latency without checking anything.
     */
    override suspend fun checkHealth() = HealthResult(HealthStatus.ONLINE, "Development provider", 0L)
    override suspend fun listModels() = listOf(DiscoveredModel("dev-model", "dev-model"))
    override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
        // The first word is emitted bare and each later one with a leading space, so joining the
        // chunks with "" rebuilds the reply, e.g. "a", " b" gives "a b".
        developmentReply(prompt).split(' ').forEachIndexed { index, word -> emit(if (index == 0) word else " $word") }
    }
    override suspend fun supportsVision(modelId: String) = false
    override suspend fun capabilities(modelId: String) = ModelCapabilityDto(textGeneration = true)
}

/**
 * Ollama (`/api/generate`) and OpenAI-compatible (`/v1/chat/completions`) endpoints. Every
 * endpoint passes the SSRF guard first; only local providers may point at loopback/private hosts.
 */
private class HttpAdapter(
    private val config: ProviderConfig,
    private val secret: String?,
    private val timeoutMillis: Long,
) : ModelProviderAdapter {
    override val providerId = config.id
    override val type = config.type
    override val executionLocation = config.executionLocation
    override val privacyClassification = config.privacyClassification
    /**
     * Only the connect timeout is set here; call adds the same limit per request.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMillis)).build()
    private val ollama get() = type == ProviderType.OLLAMA

    private fun base(): String {
        val endpoint = requireNotNull(config.endpoint) { "Provider $providerId has no endpoint" }.trimEnd('/')
        // The guard runs on every request rather than once at construction.
        val verdict = SsrfGuard.validate(endpoint, localProviderMode = executionLocation == ExecutionLocation.LOCAL)
        if (verdict is SsrfGuard.Result.Rejected) throw IllegalArgumentException("Endpoint refused: ${verdict.reason}")
        return endpoint
    }

    /**
     * client.send blocks, so the request runs on the IO dispatcher.
     */
    private suspend fun call(path: String, body: JsonObject?): JsonObject = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI.create(base() + path)).timeout(Duration.ofMillis(timeoutMillis))
            .header("Content-Type", "application/json")
        // The Bearer header is added only when a secret was resolved.
        secret?.let { request.header("Authorization", "Bearer $it") }
        if (body == null) request.GET() else request.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // Any non-2xx status throws with the status code, and the body is not parsed.
        check(response.statusCode() in 200..299) { "Provider $providerId answered HTTP ${response.statusCode()}" }
        // A body that is not a JSON object makes this throw.
        Json.parseToJsonElement(response.body()).jsonObject
    }

    override suspend fun checkHealth(): HealthResult {
        val started = System.nanoTime()
        // Health is measured by listing models, and any failure becomes OFFLINE with its message
        // and no latency. Latency is the nanosecond difference divided by 1_000_000, e.g.
        // 45_000_000 ns gives 45 ms.
        return runCatching { listModels() }.fold(
            { HealthResult(HealthStatus.ONLINE, "reachable", (System.nanoTime() - started) / 1_000_000) },
            { HealthResult(HealthStatus.OFFLINE, it.message, null) },
        )
    }

    override suspend fun listModels(): List<DiscoveredModel> =
        if (ollama) {
            // A missing field throws NullPointerException here, which checkHealth reports as
            // offline.
            call("/api/tags", null)["models"]!!.jsonArray.map {
                val name = it.jsonObject["name"]!!.jsonPrimitive.content
                DiscoveredModel(name, name)
            }
        } else {
            call("/v1/models", null)["data"]!!.jsonArray.map {
                val id = it.jsonObject["id"]!!.jsonPrimitive.content
                DiscoveredModel(id, id)
            }
        }

    /**
     * Neither branch streams: the full answer arrives in one response and is emitted as one chunk.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
        val text = if (ollama) {
            call("/api/generate", buildJsonObject { put("model", modelId); put("prompt", prompt); put("stream", false) })["response"]
                ?.jsonPrimitive?.content
        } else {
            val body = buildJsonObject {
                put("model", modelId)
                // The whole prompt is sent as a single user message.
                put("messages", buildJsonArray { add(buildJsonObject { put("role", "user"); put("content", prompt) }) })
            }
            call("/v1/chat/completions", body)["choices"]?.jsonArray?.firstOrNull()
                ?.jsonObject?.get("message")?.jsonObject?.get("content")?.jsonPrimitive?.content
        }
        // A missing text field yields one empty chunk rather than an error.
        emit(text.orEmpty())
    }

    override suspend fun supportsVision(modelId: String) = false
    override suspend fun capabilities(modelId: String) = ModelCapabilityDto(textGeneration = true)
}
