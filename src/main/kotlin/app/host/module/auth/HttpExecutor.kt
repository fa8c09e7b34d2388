package app.host.module.auth

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.coroutines.future.await

/**
 * An outside address the host was configured to call (the sign-in authority, the account control
 * plane). Only endpoints built from settings are wrapped in this type, so a URL taken from a
 * request can never be fetched by accident.
 */
data class TrustedEndpoint(val url: String)

/** One answer of an outside server, with the body already read as text. */
data class HttpResponseResult(
    val statusCode: Int,
    val body: String,
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    /**
     * 3xx is not success; since JdkHttpExecutor follows no redirects, a redirect reaches the
     * caller as a non-success answer.
     */
    val isSuccess: Boolean get() = statusCode in 200..299
}

/**
 * The one way account code reaches outside servers. Tests and the sign-in stand-in replace it;
 * [JdkHttpExecutor] is the real transport.
 */
interface HttpExecutor {
    suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String> = emptyMap()): HttpResponseResult

    suspend fun postForm(
        endpoint: TrustedEndpoint,
        formBody: Map<String, String>,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResponseResult

    suspend fun postJson(
        endpoint: TrustedEndpoint,
        jsonBody: String,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResponseResult

    /**
     * Executors that write only get and the two posts refuse PUT and DELETE by throwing.
     */
    suspend fun putJson(
        endpoint: TrustedEndpoint,
        jsonBody: String,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResponseResult = throw UnsupportedOperationException("PUT is not available on this executor")

    /** A DELETE, for the agent store's seat revocations. */
    suspend fun delete(endpoint: TrustedEndpoint, extraHeaders: Map<String, String> = emptyMap()): HttpResponseResult =
        throw UnsupportedOperationException("DELETE is not available on this executor")
}

/**
 * An executor whose every call is answered by [handler] from the endpoint and headers alone: an
 * unreachable network (a handler that throws) or a fixed outside state for a run without servers.
 */
class SyntheticHttpExecutor(
    private val handler: suspend (TrustedEndpoint, Map<String, String>) -> HttpResponseResult,
) : HttpExecutor {
    /**
     * The handler never sees a body: form and JSON payloads are dropped, so answers depend on
     * endpoint and headers alone.
     */
    override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) = handler(endpoint, extraHeaders)

    override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
        handler(endpoint, extraHeaders)

    override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
        handler(endpoint, extraHeaders)

    override suspend fun putJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
        handler(endpoint, extraHeaders)

    override suspend fun delete(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
        handler(endpoint, extraHeaders)
}

/** The real transport: the JDK HTTP client, no redirects followed, bounded timeouts. */
class JdkHttpExecutor(private val timeout: Duration = Duration.ofSeconds(20)) : HttpExecutor {
    /**
     * The ten-second connect limit is separate from the per-request [timeout], which covers the
     * whole exchange.
     */
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
        send(request(endpoint, extraHeaders).GET().build())

    override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
        send(
            request(endpoint, extraHeaders)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(formBody)))
                .build(),
        )

    override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
        send(
            request(endpoint, extraHeaders).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build(),
        )

    override suspend fun putJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
        send(
            request(endpoint, extraHeaders).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody)).build(),
        )

    override suspend fun delete(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
        send(request(endpoint, extraHeaders).DELETE().build())

    private fun request(endpoint: TrustedEndpoint, headers: Map<String, String>): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(endpoint.url)).timeout(timeout).also { builder ->
            headers.forEach { (name, value) -> builder.header(name, value) }
        }

    private suspend fun send(request: HttpRequest): HttpResponseResult {
        // Suspends without blocking a thread. A timeout or connection failure surfaces as an
        // exception from await; non-2xx statuses return normally.
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        return HttpResponseResult(
            statusCode = response.statusCode(),
            body = response.body(),
            contentType = response.headers().firstValue("Content-Type").orElse(null),
            headers = response.headers().map().mapValues { it.value.joinToString(",") },
        )
    }
}

/** `application/x-www-form-urlencoded` text of [fields], in their order. */
fun formEncode(fields: Map<String, String>): String =
    fields.entries.joinToString("&") { (name, value) ->
        URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
    }
