/*
 * Executes one policy-governed model call, either on a tenant's dedicated Qwen process through the
 * supervisor or on an Azure AI Foundry deployment over a streaming HTTP transport.
 * `ResolvedEnterpriseModelPolicy` chooses the provider;
 * `EnterpriseInferenceExecutor.executeWithPolicy` runs the call under one overall timeout and
 * falls back from Foundry to Qwen only on a 503 when the policy approves Qwen as the fallback. The
 * Foundry path resolves a credential, builds a streaming chat-completions request, sends it
 * through `EnterpriseFoundryHttpTransport` and maps timeouts and I/O failures to 504 and 503.
 * `RealEnterpriseFoundryHttpTransport` checks every URL against the Azure AI host suffixes before
 * sending, and both paths end as an `EnterpriseInferenceOutcome` naming the provider and
 * provenance.
 */
package app.host.account

import java.io.BufferedReader
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * An Azure AI Foundry (Azure OpenAI) deployment an organisation's policy may send prompts to. The
 * key is named by [credentialSecretRef] or, for a customer-connected deployment, given as
 * [credentialValue]; [toString] never shows that value.
 */
data class EnterpriseFoundryDeploymentTarget(
    val id: String,
    val resourceUrl: String,
    val deploymentName: String,
    val credentialRef: String? = null,
    val credentialSecretRef: String? = null,
    val customerConnectedFoundryRef: String? = null,
    val modelName: String? = null,
    val credentialValue: String? = null,
) {
    /**
     * Shows every field as the data class would, except that a set credential value is printed as
     * `[REDACTED]`.
     */
    override fun toString(): String =
        "EnterpriseFoundryDeploymentTarget(id=$id, resourceUrl=$resourceUrl, deploymentName=$deploymentName, " +
            "credentialRef=$credentialRef, credentialSecretRef=$credentialSecretRef, " +
            "customerConnectedFoundryRef=$customerConnectedFoundryRef, modelName=$modelName, " +
            "credentialValue=${if (credentialValue == null) "null" else "[REDACTED]"})"
}

/**
 * The model an organisation's policy resolved for one call: the provider (`QWEN_DEDICATED` or
 * `MICROSOFT_FOUNDRY`), the model and its version, and whether an outage may fall back to the one
 * approved [fallbackProvider]. Without that approval an outage is an error, never a silent switch.
 */
data class ResolvedEnterpriseModelPolicy(
    val tenantId: String,
    val resolvedProvider: String,
    val resolvedModelId: String,
    val resolvedVersion: String? = null,
    val foundryDeploymentId: String? = null,
    val fallbackAllowed: Boolean = false,
    val foundryDeploymentTarget: EnterpriseFoundryDeploymentTarget? = null,
    val fallbackProvider: String? = null,
    val fallbackModelId: String? = null,
)

/** Where a Foundry request goes over HTTP; injectable so the executor runs without Azure. */
interface EnterpriseFoundryHttpTransport {
    /** True for a transport that does not reach Azure (its answers are not live provenance). */
    val isCustomTestTransport: Boolean get() = false

    /**
     * Returns a reader over the server-sent event stream; the caller closes it.
     */
    fun openStreamingChatCompletion(url: String, headers: Map<String, String>, requestBodyJson: String, timeoutMs: Int): BufferedReader

    /**
     * Returns the status and body as they are, for the caller to judge.
     */
    fun executeValidationPing(url: String, headers: Map<String, String>, requestBodyJson: String, timeoutMs: Int): Pair<Int, String>
}

