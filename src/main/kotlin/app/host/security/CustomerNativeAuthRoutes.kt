package app.host.security

import app.host.account.OFFLINE_SIGN_IN_MESSAGE
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.formUrlEncode
import io.ktor.server.application.ApplicationCall
import io.ktor.http.contentType
import io.ktor.server.request.contentType
import io.ktor.server.request.header
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import java.io.IOException
import java.net.URLDecoder
import java.util.UUID
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val NATIVE_PREFIX = "/api/portal/auth/native"
/**
 * 64 KiB; readBounded reads one byte more to detect a larger body.
 */
private const val NATIVE_BODY_LIMIT = 64 * 1024

/**
 * The Entra External ID native-authentication endpoints the portal's sign-in SDK calls, each with
 * the form fields it may send. Nothing else is relayed: no scope outside the token step, no client
 * secret, no redirect URI.
 */
private val CUSTOMER_NATIVE_ENDPOINTS = mapOf(
    "/oauth2/v2.0/initiate" to setOf("client_id", "username", "challenge_type"),
    "/oauth2/v2.0/challenge" to setOf("client_id", "continuation_token", "challenge_type"),
    "/oauth2/v2.0/token" to setOf("client_id", "continuation_token", "grant_type", "scope", "password", "oob", "username"),
    "/signup/v1.0/start" to setOf("client_id", "username", "challenge_type", "password", "attributes"),
    "/signup/v1.0/challenge" to setOf("client_id", "continuation_token", "challenge_type"),
    "/signup/v1.0/continue" to setOf("client_id", "continuation_token", "grant_type", "oob", "password", "attributes"),
)

/** Token grants that only continue a native flow; password-only (ROPC), client and refresh grants are refused. */
private val CONTINUATION_GRANTS = setOf("password", "oob", "continuation_token", "attributes")
/**
 * Besides config.scope, only these scopes may be asked for at the token step.
 */
private val SIGN_IN_SCOPES = setOf("openid", "offline_access", "profile")
/**
 * IPv6 loopback is written with brackets, as it appears in a Host header.
 */
private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")
/**
 * Lowercase letters, digits, dots and hyphens with an optional port of up to five digits, or
 * bracketed ::1. User info, paths and other IPv6 forms never match. Hosts are lowercased before
 * the match.
 */
private val PLAIN_HOST = Regex("[a-z0-9.\\-]+(:[0-9]{1,5})?|\\[::1](:[0-9]{1,5})?")

/**
 * True for exactly the native-authentication endpoints the customer portal relays: these answer
 * before anyone is signed in, so they pass `protectRoutes` without a caller. No prefix, suffix or
 * query matches.
 */
fun isCustomerNativeAuthPath(path: String): Boolean =
    path.startsWith("$NATIVE_PREFIX/") && path.removePrefix(NATIVE_PREFIX) in CUSTOMER_NATIVE_ENDPOINTS

/**
 * The customer portal's native sign-in and sign-up, relayed to [config]'s native sign-in base (the
 * customer tenant's `https://<tenant>.ciamlogin.com` host unless a setting names another) through [upstream]. The browser's page must be this host's
 * own HTTPS origin (plain HTTP only on loopback; behind a reverse proxy the forwarded host and
 * `https` protocol give the public origin). The form body goes upstream byte for byte, only after
 * its fields were checked against the endpoint, the client is [config]'s, and the token step only
 * continues a native flow for [config]'s scope; browser credentials (Authorization, cookies) never
 * leave the host. Answers are bounded, never cached, and a provider redirect, page or malformed
 * answer becomes 502 without its content. Without [config] every endpoint answers 503. A desktop
 * passes its [nativeAuthSession]; with registration on, the portal's registration start is then
 * served here too ([customerRegistrationStartRoute]).
 */
