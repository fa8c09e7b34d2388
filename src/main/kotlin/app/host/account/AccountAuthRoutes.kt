package app.host.account

import app.shared.contracts.http.AccountAuthCancelRequest
import app.shared.contracts.http.AccountAuthStartResponse
import app.shared.contracts.http.AccountAuthStatusResponse
import app.shared.contracts.http.AccountBillingCancelRequest
import app.shared.contracts.http.AccountBillingCheckoutRequest
import app.shared.contracts.http.AccountBillingCheckoutResponse
import app.shared.contracts.http.AccountBillingStateResponse
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.http.parseUrlEncodedParameters
import app.host.desktopAccountPrincipal
import app.host.securityPrincipal
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The message every offline sign-in path answers with. */
const val OFFLINE_SIGN_IN_MESSAGE = "An internet connection is required for initial sign-in and account verification."

/**
 * The desktop's account routes: status, browser sign-in start and cancel, sign-out, account switch,
 * billing, support feedback and the privacy export of the account's data (for the caller that
 * `protectRoutes` admitted, in its own tenant), and the inline sign-in steps ([desktopNativeAuthRoutes], whose authority calls go
 * through [upstream]), with the customer sign-in settings and public registration bridge
 * ([nativeRegistrationRoutes]). They serve only a desktop on this machine; in [hostedMode] only
 * the settings answer, reporting the bridge off: a hosted server signs its customers in elsewhere.
 */
fun Route.accountAuthRoutes(
    coordinator: AccountAuthCoordinator,
    hostedMode: Boolean = false,
    upstream: HttpClient = HttpClient(),
    nativeCustomerRegistrationEnabled: Boolean = false,
    isLocalHost: Boolean = !hostedMode,
) {
    // [isLocalHost]: the routes serve a desktop on this machine (its loopback Host and Origin).
    val desktop = !hostedMode && isLocalHost && !coordinator.hostedMode
    get("/api/portal/auth/config") {
        // The settings carry no secret, but they change with configuration and desktop mode, so no
        // copy may be reused.
        call.response.header(HttpHeaders.CacheControl, "no-store")
        call.respond(portalAuthConfig(coordinator.config, desktop, nativeCustomerRegistrationEnabled))
    }
    // Outside desktop mode the routes below are never registered, so they do not exist at all
    // rather than refusing callers.
    if (!desktop) return
    // Inline registration `start` is on when either flag is set; `confirm` is registered in both
    // cases.
    nativeRegistrationRoutes(coordinator, nativeCustomerRegistrationEnabled || coordinator.config.nativeRegistrationEnabled)
    // The signed-in new customer's registration completes at the control plane (its profile and
    // personal tenant); signed out is 401.
    post("/api/account/registration/native-complete") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        // An empty or blank body is sent as "{}", so the control plane always receives a JSON
        // object text.
        val body = call.receiveText().ifBlank { "{}" }
        when (val result = coordinator.controlPlaneCall("/auth/native-registration/complete", body)) {
            is AccountAuthControlPlaneResult.Success -> call.respondText(result.value, ContentType.Application.Json)
            is AccountAuthControlPlaneResult.Failure -> call.respondFailure(result)
        }
    }
    desktopNativeAuthRoutes(coordinator, upstream)

    post("/api/customer/support/feedback") {
        val body = call.receiveText()
        // A body that is not JSON, not an object, or has no `tenantId` or a non-primitive one all
        // end as 400. The whole body, tenantId included, is then forwarded unchanged.
        val tenantId = runCatching { Json.parseToJsonElement(body).jsonObject["tenantId"]?.jsonPrimitive?.content }.getOrNull()
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "tenantId is required"))
        // callerMayAct has already answered 401 or 403 when it returns false.
        if (!call.callerMayAct(coordinator, tenantId)) return@post
        // The Idempotency-Key header is passed as given, or null when absent.
        call.respondNoStore(coordinator.submitSupportFeedback(tenantId, body, call.request.header("Idempotency-Key")))
    }
    get("/api/account/privacy-requests/export") {
        val tenantId = call.request.queryParameters["tenantId"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "tenantId is required"))
        if (!call.callerMayAct(coordinator, tenantId)) return@get
        call.respondNoStore(coordinator.exportPrivacyData(tenantId))
    }

    get("/api/account/auth/status") {
        call.respond(statusResponse(coordinator.status()))
    }
    post("/api/account/auth/start") {
        call.respondStart(coordinator.startIfRequired(AccountAuthPresentation.Browser))
    }
    post("/api/account/auth/switch") {
        call.respondStart(coordinator.switchAccount())
    }
    post("/api/account/auth/cancel") {
        // Any body that does not deserialize, whether missing, malformed or lacking fields, ends
        // as 400.
        val request = runCatching { call.receive<AccountAuthCancelRequest>() }.getOrNull()
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "attemptId is required"))
        when (coordinator.cancelAuthentication(request.attemptId)) {
            AccountAuthCancelResult.Cancelled -> call.respond(statusResponse(coordinator.status()))
            AccountAuthCancelResult.NotFound ->
                call.respond(HttpStatusCode.NotFound, ErrorResponse("SIGN_IN_ATTEMPT_NOT_FOUND", "No open sign-in attempt has this id"))
        }
    }
    post("/api/account/auth/sign-out") {
        // The Idempotency-Key header is passed through, or null when absent. Only success reports
        // the new status.
        when (val result = coordinator.signOut(call.request.header("Idempotency-Key"), "user-sign-out")) {
            is AccountAuthControlPlaneResult.Success -> call.respond(statusResponse(coordinator.status()))
            is AccountAuthControlPlaneResult.Failure -> call.respondFailure(result)
        }
    }
    get("/api/account/billing") {
        val tenantId = call.request.queryParameters["tenantId"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "tenantId is required"))
        call.respondBilling(coordinator.billingState(tenantId))
    }
    post("/api/account/billing/checkout") {
        val request = runCatching { call.receive<AccountBillingCheckoutRequest>() }.getOrNull()
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "tenantId, planKey and idempotencyKey are required"))
        when (val result = coordinator.startBillingCheckout(request.tenantId, request.planKey, request.idempotencyKey)) {
            is AccountAuthControlPlaneResult.Success ->
                call.respond(AccountBillingCheckoutResponse(result.value.tenantId, result.value.planKey, result.value.checkoutUrl))
            is AccountAuthControlPlaneResult.Failure -> call.respondFailure(result)
        }
    }
    post("/api/account/billing/cancel") {
        val request = runCatching { call.receive<AccountBillingCancelRequest>() }.getOrNull()
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "tenantId and intentId are required"))
        call.respondBilling(coordinator.cancelBillingSubscription(request.tenantId, request.intentId))
    }
    // --- enterprise agent runtime ---
    enterpriseRuntimeRoutes(coordinator)
    // --- executive consultation ---
    executiveConsultationRoutes(coordinator)
}

