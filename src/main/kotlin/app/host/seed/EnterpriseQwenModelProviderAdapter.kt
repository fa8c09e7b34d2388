/*
 * Turns a prompt into a flow of model events by calling a local runtime's chat-completions
 * endpoint and reading its streamed reply line by line. `stream` takes the model from the provider
 * config and fails when none is named, then delegates to `streamChatWithUsage`. That method
 * resolves the runtime connection for `orgId`, posts one user message, and parses each `data:`
 * line as JSON. A non-empty content delta becomes a Text event, a usage object becomes a Usage
 * event, and reading stops at `[DONE]`. The flow runs on the IO dispatcher because the HTTP send
 * and line reads block.
 */
package app.host.seed

import app.host.account.EnterpriseQwenProcessSupervisor
import app.host.provider.ModelStreamEvent
import app.host.provider.ProviderConfig
import app.shared.contracts.http.ModelUsageDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The seeded on-device provider: prompts go to the local Qwen runtime that [processSupervisor]
 * runs for [orgId], over its OpenAI-style streaming API on loopback. The reply arrives as text
 * deltas followed by the token usage the runtime reported.
 */
class EnterpriseQwenModelProviderAdapter(
    private val config: ProviderConfig,
    private val processSupervisor: EnterpriseQwenProcessSupervisor,
    private val orgId: String = "personal-desktop",
    private val requestTimeout: Duration = Duration.ofMinutes(5),
) {
    /**
     * One client is shared by every call. The five-second limit covers only connecting, while
     * `requestTimeout` bounds each whole request.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    /** The reply of the provider's deployed model to [prompt]. */
    fun stream(prompt: String): Flow<ModelStreamEvent> =
        streamChatWithUsage(config.deploymentName ?: error("Provider ${config.id} names no deployed model"), prompt)

    /** The reply of [modelId] to [prompt] as text events, then a usage event when the runtime reports one. */
    fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> = flow {
        // This is looked up inside the flow, so the connection is resolved each time the flow is
        // collected, not when it is created. A runtime that is not running fails that collection.
        val connection = processSupervisor.connection(orgId) ?: error("The local model runtime of $orgId is not running")
        val body = buildJsonObject {
            put("model", modelId)
            put("stream", true)
            // This asks the runtime for a final chunk carrying token usage, which the Usage branch
            // below reads.
            put("stream_options", buildJsonObject { put("include_usage", true) })
            put("messages", buildJsonArray { add(buildJsonObject { put("role", "user"); put("content", prompt) }) })
        }
        val request = HttpRequest.newBuilder(URI.create(connection.baseUrl + "/chat/completions")).timeout(requestTimeout)
            .header("Content-Type", "application/json").header("Authorization", "Bearer ${connection.bearerKey}")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofLines())
        // `use` closes the line stream, and with it the response, when reading ends, breaks at
        // `[DONE]` or throws. The status check sits inside so that a non-200 response is closed
        // too.
        response.body().use { lines ->
            check(response.statusCode() == 200) { "The local model runtime answered HTTP ${response.statusCode()}" }
            for (line in lines.iterator()) {
                // Lines without the `data:` prefix, such as blank separators, are skipped. For
                // example, `data: {"x":1}` yields `{"x":1}`.
                val data = line.removePrefix("data:").trim().takeIf { line.startsWith("data:") } ?: continue
                if (data == "[DONE]") break
                val chunk = Json.parseToJsonElement(data).jsonObject
                // A chunk without choices, such as a usage-only chunk, or with empty content emits
                // no Text event.
                chunk["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.get("delta")?.jsonObject?.get("content")
                    ?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { emit(ModelStreamEvent.Text(it)) }
                (chunk["usage"] as? kotlinx.serialization.json.JsonObject)?.let { usage ->
                    fun count(name: String) = usage[name]?.jsonPrimitive?.longOrNull
                    // A count that is missing or not a whole number is passed on as null.
                    emit(ModelStreamEvent.Usage(ModelUsageDto(count("prompt_tokens"), count("completion_tokens"), count("total_tokens"))))
                }
            }
        }
    }.flowOn(Dispatchers.IO)
}