fun Route.customerNativeAuthRoutes(config: CustomerPortalAuthConfig?, upstream: HttpClient, nativeAuthSession: NativeAuthProxySession? = null) {
    // Registration start is mounted only when config, session and the setting are all present.
    if (config != null && nativeAuthSession != null && config.nativeRegistrationEnabled) {
        customerRegistrationStartRoute(config, upstream, nativeAuthSession)
    }
    CUSTOMER_NATIVE_ENDPOINTS.forEach { (endpoint, fields) ->
        post("$NATIVE_PREFIX$endpoint") {
            // Set before any answer, so refusals are also never cached.
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // Routes stay mounted without config, so the paths answer 503 rather than 404.
            if (config == null) {
                return@post call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("CUSTOMER_SIGN_IN_UNAVAILABLE", "Customer sign-in is not configured"))
            }
            // The origin is checked before the body is read.
            if (!call.portalOrigin()) {
                return@post call.respond(HttpStatusCode.Forbidden, ErrorResponse("FOREIGN_ORIGIN", "Requests from another origin are refused"))
            }
            // A query is refused outright, so the form body is the only input. The content type is
            // compared without parameters, so a charset is allowed.
            if (call.request.local.uri.contains('?') ||
                call.request.contentType().withoutParameters() != ContentType.Application.FormUrlEncoded
            ) {
                return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "Send the sign-in form only"))
            }
            val body = call.receiveChannel().readBounded()
                ?: return@post call.respond(HttpStatusCode.PayloadTooLarge, ErrorResponse("PAYLOAD_TOO_LARGE", "The sign-in form is too large"))
            // The same body text that was checked is the text sent upstream.
            val refusal = nativeFormRefusal(config, endpoint, fields, body.decodeToString())
            if (refusal != null) return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", refusal))

            // Any failure, network included, becomes 502 here, unlike registration start, where an
            // IOException gives 503.
            val answer = runCatching { upstream.postToTenant(config, endpoint, body.decodeToString()) }.getOrNull()
            val usable = answer?.let { usableAnswer(it) }
                ?: return@post call.respond(HttpStatusCode.BadGateway, ErrorResponse("PROVIDER_ANSWER_REFUSED", "The sign-in service gave an answer that cannot be used"))
            // The provider's status passes through with its bounded JSON body.
            call.respondBytes(usable.first, ContentType.Application.Json, answer.status)
        }
    }
}

/**
 * The desktop's own sign-in attempt as the customer relay sees it: whether a step may leave this
 * host, and the authority's answer to it, which the session takes before the window sees it.
 */
interface NativeAuthProxySession {
    /** True when [call] may send [form] to the customer tenant's [endpoint] now. */
    fun accepts(call: ApplicationCall, endpoint: String, form: Parameters): Boolean

    /** Takes the answer ([body], HTTP [status]) to [attemptId]'s step; null when accepted, else why it was refused. */
    suspend fun receive(attemptId: String, endpoint: String, form: Parameters, body: JsonObject, status: Int): String?
}

private const val SIGN_UP_START = "/signup/v1.0/start"

/**
 * The portal's registration start on a desktop ([session]): the page's JSON (`email`, optional
 * `displayName`, and the window's `attemptId` when it opened one) becomes the customer tenant's
 * native sign-up start for [config]'s client; its later steps go through the relay above. The
 * session decides whether it may go and takes the answer. Without a network answer the page is
 * told that the internet is required.
 */
private fun Route.customerRegistrationStartRoute(config: CustomerPortalAuthConfig, upstream: HttpClient, session: NativeAuthProxySession) {
    post("/api/portal/native-registration/start") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        if (!call.portalOrigin()) {
            return@post call.respond(HttpStatusCode.Forbidden, ErrorResponse("FOREIGN_ORIGIN", "Requests from another origin are refused"))
        }
        if (call.request.local.uri.contains('?') || call.request.contentType().withoutParameters() != ContentType.Application.Json) {
            return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "A JSON object body without a query is required"))
        }
        val raw = call.receiveChannel().readBounded()
            ?: return@post call.respond(HttpStatusCode.PayloadTooLarge, ErrorResponse("PAYLOAD_TOO_LARGE", "The registration request is too large"))
        // Invalid JSON or a non-object leaves request null, which ends as "email is required".
        val request = runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrNull()
        // A non-primitive value throws in jsonPrimitive and reads as absent. Values are trimmed,
        // and blank reads as absent.
        val field = { name: String -> runCatching { request?.get(name)?.jsonPrimitive?.contentOrNull?.trim() }.getOrNull()?.takeIf(String::isNotEmpty) }
        val email = field("email")
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "email is required"))
        val form = Parameters.build {
            // The client id always comes from config, never from the page.
            append("client_id", config.clientId)
            append("username", email)
            // The challenge types are fixed here; the page cannot choose them.
            append("challenge_type", "oob password redirect")
            field("displayName")?.let { append("attributes", buildJsonObject { put("displayName", it) }.toString()) }
        }
        // The session decides before anything goes to the network.
        if (!session.accepts(call, SIGN_UP_START, form)) {
            return@post call.respond(HttpStatusCode.Conflict, ErrorResponse("REGISTRATION_REFUSED", "Registration cannot start now"))
        }
        val answer = try {
            upstream.postToTenant(config, SIGN_UP_START, form.formUrlEncode())
        } catch (e: IOException) {
            return@post call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("OFFLINE", OFFLINE_SIGN_IN_MESSAGE))
        }
        val (text, body) = usableAnswer(answer)
            ?: return@post call.respond(HttpStatusCode.BadGateway, ErrorResponse("PROVIDER_ANSWER_REFUSED", "The sign-in service gave an answer that cannot be used"))
        // An empty attemptId is passed when the page sent none. A refusal after the provider
        // answered gives 410, and that answer is not returned.
        session.receive(field("attemptId").orEmpty(), SIGN_UP_START, form, body, answer.status.value)?.let { refusal ->
            return@post call.respond(HttpStatusCode.Gone, ErrorResponse("SIGN_IN_ATTEMPT_CLOSED", refusal))
        }
        call.respondBytes(text, ContentType.Application.Json, answer.status)
    }
}