/**
 * The inline sign-in of the desktop window. `start` opens an attempt; each OAuth step is passed to
 * the authority through [upstream] with only the fields that step allows, after the coordinator
 * has accepted the attempt and its continuation token, and the authority's answer goes back to the
 * coordinator before the window sees it. Requests from another origin, refresh grants and
 * continuation tokens the authority never issued are refused before anything leaves this host;
 * tokens never reach the window.
 */
fun Route.desktopNativeAuthRoutes(coordinator: AccountAuthCoordinator, upstream: HttpClient) {
    post("/api/account/auth/native/start") {
        if (!call.sameLocalOrigin()) return@post call.respondForeignOrigin()
        // Unlike the browser start, the window gets only the attempt id; there is no authorization
        // URL because the steps come back through this host.
        when (val started = coordinator.startIfRequired(AccountAuthPresentation.NativeInlineV1)) {
            is AccountAuthStartResult.Started -> call.respond(buildJsonObject { put("attemptId", started.attemptId) })
            is AccountAuthStartResult.AlreadySignedIn ->
                call.respond(HttpStatusCode.Conflict, ErrorResponse("ALREADY_SIGNED_IN", "An account is already signed in"))
            is AccountAuthStartResult.Failed -> call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse(started.code, started.message))
        }
    }
    post("/api/account/auth/native/{attemptId}/oauth2/v2.0/{step}") {
        if (!call.sameLocalOrigin()) return@post call.respondForeignOrigin()
        val attemptId = call.parameters["attemptId"].orEmpty()
        val step = call.parameters["step"].orEmpty()
        // The step is checked against the allow map before the body is read, so an unknown step
        // never reaches the authority.
        val allowed = NATIVE_STEP_FIELDS[step]
            ?: return@post call.respond(HttpStatusCode.NotFound, ErrorResponse("UNKNOWN_STEP", "Unknown sign-in step"))
        // A body that cannot be read or parsed counts as empty, which leaves the continuation
        // token null.
        val form = runCatching { call.receiveText().parseUrlEncodedParameters() }.getOrDefault(Parameters.Empty)
        val path = "/oauth2/v2.0/$step"
        val continuationToken = form["continuation_token"]
        // Refresh grants are refused whether or not the attempt is open, so this route can never
        // renew a session.
        if (form["grant_type"] == "refresh_token" || form["refresh_token"] != null ||
            !coordinator.acceptsNativeAuthStep(attemptId, path, continuationToken)
        ) {
            // An attempt this desktop never started: offline (the authority answers nothing), the
            // window is told that sign-in needs the internet rather than that its step was refused.
            if (!coordinator.startedAttempt(attemptId) && !coordinator.authorityReachable()) {
                return@post call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("OFFLINE", OFFLINE_SIGN_IN_MESSAGE))
            }
            return@post call.respond(HttpStatusCode.Conflict, ErrorResponse("SIGN_IN_STEP_REFUSED", "This sign-in step does not belong to an open attempt"))
        }
        // Only the step's listed fields are copied, keeping repeated values. A listed field absent
        // from the form is omitted, not sent empty.
        val forwarded = Parameters.build { allowed.forEach { name -> form.getAll(name)?.let { appendAll(name, it) } } }
        // Only an IOException is reported as offline; any other failure of the call propagates.
        val answer = try {
            upstream.post(coordinator.config.oauthEndpoint(step)) {
                contentType(ContentType.Application.FormUrlEncoded)
                setBody(forwarded.formUrlEncode())
            }
        } catch (e: IOException) {
            return@post call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("OFFLINE", OFFLINE_SIGN_IN_MESSAGE))
        }
        val text = answer.bodyAsText()
        // An answer that is not a JSON object reaches the coordinator as an empty object, while
        // the window still gets the raw text in the last branch.
        val body = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        // The coordinator records the answer before the window sees it. A non-null refusal
        // replaces the authority's answer with 410.
        val refusal = coordinator.receiveNativeAuthResponse(attemptId, path, continuationToken, body, answer.status.value)
        // Set before the branch, so all three answers carry it.
        call.response.header(HttpHeaders.CacheControl, "no-store")
        when {
            refusal != null -> call.respond(HttpStatusCode.Gone, ErrorResponse("SIGN_IN_ATTEMPT_CLOSED", refusal))
            // A successful token answer is replaced by a fixed body, so the tokens stay with the
            // coordinator and never reach the window.
            path == AccountAuthCoordinator.TOKEN_STEP && answer.status.value in 200..299 ->
                call.respond(buildJsonObject {
                    put("token_type", "Bearer")
                    put("signed_in", true)
                })
            else -> call.respondText(text, ContentType.Application.Json, answer.status)
        }
    }
}