/** Reaches Azure over HTTPS, and only Azure AI hosts (no loopback, private or other addresses). */
class RealEnterpriseFoundryHttpTransport : EnterpriseFoundryHttpTransport {
    /**
     * One client serves every request from this transport; the connect timeout is separate from
     * each request's overall timeout.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    override fun openStreamingChatCompletion(url: String, headers: Map<String, String>, requestBodyJson: String, timeoutMs: Int): BufferedReader {
        val response = http.send(request(url, headers, requestBodyJson, timeoutMs), HttpResponse.BodyHandlers.ofInputStream())
        // The body stream is closed before throwing, and the 503 code makes the failure eligible
        // for the Qwen fallback.
        if (response.statusCode() != 200) {
            response.body().close()
            throw EnterpriseRuntimeExecutionException(503, "FOUNDRY_PROVIDER_UNAVAILABLE", "Foundry answered ${response.statusCode()}")
        }
        return response.body().bufferedReader()
    }

    /**
     * Any status is returned, not thrown, unlike the streaming call.
     */
    override fun executeValidationPing(url: String, headers: Map<String, String>, requestBodyJson: String, timeoutMs: Int): Pair<Int, String> {
        val response = http.send(request(url, headers, requestBodyJson, timeoutMs), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    /**
     * The URL is validated on every request, so neither call can reach a non-Azure host.
     */
    private fun request(url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpRequest {
        val builder = HttpRequest.newBuilder(validateSafeFoundryEndpointUrl(url)).timeout(Duration.ofMillis(timeoutMs.toLong()))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body))
        // Caller headers such as `api-key` are added after the JSON content type.
        headers.forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }

    companion object {
        /**
         * Each suffix starts with a dot, so the host must be a subdomain of these domains.
         */
        private val AZURE_AI_HOST_SUFFIXES = listOf(".openai.azure.com", ".services.ai.azure.com", ".cognitiveservices.azure.com")

        /** [url] when it is HTTPS to an Azure AI host; anything else is refused with 403. */
        fun validateSafeFoundryEndpointUrl(url: String): URI {
            val uri = runCatching { URI(url) }.getOrNull()
            val host = uri?.host?.lowercase()
            if (uri == null || uri.scheme?.lowercase() != "https" || uri.rawUserInfo != null || host == null ||
                AZURE_AI_HOST_SUFFIXES.none { host.endsWith(it) }
            ) {
                throw EnterpriseRuntimeExecutionException(403, "UNSAFE_FOUNDRY_ENDPOINT_REJECTED", "Foundry endpoints must be HTTPS Azure AI hosts")
            }
            return uri
        }
    }
}

/** What one policy-governed call produced, and through which provider. */
data class EnterpriseInferenceOutcome(
    val provider: String,
    val modelId: String,
    val modelVersion: String?,
    val generatedText: String,
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
    val cachedTokens: Int,
    val ttftMs: Long,
    val totalLatencyMs: Long,
    val fallbackUsed: Boolean,
    val servingPid: Long?,
    val executionProvenance: String,
)

/**
 * Runs a prompt where the organisation's [ResolvedEnterpriseModelPolicy] says: on its dedicated
 * Qwen process ([supervisor]) or its Foundry deployment ([foundryHttpTransport]). [nowNanos] times
 * the streams.
 */
class EnterpriseInferenceExecutor(
    val supervisor: EnterpriseQwenProcessSupervisor,
    private val foundryHttpTransport: EnterpriseFoundryHttpTransport = RealEnterpriseFoundryHttpTransport(),
    private val nowNanos: () -> Long = System::nanoTime,
) {
    /**
     * Runs [messages] under [policy], at most [timeoutMs] (504 `AGENT_EXECUTION_TIMEOUT` beyond).
     * A Foundry outage falls back only to the policy's approved Qwen fallback.
     */
    suspend fun executeWithPolicy(
        policy: ResolvedEnterpriseModelPolicy,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double = 0.2,
        timeoutMs: Long = 120_000,
    ): EnterpriseInferenceOutcome = try {
        // The timeout covers the whole call including any fallback, so Foundry and the Qwen retry
        // share one budget.
        withTimeout(timeoutMs) {
            when (policy.resolvedProvider) {
                QWEN_DEDICATED -> qwen(policy, policy.resolvedModelId, messages, maxTokens, temperature, timeoutMs, fallback = false)
                MICROSOFT_FOUNDRY -> try {
                    foundry(policy, messages, maxTokens, temperature, timeoutMs)
                } catch (e: EnterpriseRuntimeExecutionException) {
                    // Only a 503 outage with approved fallback to Qwen retries; a 403 unsafe
                    // endpoint or a 504 timeout is rethrown.
                    if (e.status != 503 || !policy.fallbackAllowed || policy.fallbackProvider != QWEN_DEDICATED) throw e
                    // A fallback with no model id of its own runs the default Qwen model.
                    qwen(policy, policy.fallbackModelId ?: EnterpriseQwenRuntimeConfigSpec.DEFAULT_MODEL_ID, messages, maxTokens, temperature, timeoutMs, fallback = true)
                }
                else -> throw EnterpriseRuntimeExecutionException(403, "MODEL_PROVIDER_NOT_APPROVED", "Provider ${policy.resolvedProvider} is not approved")
            }
        }
    } catch (e: TimeoutCancellationException) {
        // The coroutine timeout becomes the same 504 code the transport timeouts use.
        throw EnterpriseRuntimeExecutionException(504, "AGENT_EXECUTION_TIMEOUT", "The model call took longer than $timeoutMs ms")
    }

    private suspend fun qwen(
        policy: ResolvedEnterpriseModelPolicy,
        modelId: String,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double,
        timeoutMs: Long,
        fallback: Boolean,
    ): EnterpriseInferenceOutcome {
        // A fallback run starts with version `unversioned` instead of the resolved model's
        // version.
        val startSpec = EnterpriseQwenRuntimeConfigSpec(policy.tenantId, modelId, policy.resolvedVersion.takeUnless { fallback } ?: "unversioned")
        val result = supervisor.executeStreamingInference(policy.tenantId, messages, maxTokens, temperature, null, timeoutMs.toInt(), startSpec)
        // The model alias, version and provenance come from what the process reports, not from the
        // policy.
        return EnterpriseInferenceOutcome(
            QWEN_DEDICATED, result.modelAlias, result.modelVersion, result.generatedText, result.promptTokens,
            result.completionTokens, result.totalTokens, result.cachedTokens, result.ttftMs, result.totalLatencyMs,
            fallback, result.servingPid, result.sourceBackend,
        )
    }

    private suspend fun foundry(
        policy: ResolvedEnterpriseModelPolicy,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double,
        timeoutMs: Long,
    ): EnterpriseInferenceOutcome {
        // A policy naming Foundry without a target fails with 503, which can still trigger the
        // fallback.
        val target = policy.foundryDeploymentTarget
            ?: throw EnterpriseRuntimeExecutionException(503, "FOUNDRY_PROVIDER_UNAVAILABLE", "The policy names no Foundry deployment")
        val credential = resolveFoundryCredential(target)
        // Only customer-connected deployments require a credential; other targets without one send
        // no `api-key` header.
        if (credential == null && target.customerConnectedFoundryRef != null) {
            throw EnterpriseRuntimeExecutionException(503, "FOUNDRY_CREDENTIAL_MISSING", "The customer-connected deployment has no credential")
        }
        val url = "${target.resourceUrl.trimEnd('/')}/openai/deployments/${target.deploymentName}/chat/completions?api-version=$API_VERSION"
        val body = buildJsonObject {
            put("model", JsonPrimitive(policy.resolvedModelId))
            put("messages", Json.encodeToJsonElement(messages))
            put("max_tokens", JsonPrimitive(maxTokens))
            put("temperature", JsonPrimitive(temperature))
            put("stream", JsonPrimitive(true))
            // Asking for usage in the stream lets token counts be read from the stream itself.
            put("stream_options", buildJsonObject { put("include_usage", JsonPrimitive(true)) })
        }.toString()
        val headers = credential?.let { mapOf("api-key" to it) } ?: emptyMap()
        // Runs the blocking read interruptibly on the I/O dispatcher, so the outer timeout's
        // cancellation can interrupt it.
        val parsed = runInterruptible(Dispatchers.IO) {
            // The start time is taken before the request is sent, so time to first token includes
            // connecting and the server's wait.
            val start = nowNanos()
            try {
                // The reader is closed after parsing, on success and on failure.
                foundryHttpTransport.openStreamingChatCompletion(url, headers, body, timeoutMs.toInt()).use { parseSseChatCompletionStream(it, start, nowNanos) }
            } catch (e: HttpTimeoutException) {
                throw EnterpriseRuntimeExecutionException(504, "AGENT_EXECUTION_TIMEOUT", "Foundry did not answer in time")
            } catch (e: java.net.SocketTimeoutException) {
                throw EnterpriseRuntimeExecutionException(504, "AGENT_EXECUTION_TIMEOUT", "Foundry did not answer in time")
            } catch (e: IOException) {
                throw EnterpriseRuntimeExecutionException(503, "FOUNDRY_PROVIDER_UNAVAILABLE", "Foundry cannot be reached")
            }
        }
        // The reported model and version are the policy's, since the stream parse gives no model
        // identity; an injected transport is marked as not live.
        return EnterpriseInferenceOutcome(
            MICROSOFT_FOUNDRY, policy.resolvedModelId, policy.resolvedVersion, parsed.generatedText, parsed.promptTokens,
            parsed.completionTokens, parsed.totalTokens, parsed.cachedTokens, parsed.ttftMs, parsed.totalLatencyMs, false, null,
            if (foundryHttpTransport.isCustomTestTransport) "INJECTED_FOUNDRY_TRANSPORT" else "LIVE_FOUNDRY_SSE",
        )
    }

    companion object {
        /**
         * Provider names compared against the policy's `resolvedProvider` and `fallbackProvider`.
         */
        const val QWEN_DEDICATED = "QWEN_DEDICATED"
        const val MICROSOFT_FOUNDRY = "MICROSOFT_FOUNDRY"
        /**
         * Sent as the `api-version` query parameter on every Foundry request.
         */
        private const val API_VERSION = "2024-10-21"

        /**
         * The key for [target]: its own value, else the secret its [EnterpriseFoundryDeploymentTarget.credentialSecretRef]
         * names in the host's environment; null when neither gives one.
         */
        fun resolveFoundryCredential(
            target: EnterpriseFoundryDeploymentTarget,
            secretLookup: (String) -> String? = System::getenv,
        ): String? = target.credentialValue ?: target.credentialSecretRef?.let(secretLookup)
    }
}
