/*
 * Collects one cycle of read-only evidence from the remote service and returns it as a bundle
 * keyed by endpoint. collect bounds the whole cycle with a timeout and runs runCycle, which takes
 * one of two paths: the observer-token path reads only the company observation, while the
 * credential path reads health, logs in, checks identity and then reads every other authenticated
 * endpoint. Each read goes through read for retries and the deadline, exchange for the single HTTP
 * call and body cap, and classify for status and payload shape. Every outcome lands in the
 * per-call Cycle map, which collect fills with timeouts and re-orders by enum declaration.
 */
package app.host.observe

import app.shared.domain.ObserveEvidenceLabel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.utils.io.readRemaining
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.TimeSource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Reads Nettstay for Observe: GETs on the allowlisted endpoints plus, for a proof account, the
 * one login POST. Redirects are never followed (a redirected login could hand the session to
 * another host), bodies are capped, and every failure becomes a [NettstaySourceFailure].
 * Credentials live only in [config]; nothing derived from them enters the bundle.
 */
class NettstayObserveConnector(
    client: HttpClient,
    private val config: NettstayConnectorConfig,
) : NettstayObserveSource {
    /**
     * expectSuccess = false keeps non-2xx replies from throwing, so classify can map each status
     * to its own failure class.
     */
    private val http = client.config {
        followRedirects = false
        expectSuccess = false
    }

    /**
     * Per-collect state: started drives the cycle deadline checked in read, and results is written
     * by runCycle and by collect's timeout fill, each endpoint keeping its last written result.
     */
    private class Cycle(val correlationId: String) {
        val started = TimeSource.Monotonic.markNow()
        val results = ConcurrentHashMap<NettstayEndpoint, NettstaySourceResult>()
    }

    /**
     * body is null when the response exceeded config.maxResponseBytes.
     */
    private class Reply(val status: Int, val headers: Headers, val body: ByteArray?)

    /**
     * On a finished cycle only the endpoints runCycle wrote appear in the bundle; on a timed-out
     * cycle every endpoint appears, and the label is UNKNOWN.
     */
    override suspend fun collect(correlationId: String): NettstaySourceBundle {
        val cycle = Cycle(correlationId)
        var label = ObserveEvidenceLabel.UNKNOWN
        val finished = withTimeoutOrNull(config.cycleTimeoutMillis) {
            label = runCycle(cycle)
            true
        } ?: false
        if (!finished) {
            // Whatever was cancelled or never started is still reported, as a timeout.
            label = ObserveEvidenceLabel.UNKNOWN
            // putIfAbsent keeps results recorded before the timeout; only endpoints never written
            // get TIMEOUT, with zero attempts.
            NettstayEndpoint.entries.forEach { cycle.results.putIfAbsent(it, failed(it, cycle, NettstaySourceFailure.TIMEOUT)) }
        }
        /**
         * ConcurrentHashMap has no order, so results are rebuilt in enum declaration order;
         * endpoints never written are left out, as on the token path where only
         * COMPANY_OBSERVATION is present.
         */
        val ordered = NettstayEndpoint.entries.mapNotNull { e -> cycle.results[e]?.let { e to it } }.toMap()
        return NettstaySourceBundle(ordered, label, Clock.System.now(), correlationId)
    }

    /**
     * The steps must run in this order: no session headers exist before login, and no
     * authenticated data is kept before AUTH_ME proves the expected organisation. Every early
     * return yields UNKNOWN.
     */
    private suspend fun runCycle(cycle: Cycle): ObserveEvidenceLabel {
        // When a token is configured the credential path is skipped entirely, and the bundle holds
        // only the company observation.
        config.observationToken?.let { token ->
            // The observer token reads only the company observation; no session is opened.
            val result = read(NettstayEndpoint.COMPANY_OBSERVATION, cycle, mapOf(HttpHeaders.Authorization to "Bearer ${token.value}"))
            cycle.results[NettstayEndpoint.COMPANY_OBSERVATION] = result
            // classify only lets a company payload succeed when companyLabel accepts it, so any
            // data here maps to LIVE_PRODUCTION or SYNTHETIC; a failed read gives UNKNOWN.
            return result.data?.let(::companyLabel) ?: ObserveEvidenceLabel.UNKNOWN
        }
        // Health needs no session, so it is read and kept even when credentials are missing or
        // login fails.
        cycle.results[NettstayEndpoint.HEALTH] = read(NettstayEndpoint.HEALTH, cycle, emptyMap())
        val credential = config.credential
        if (credential == null) {
            // HEALTH and COMPANY_OBSERVATION do not require authentication, so they are not marked
            // here.
            failAuthenticated(cycle, NettstaySourceFailure.CREDENTIAL_NOT_CONFIGURED)
            return ObserveEvidenceLabel.UNKNOWN
        }
        val session = login(credential, cycle)
        if (session == null) return ObserveEvidenceLabel.UNKNOWN
        val me = read(NettstayEndpoint.AUTH_ME, cycle, session)
        // Passing the AUTH_ME failure to every authenticated endpoint means none of them is
        // requested with a session the server rejected.
        if (me.failure != null) {
            failAuthenticated(cycle, me.failure)
            return ObserveEvidenceLabel.UNKNOWN
        }
        // content gives the primitive as text, so a numeric organisationId 42 compares as "42"; a
        // missing field or a non-object body yields null.
        val organisation = ((me.data as? JsonObject)?.get("organisationId") as? JsonPrimitive)?.content
        if (organisation != config.expectedOrganisationId) {
            failAuthenticated(cycle, NettstaySourceFailure.TENANT_MISMATCH)
            return ObserveEvidenceLabel.UNKNOWN
        }
        // AUTH_ME is stored only after the tenant check, so the payload of a mismatched identity
        // never enters the bundle.
        cycle.results[NettstayEndpoint.AUTH_ME] = me
        // Reads run one after another in enum order, each with its own retries, all sharing the
        // one cycle deadline.
        NettstayEndpoint.entries
            .filter { it.requiresAuthentication && it != NettstayEndpoint.AUTH_ME }
            .forEach { cycle.results[it] = read(it, cycle, session) }
        // Here the label comes from configuration, not from any payload.
        return config.evidenceLabel
    }

    /** CSRF then login; returns the headers that carry the session, or null after failing every authenticated read. */
    private suspend fun login(credential: NettstayCredential, cycle: Cycle): Map<String, String>? {
        // Insertion-ordered, so the Cookie header lists names in first-seen order; cookies from
        // the CSRF reply and from the login reply are merged here.
        val cookies = linkedMapOf<String, String>()
        val csrfReply = exchange(HttpMethod.Get, "/api/auth/csrf", emptyMap(), null)
        var csrf: String? = null
        // If the CSRF request fails at transport level, login is still attempted, without a token
        // or cookies.
        if (csrfReply is Reply) {
            collectCookies(csrfReply.headers, cookies)
            csrf = ((parse(csrfReply.body) as? JsonObject)?.get("csrfToken") as? JsonPrimitive)?.content
        }
        val headers = buildMap {
            csrf?.let { put("x-csrf-token", it) }
            if (cookies.isNotEmpty()) put(HttpHeaders.Cookie, cookieHeader(cookies))
        }
        // Building the body as a JSON object escapes quotes and other special characters in the
        // credential.
        val body = buildJsonObject {
            put("email", credential.username)
            put("password", credential.password)
        }.toString()
        // Login is a POST and is never retried.
        val reply = exchange(HttpMethod.Post, "/api/auth/login", headers, body)
        // A transport failure keeps its own class, for example NETWORK_ERROR; any non-2xx status,
        // such as 403, becomes UNAUTHENTICATED.
        if (reply !is Reply || reply.status !in 200..299) {
            failAuthenticated(cycle, reply as? NettstaySourceFailure ?: NettstaySourceFailure.UNAUTHENTICATED)
            return null
        }
        collectCookies(reply.headers, cookies)
        // An empty map still means success: the reads that follow go out without a Cookie header.
        return if (cookies.isEmpty()) emptyMap() else mapOf(HttpHeaders.Cookie to cookieHeader(cookies))
    }

    /**
     * Overwrites any result already stored for those endpoints, AUTH_ME included.
     */
    private fun failAuthenticated(cycle: Cycle, failure: NettstaySourceFailure) {
        NettstayEndpoint.entries.filter { it.requiresAuthentication }
            .forEach { cycle.results[it] = failed(it, cycle, failure) }
    }

    /** A GET with bounded retries for transient failures. */
    private suspend fun read(endpoint: NettstayEndpoint, cycle: Cycle, headers: Map<String, String>): NettstaySourceResult {
        // attempt counts only requests actually sent, so a deadline hit before the first one
        // reports zero attempts.
        var attempt = 0
        while (true) {
            // The deadline is checked before every attempt, retries included, so a slow early
            // endpoint can leave later ones with TIMEOUT and no request sent.
            if (cycle.started.elapsedNow().inWholeMilliseconds >= config.cycleDeadlineMillis) {
                return failed(endpoint, cycle, NettstaySourceFailure.TIMEOUT, attempt)
            }
            attempt += 1
            val reply = exchange(HttpMethod.Get, endpoint.path, headers, null)
            // exchange returns only a Reply or a NettstaySourceFailure, so the cast holds.
            val result = if (reply is Reply) classify(endpoint, reply, cycle, attempt)
            else failed(endpoint, cycle, reply as NettstaySourceFailure, attempt)
            // A success has a null failure, which is not in TRANSIENT, so it returns at once. With
            // maxRetries = 2, a server error is tried at attempts 1, 2 and 3, with waits of 50 and
            // then 100 ms between them, and the third result is returned whatever it is.
            if (result.failure !in TRANSIENT || attempt > config.maxRetries) return result
            delay(RETRY_BACKOFF_MILLIS * attempt)
        }
    }

    private fun classify(endpoint: NettstayEndpoint, reply: Reply, cycle: Cycle, attempts: Int): NettstaySourceResult {
        // Redirects are not followed, so a 302 lands in UNEXPECTED_STATUS, as does a 404.
        val failure = when (reply.status) {
            in 200..299 -> null
            401 -> NettstaySourceFailure.UNAUTHENTICATED
            403 -> NettstaySourceFailure.FORBIDDEN
            429 -> NettstaySourceFailure.RATE_LIMITED
            in 500..599 -> NettstaySourceFailure.SERVER_ERROR
            else -> NettstaySourceFailure.UNEXPECTED_STATUS
        }
        if (failure != null) return failed(endpoint, cycle, failure, attempts, reply.status)
        // The status is judged first, so an oversized error reply reports its status failure
        // rather than RESPONSE_TOO_LARGE.
        if (reply.body == null) return failed(endpoint, cycle, NettstaySourceFailure.RESPONSE_TOO_LARGE, attempts, reply.status)
        val data = parse(reply.body)
        val wellShaped = when {
            endpoint.expectsArray -> data is JsonArray
            // The company observation must pass the full companyLabel check, so a partial one is
            // MALFORMED_PAYLOAD rather than a success.
            endpoint == NettstayEndpoint.COMPANY_OBSERVATION -> data != null && companyLabel(data) != null
            else -> data is JsonObject
        }
        if (!wellShaped) return failed(endpoint, cycle, NettstaySourceFailure.MALFORMED_PAYLOAD, attempts, reply.status)
        // Array payloads get no source time; objects use generatedAt or time when that field
        // parses as an ISO-8601 instant.
        val timeField = if (endpoint == NettstayEndpoint.COMPANY_OBSERVATION) "generatedAt" else "time"
        return NettstaySourceResult(
            endpoint = endpoint,
            statusCode = reply.status,
            data = data,
            sourceTime = (data as? JsonObject)?.let { instantOrNull(it[timeField]) },
            retrievedAt = Clock.System.now(),
            correlationId = cycle.correlationId,
            attempts = attempts,
        )
    }

    /** One request; returns a [Reply] (body null when over the cap) or the transport failure. */
    private suspend fun exchange(method: HttpMethod, path: String, headers: Map<String, String>, jsonBody: String?): Any =
        try {
            // The per-request timeout throws a TimeoutCancellationException, which the
            // CancellationException branch below turns into TIMEOUT.
            withTimeout(config.requestTimeoutMillis) {
                // Trailing slashes on the base URL are stripped, so the path's leading slash is
                // not doubled.
                http.prepareRequest(config.baseUrl.trimEnd('/') + path) {
                    this.method = method
                    headers.forEach { (name, value) -> header(name, value) }
                    if (jsonBody != null) setBody(TextContent(jsonBody, ContentType.Application.Json))
                }.execute { response ->
                    val bytes = response.bodyAsChannel().readRemaining(config.maxResponseBytes + 1L).readByteArray()
                    Reply(response.status.value, response.headers, bytes.takeIf { it.size <= config.maxResponseBytes })
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The request timeout can reach here as the client's plain cancellation; only a
            // cancellation of this collection itself goes on.
            currentCoroutineContext().ensureActive()
            NettstaySourceFailure.TIMEOUT
        } catch (e: HttpRequestTimeoutException) {
            NettstaySourceFailure.TIMEOUT
        } catch (e: IOException) {
            NettstaySourceFailure.NETWORK_ERROR
        }

    /**
     * Failure results carry no data and no source time; attempts defaults to 0 and status to null
     * when no reply was classified.
     */
    private fun failed(
        endpoint: NettstayEndpoint,
        cycle: Cycle,
        failure: NettstaySourceFailure,
        attempts: Int = 0,
        status: Int? = null,
    ) = NettstaySourceResult(endpoint, status, null, null, Clock.System.now(), cycle.correlationId, failure, attempts)

    /**
     * The company observation's provenance, or null when any part is malformed or incomplete:
     * a partial observation must not carry a live label.
     */
    private fun companyLabel(data: JsonElement): ObserveEvidenceLabel? {
        // Each check returns null on its first breach, so only a fully conforming observation
        // yields a label.
        val root = data as? JsonObject ?: return null
        if (root.text("schemaVersion") != COMPANY_SCHEMA) return null
        val label = when (root.text("evidenceLabel")) {
            "live-production" -> ObserveEvidenceLabel.LIVE_PRODUCTION
            "synthetic" -> ObserveEvidenceLabel.SYNTHETIC
            else -> return null
        }
        // degradedDependencies must be an array, but its items are not inspected.
        if (instantOrNull(root["generatedAt"]) == null || root["degradedDependencies"] !is JsonArray) return null
        val metrics = root["metrics"] as? JsonObject ?: return null
        // Each metric must be a JSON number. A quoted "5", null or true is rejected, while an
        // empty metrics object passes.
        if (!metrics.values.all { it is JsonPrimitive && !it.isString && it.doubleOrNull != null }) return null
        val exclusions = root["exclusions"] as? JsonObject ?: return null
        // Both exclusions must state exactly the string "excluded".
        if (EXCLUSIONS.any { exclusions.text(it) != "excluded" }) return null
        val completeness = root["completeness"] as? JsonObject ?: return null
        // For example, three bookings items pass only with completeness.bookings =
        // {"status":"complete","count":3}; a count of 2 or a status of "partial" rejects the whole
        // observation.
        val complete = SECTIONS.all { section ->
            val items = root[section] as? JsonArray
            val state = completeness[section] as? JsonObject
            items != null && state != null && state.text("status") == "complete" &&
                (state["count"] as? JsonPrimitive)?.intOrNull == items.size
        }
        return label.takeIf { complete }
    }

    /**
     * Invalid JSON and a null body both give null rather than throwing.
     */
    private fun parse(body: ByteArray?): JsonElement? =
        body?.let { runCatching { Json.parseToJsonElement(it.decodeToString()) }.getOrNull() }

    /**
     * Only string primitives count; a number or null under the key gives null.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun instantOrNull(element: JsonElement?): Instant? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.let { runCatching { Instant.parse(it.content) }.getOrNull() }

    /**
     * From "sid=abc; Path=/; HttpOnly" it keeps sid with value abc. A later cookie with the same
     * name replaces the value, and entries without '=' are skipped.
     */
    private fun collectCookies(headers: Headers, into: MutableMap<String, String>) {
        headers.getAll(HttpHeaders.SetCookie).orEmpty().forEach { raw ->
            val pair = raw.substringBefore(';').trim()
            val name = pair.substringBefore('=', "")
            if (name.isNotBlank()) into[name] = pair.substringAfter('=')
        }
    }

    /**
     * For sid with abc and csrf with xyz, this gives "sid=abc; csrf=xyz".
     */
    private fun cookieHeader(cookies: Map<String, String>) = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    private companion object {
        const val COMPANY_SCHEMA = "onpoint.company-observation.v1"
        const val RETRY_BACKOFF_MILLIS = 50L
        val SECTIONS = listOf("properties", "bookings", "serviceRequests", "payouts")
        val EXCLUSIONS = listOf("financialTransactionContent", "messageAndAttachmentContent")
        /**
         * Only these failures are retried; authentication, tenant, status and payload failures
         * return after the first attempt.
         */
        val TRANSIENT = setOf(
            NettstaySourceFailure.RATE_LIMITED,
            NettstaySourceFailure.SERVER_ERROR,
            NettstaySourceFailure.TIMEOUT,
            NettstaySourceFailure.NETWORK_ERROR,
        )
    }
}