/**
 * The desktop's customer sign-in settings: the authority (without a trailing slash), client and
 * API scope, whether the desktop can register a customer inline, and whether the settings that
 * registration needs are all given. A hosted server reports none of it.
 */
@kotlinx.serialization.Serializable
data class PortalAuthConfigResponse(
    val authority: String? = null,
    val clientId: String? = null,
    val customerApiScope: String? = null,
    val nativeCustomerRegistrationAvailable: Boolean = false,
    val registrationSetupConfigured: Boolean = false,
)

private fun portalAuthConfig(config: EntraHostConfig, desktop: Boolean, registrationEnabled: Boolean): PortalAuthConfigResponse {
    /**
     * Not a desktop: every field null or false.
     */
    if (!desktop) return PortalAuthConfigResponse()
    /**
     * Blank values count as absent. For example, a clientId of "  " makes both flags false.
     */
    val clientId = config.clientId.trim().ifEmpty { null }
    val scope = config.controlPlaneScope?.trim()?.ifEmpty { null }
    val authority = config.authorityBase.trim().ifEmpty { null }
    /**
     * Registration is offered only when all three settings are present and at least one of the two
     * registration flags is on.
     */
    val configured = authority != null && clientId != null && scope != null
    return PortalAuthConfigResponse(
        authority, clientId, scope,
        nativeCustomerRegistrationAvailable = configured && (registrationEnabled || config.nativeRegistrationEnabled),
        registrationSetupConfigured = configured,
    )
}