/** Posts [form] to the customer tenant's native-auth [endpoint] for [config]. */
private suspend fun HttpClient.postToTenant(config: CustomerPortalAuthConfig, endpoint: String, form: String): HttpResponse =
    post("${config.nativeAuthBase}$endpoint") {
        // A fresh client-request-id on every call.
        header("client-request-id", UUID.randomUUID().toString())
        contentType(ContentType.Application.FormUrlEncoded)
        setBody(form)
    }

/** The provider's answer as bounded bytes and its JSON object; null for a redirect, a page, a server error or a malformed answer. */
private suspend fun usableAnswer(answer: HttpResponse): Pair<ByteArray, JsonObject>? {
    val status = answer.status.value
    // 2xx and 4xx answers are kept; 1xx, 3xx and 5xx are dropped, and so is any non-JSON content
    // type.
    val text = answer.takeIf { status in 200..299 || status in 400..499 }
        ?.takeIf { it.contentType()?.withoutParameters() == ContentType.Application.Json }
        ?.bodyAsChannel()?.readBounded() ?: return null
    // Only a JSON object passes; an array or primitive fails the cast and reads as unusable.
    return runCatching { Json.parseToJsonElement(text.decodeToString()) as JsonObject }.getOrNull()?.let { text to it }
}

/** Why the form may not go to [endpoint]; null when every field is allowed and the client and grant fit. */
private fun nativeFormRefusal(config: CustomerPortalAuthConfig, endpoint: String, fields: Set<String>, form: String): String? {
    // Every field is read (none dropped past a count), so a repeated client or grant cannot hide.
    val pairs = runCatching {
        // A field without '=' gets an empty value. An empty body gives one empty-named field,
        // which is refused below. A malformed %-escape throws and is caught. '+' decodes to a
        // space.
        form.split('&').map { field ->
            URLDecoder.decode(field.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(field.substringAfter('=', ""), Charsets.UTF_8)
        }
    }.getOrNull() ?: return "The form cannot be read"
    pairs.firstOrNull { it.first !in fields }?.let { return "Field ${it.first} is not accepted here" }
    // Duplicates are refused, so toMap below loses nothing.
    if (pairs.groupBy { it.first }.any { it.value.size != 1 }) return "A field is repeated"
    val parameters = pairs.toMap()
    // A missing client_id is null and is refused here too.
    if (parameters["client_id"] != config.clientId) return "Unknown client"
    if (endpoint.endsWith("/token")) {
        // Both a continuation grant and a non-blank continuation token are required.
        if (parameters["grant_type"] !in CONTINUATION_GRANTS || parameters["continuation_token"].isNullOrBlank()) {
            return "Only a native sign-in continuation is accepted"
        }
        // Split on spaces. An absent or empty scope passes. "openid custom" is refused unless
        // custom equals config.scope.
        val scopes = parameters["scope"]?.split(' ')?.filter(String::isNotEmpty).orEmpty()
        if (scopes.any { it != config.scope && it !in SIGN_IN_SCOPES }) return "Scope not accepted"
    }
    return null
}

/** Reads at most the native body limit; null when there is more. */
private suspend fun ByteReadChannel.readBounded(): ByteArray? =
    readRemaining(NATIVE_BODY_LIMIT + 1L).readByteArray().takeIf { it.size <= NATIVE_BODY_LIMIT }

/**
 * The page's Origin is this host's public origin: `https://<host>` (from the forwarded host and
 * protocol when a reverse proxy sent both, else the Host header), or `http://` on loopback. An
 * Origin with user info, port other than the host's, path, query or fragment never matches.
 */
private fun RoutingCall.portalOrigin(): Boolean {
    // A request without an Origin is refused. Origin is lowercased to match the lowercased host.
    val origin = request.header(HttpHeaders.Origin)?.lowercase() ?: return false
    val forwardedHost = request.header("X-Forwarded-Host")
    val forwardedProto = request.header("X-Forwarded-Proto")
    // Either forwarded header means both must be valid; one alone is refused and never falls back
    // to Host.
    if (forwardedHost != null || forwardedProto != null) {
        val host = forwardedHost?.trim()?.lowercase() ?: return false
        if (forwardedProto?.trim()?.lowercase() != "https" || !PLAIN_HOST.matches(host)) return false
        return origin == "https://$host"
    }
    val host = request.header(HttpHeaders.Host)?.trim()?.lowercase() ?: return false
    if (!PLAIN_HOST.matches(host)) return false
    // Loopback check: "localhost:8080" strips to "localhost", while "[::1]" strips to "[:", which
    // is why the whole host is also tested.
    return origin == "https://$host" || (host.substringBeforeLast(':').let { it in LOOPBACK_HOSTS || host in LOOPBACK_HOSTS } && origin == "http://$host")
}