/** The public registration steps; only they answer without a caller (POST only). */
fun isNativeCustomerRegistrationPath(path: String): Boolean = path in NATIVE_REGISTRATION_PATHS

private val NATIVE_REGISTRATION_PATHS = setOf("/api/portal/native-registration/start", "/api/portal/native-registration/confirm")

private const val MAX_REGISTRATION_BODY_BYTES = 65_536

/**
 * The desktop's public registration: `start` (only when [startEnabled]) and `confirm` (always, so a
 * registration begun earlier can finish through its link) are passed to the control plane's fixed
 * routes. Only a JSON object from this desktop's own page (loopback Host and the same Origin), with
 * no query and at most 64 KiB, leaves the host, and never with the caller's credentials.
 */
fun Route.nativeRegistrationRoutes(coordinator: AccountAuthCoordinator, startEnabled: Boolean) {
    // When start is disabled only the confirm route is registered.
    listOfNotNull("start".takeIf { startEnabled }, "confirm").forEach { action ->
        // Every method reaches this route, so only a POST passes without a caller (`protectRoutes`
        // answers the others as any protected path).
        route("/api/portal/native-registration/$action") { handle {
            // `route` plus `handle` receives every method, so the method is checked by hand.
            if (call.request.local.method != io.ktor.http.HttpMethod.Post) {
                return@handle call.respond(HttpStatusCode.MethodNotAllowed, ErrorResponse("METHOD_NOT_ALLOWED", "Registration steps are posted"))
            }
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // Unlike sameLocalOrigin alone, a missing Origin is refused here, so only a browser
            // page of this desktop passes.
            if (call.request.header(HttpHeaders.Origin) == null || !call.sameLocalOrigin()) return@handle call.respondForeignOrigin()
            // The media type is compared without parameters, so "application/json; charset=utf-8"
            // passes and a missing Content-Type fails.
            if (call.request.local.uri.contains('?') ||
                call.request.header(HttpHeaders.ContentType)?.let(ContentType::parse)?.withoutParameters() != ContentType.Application.Json
            ) {
                return@handle call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "A JSON object body without a query is required"))
            }
            val body = call.receiveText()
            // The limit counts UTF-8 bytes after the body is read: 65,536 bytes pass, 65,537 are
            // refused, and a multibyte character counts per byte.
            if (body.toByteArray(Charsets.UTF_8).size > MAX_REGISTRATION_BODY_BYTES) {
                return@handle call.respond(HttpStatusCode.PayloadTooLarge, ErrorResponse("PAYLOAD_TOO_LARGE", "The registration request is too large"))
            }
            // Arrays, primitives and invalid JSON are refused, not only empty bodies.
            if (runCatching { Json.parseToJsonElement(body) }.getOrNull() !is JsonObject) {
                return@handle call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "A JSON object body without a query is required"))
            }
            val answer = try {
                // A null answer means registration is not configured; it is not a network failure.
                coordinator.forwardNativeRegistration(action, body)
                    ?: return@handle call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("REGISTRATION_UNAVAILABLE", "Registration is not configured"))
            } catch (e: IOException) {
                return@handle call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("OFFLINE", OFFLINE_SIGN_IN_MESSAGE))
            }
            // The control plane's internal operation name stays here.
            val text = runCatching { JsonObject(Json.parseToJsonElement(answer.body).jsonObject - "operation").toString() }.getOrDefault(answer.body)
            // The control plane's status code is kept as it is.
            call.respondText(text, ContentType.Application.Json, HttpStatusCode.fromValue(answer.statusCode))
        } }
    }
}

/**
 * The caller (admitted by `protectRoutes`, or else, for a request without a token, the desktop's
 * signed-in account) is a member of [tenantId]; answers 401/403 otherwise.
 */
private suspend fun RoutingCall.callerMayAct(coordinator: AccountAuthCoordinator, tenantId: String): Boolean {
    // The token-less fallback is for the desktop app on this machine: never for a page of another origin.
    val human = securityPrincipal?.human
        ?: desktopAccountPrincipal(coordinator)
            ?.takeIf { request.header(HttpHeaders.Authorization) == null && sameLocalOrigin() }?.human
        ?: return false.also { respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in to your account first")) }
    // A request that carries an Authorization header but was not admitted gets no desktop fallback
    // and has already ended at 401. Either principal must still be a member of the tenant.
    if (!human.isMemberOf(tenantId)) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_FORBIDDEN", "You are not a member of this tenant"))
        return false
    }
    return true
}

/** Personal data: the control plane's answer is passed on, never cached. */
private suspend fun RoutingCall.respondNoStore(result: AccountAuthControlPlaneResult<app.host.module.auth.HttpResponseResult>) {
    // Set first, so failures are not cached either.
    response.header(HttpHeaders.CacheControl, "no-store")
    when (result) {
        is AccountAuthControlPlaneResult.Success ->
            respondText(result.value.body, ContentType.Application.Json, HttpStatusCode.fromValue(result.value.statusCode))
        is AccountAuthControlPlaneResult.Failure -> respondFailure(result)
    }
}

/** The fields each native step may carry to the authority; everything else stays here. */
private val NATIVE_STEP_FIELDS = mapOf(
    "initiate" to listOf("username", "challenge_type"),
    "challenge" to listOf("continuation_token", "challenge_type"),
    "token" to listOf("password", "oob"),
    "introspect" to listOf("continuation_token"),
)

private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")

/** A request addressed to this machine's loopback, from no origin or from that same origin. */
private fun RoutingCall.sameLocalOrigin(): Boolean {
    val host = request.header(HttpHeaders.Host) ?: return false
    val hostName = if (host.startsWith("[")) host.substringBefore("]") + "]" else host.substringBefore(':')
    if (hostName !in LOOPBACK_HOSTS) return false
    val origin = request.header(HttpHeaders.Origin) ?: return true
    return origin == "http://$host"
}

private suspend fun RoutingCall.respondForeignOrigin() =
    respond(HttpStatusCode.Forbidden, ErrorResponse("FOREIGN_ORIGIN", "Sign-in steps are accepted only from this desktop"))

private fun statusResponse(status: AccountAuthStatus): AccountAuthStatusResponse = when (status) {
    is AccountAuthStatus.SignedIn -> AccountAuthStatusResponse(
        "SIGNED_IN", status.accountId, status.email, status.personalTenantId, status.tokenExpiresAtMillis,
    )
    is AccountAuthStatus.SignInPending -> AccountAuthStatusResponse("SIGN_IN_PENDING", attemptId = status.attemptId)
    is AccountAuthStatus.SignedOut -> AccountAuthStatusResponse("SIGNED_OUT", reason = status.reason)
}

/**
 * Shares the 409 and 503 answers of the native start, but a started attempt here includes its
 * authorization URL and presentation.
 */
private suspend fun RoutingCall.respondStart(result: AccountAuthStartResult) = when (result) {
    is AccountAuthStartResult.Started ->
        respond(AccountAuthStartResponse(result.attemptId, result.authorizationUrl, result.presentation.name))
    is AccountAuthStartResult.AlreadySignedIn ->
        respond(HttpStatusCode.Conflict, ErrorResponse("ALREADY_SIGNED_IN", "An account is already signed in"))
    is AccountAuthStartResult.Failed -> respond(HttpStatusCode.ServiceUnavailable, ErrorResponse(result.code, result.message))
}

private suspend fun RoutingCall.respondFailure(failure: AccountAuthControlPlaneResult.Failure) =
    respond(HttpStatusCode.fromValue(failure.status), ErrorResponse(failure.code, failure.message))

private suspend fun RoutingCall.respondBilling(result: AccountAuthControlPlaneResult<AccountBillingState>) = when (result) {
    is AccountAuthControlPlaneResult.Success -> with(result.value) {
        respond(
            AccountBillingStateResponse(
                tenantId, status, planKey, billingConfigured, checkoutConfigured, portalAvailable, cancellationScheduled, paidThroughUtc,
            ),
        )
    }
    is AccountAuthControlPlaneResult.Failure -> respondFailure(result)
}
