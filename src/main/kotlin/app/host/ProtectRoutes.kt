package app.host

import app.host.security.AuditResult
import app.host.security.AuthIdentityProvider
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.security.SecurityPrincipal
import app.host.security.isCustomerNativeAuthPath
import app.host.security.isDesktopNativeAuthPath
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.application
import io.ktor.server.routing.post
import kotlinx.coroutines.launch
import io.ktor.util.AttributeKey
import java.security.MessageDigest
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock

/**
 * A principal placed in the routing attributes under this key is admitted as the caller without a
 * token: an embedding process (or a test harness) that already authenticated the human hands it
 * over this way. Nothing reachable over HTTP can set it, and a hosted host ignores it.
 */
val InjectedPrincipalKey = AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal")

/** Where `protectRoutes` leaves the admitted principal for the route handlers. */
val CallPrincipalKey = AttributeKey<SecurityPrincipal>("app.host.securityPrincipal")

/** Paths that always answer without a caller: liveness probes must work before anyone signs in. */
private val PUBLIC_PATHS = setOf("/api/health")

/**
 * Requires an authenticated human on every route below this one (except [PUBLIC_PATHS]). The caller
 * is the injected principal when one is present, otherwise the bearer token of the request: the
 * local [bootstrapToken] admits the owner of this owned/local host, any other token must be
 * admitted by [idp]. A call without an admitted caller is answered 401 `AUTHENTICATION_REQUIRED`
 * before any handler runs.
 *
 * With a [securityAudit], every admitted caller is recorded as LOGIN (under its first tenant) and
 * every refused one as FAILED_LOGIN plus a SECURITY_EVENT naming the protected path (under
 * "unknown"); the token itself is never recorded. A
 * [hosted] host refuses to authenticate at all (503 `SECURITY_AUDIT_UNAVAILABLE`) when that record
 * cannot be written, and will not start authenticating over an audit chain that does not verify;
 * the owned host keeps its owner able to sign in. The desktop's native sign-in steps
 * ([isDesktopNativeAuthPath]) pass without a caller, since no account exists yet while they run.
 * With [strictOrigin], a browser request from another origin is refused with 403. With an
 * [accountAuthCoordinator], a request without a token is the desktop's signed-in account.
 * [publicRoutes] names further paths of this branch that answer without a caller (none when null).
 * [trustedOrigin] names one more browser origin that strict origin checking lets through.
 * With a [nativeCustomerPrincipalResolver] that account is admitted as the principal the account
 * authority vouches for (offline, its lease), and a refusal is answered with its status and code
 * (a changed session, 409, with no body); the branch then also takes the account's sign-out at
 * `POST account/sign-out` (204). [prepopulateAuthority] asks the authority once when the routes
 * are installed.
 */
fun Route.protectRoutes(
    idp: AuthIdentityProvider? = null,
    bootstrapToken: String? = null,
    securityAudit: SecurityAuditService? = null,
    policyVersion: String? = null,
    hosted: Boolean = false,
    strictOrigin: Boolean = false,
    accountAuthCoordinator: app.host.account.AccountAuthCoordinator? = null,
    publicRoutes: Set<String>? = null,
    trustedOrigin: String? = null,
    /** Another name of [securityAudit], for embeddings that hand their caller in. */
    requestMonitor: SecurityAuditService? = null,
    // --- cold boot ---
    nativeCustomerPrincipalResolver: app.host.account.NativeCustomerPrincipalResolver? = null,
    prepopulateAuthority: Boolean = false,
) {
    // Asked in the application scope with any failure swallowed, so an offline or refusing
    // authority never stops the routes from installing; nothing is asked unless an account is
    // already signed in.
    if (prepopulateAuthority && accountAuthCoordinator != null && nativeCustomerPrincipalResolver != null) {
        // The authority's answer (sealed into the offline lease) is asked for once at start, ahead of the first request.
        (accountAuthCoordinator.currentStatus() as? app.host.account.AccountAuthStatus.SignedIn)?.let { signedIn ->
            application.launch { runCatching { nativeCustomerPrincipalResolver.resolve(signedIn) } }
        }
    }
    // The sign-out route exists only when both the coordinator and the resolver are given, and it
    // sits on this branch like every other route below it.
    if (accountAuthCoordinator != null && nativeCustomerPrincipalResolver != null) {
        post("/account/sign-out") {
            when (val result = accountAuthCoordinator.signOut(call.request.header("Idempotency-Key"), "native-customer-sign-out")) {
                is app.host.account.AccountAuthControlPlaneResult.Success -> call.respond(HttpStatusCode.NoContent)
                is app.host.account.AccountAuthControlPlaneResult.Failure ->
                    call.respond(HttpStatusCode.fromValue(result.status), ErrorResponse(result.code, result.message))
            }
        }
    }
    // One provider for every path here, whatever the path. When both audit services are given,
    // securityAudit is used and requestMonitor is ignored.
    guard(
        { idp }, bootstrapToken, securityAudit ?: requestMonitor, policyVersion, hosted, strictOrigin, accountAuthCoordinator, publicRoutes, trustedOrigin,
        nativeCustomerPrincipalResolver = nativeCustomerPrincipalResolver,
    )
}

/**
 * The boundary of [protectRoutes]: [idpFor] names the identity provider that may admit a token on
 * a path (the realm of that path), so one realm's token never opens another realm's routes.
 */
private fun Route.guard(
    idpFor: (String) -> AuthIdentityProvider?,
    bootstrapToken: String?,
    securityAudit: SecurityAuditService?,
    policyVersion: String?,
    hosted: Boolean,
    strictOrigin: Boolean,
    accountAuthCoordinator: app.host.account.AccountAuthCoordinator?,
    publicRoutes: Set<String>?,
    trustedOrigin: String?,
    webShellPublic: Boolean = false,
    nativeCustomerPrincipalResolver: app.host.account.NativeCustomerPrincipalResolver? = null,
) {
    // Kept because inside the interceptor `this` is the pipeline context; the injected principal
    // is looked up from this route upwards.
    val scope = this
    val node = this as? RoutingNode ?: error("protectRoutes must be installed on a routing node")
    // Checked once at installation, so a hosted host over a broken chain fails to start
    // (IllegalStateException) instead of failing each request.
    if (hosted && securityAudit != null) check(securityAudit.verifyChain()) { "The security audit chain does not verify" }
    // The Plugins phase runs before the handlers of this node and of every route below it.
    node.intercept(ApplicationCallPipeline.Plugins) {
        val path = call.request.path()
        // Example: "/api//portal/%61" routes as "/api/portal/a", and "/api/portal%2Fx" stays
        // "/api/portal%2Fx", so a spelling trick cannot move a request into another realm or out
        // of /api.
        val routed = routedPath(path)
        // The public sets match the raw path exactly. The registration steps are open to POST
        // only.
        if (path in PUBLIC_PATHS || publicRoutes?.contains(path) == true || isDesktopNativeAuthPath(path) || isCustomerNativeAuthPath(path) ||
            // --- account: the public registration steps ---
            (call.request.local.method == io.ktor.http.HttpMethod.Post && app.host.account.isNativeCustomerRegistrationPath(path)) ||
            (webShellPublic && routed != "/api" && !routed.startsWith("/api/"))
        ) {
            // Public paths skip the origin check, the audit and the principal, so their handlers
            // see a null securityPrincipal.
            return@intercept
        }
        // With trustedOrigin null, any foreign Origin is refused. A request without an Origin
        // header always passes this check.
        if (strictOrigin && !sameOrigin(call) && call.request.header(HttpHeaders.Origin) != trustedOrigin) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse("FOREIGN_ORIGIN", "Requests from another origin are refused"))
            // finish() stops the pipeline, so no handler runs after the refusal.
            finish()
            return@intercept
        }
        // A hosted host admits only what its identity provider verifies, never a handed-in principal.
        val injected = if (hosted) null else generateSequence(scope) { it.parent }.firstNotNullOfOrNull { it.attributes.getOrNull(InjectedPrincipalKey) }
        val token = bearer(call)
        // A token that is present but not admitted never falls back to the signed-in account; only
        // a request with no token at all does.
        val principal = injected ?: token?.let { authenticate(it, idpFor(routed), bootstrapToken) }?.let(::SecurityPrincipal)
            ?: if (token == null) accountAuthCoordinator?.let { coordinator ->
                if (nativeCustomerPrincipalResolver == null) return@let desktopAccountPrincipal(coordinator)
                // --- cold boot ---: the principal the account authority (or, offline, its lease) vouches for.
                val signedIn = coordinator.currentStatus() as? app.host.account.AccountAuthStatus.SignedIn ?: return@let null
                // Only a resolution refusal is caught here; any other exception from resolve
                // propagates.
                try {
                    nativeCustomerPrincipalResolver.resolve(signedIn)
                } catch (refused: app.host.account.NativeCustomerPrincipalResolutionException) {
                    // A refusal is answered before the audit below, so it records neither LOGIN
                    // nor FAILED_LOGIN. A refusal without a customer message sends its code as the
                    // message.
                    if (refused.status == HttpStatusCode.Conflict.value) call.respond(HttpStatusCode.Conflict)
                    else call.respond(HttpStatusCode.fromValue(refused.status), ErrorResponse(refused.code, refused.customerMessage ?: refused.code))
                    finish()
                    return@intercept
                }
            } else null
        if (securityAudit != null) {
            // A failure of any one of the records counts as a failed audit.
            val recorded = runCatching {
                // A human without tenant memberships is recorded under "unknown".
                if (principal != null) {
                    securityAudit.record(
                        SecurityAuditType.LOGIN, principal.human.tenantMemberships.firstOrNull() ?: "unknown",
                        userId = principal.human.userId, policyVersion = policyVersion, result = AuditResult.SUCCESS,
                        detail = "signed in via ${principal.human.identityProvider}",
                    )
                } else {
                    securityAudit.record(
                        SecurityAuditType.FAILED_LOGIN, "unknown", policyVersion = policyVersion, result = AuditResult.FAILURE,
                        detail = if (token == null) "no bearer token" else "bearer token not admitted",
                    )
                    // The target is the raw request path, not the routed one.
                    securityAudit.record(
                        SecurityAuditType.SECURITY_EVENT, "unknown", actionType = "UNAUTHENTICATED_REQUEST", target = call.request.path(),
                        policyVersion = policyVersion, result = AuditResult.FAILURE,
                    )
                }
            }
            // An owned host ignores the failed record and goes on to admit the caller or answer
            // 401.
            if (recorded.isFailure && hosted) {
                call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("SECURITY_AUDIT_UNAVAILABLE", "Sign-in cannot be audited right now"))
                finish()
                return@intercept
            }
        }
        if (principal == null) {
            call.respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in to use this route"))
            finish()
            return@intercept
        }
        // Handlers read this through ApplicationCall.securityPrincipal.
        call.attributes.put(CallPrincipalKey, principal)
    }
}

/** The same boundary, as configured by callers that name the audited software version. */
fun Route.protectRoutes(
    authIdp: AuthIdentityProvider? = null,
    securityAudit: SecurityAuditService,
    softwareVersion: String,
    hosted: Boolean = false,
    publicRoutes: Set<String>? = null,
) = protectRoutes(authIdp, null, securityAudit, softwareVersion, hosted, publicRoutes = publicRoutes)

/**
 * The desktop's signed-in account as the caller of a request that carries no token: the host's own
 * desktop app acts for that account, in its personal tenant only.
 */
fun desktopAccountPrincipal(coordinator: app.host.account.AccountAuthCoordinator): SecurityPrincipal? {
    // A desktop that is not signed in yields null, so the request is answered 401. The session
    // expiry is the account token's expiry, given in epoch milliseconds.
    val account = coordinator.status() as? app.host.account.AccountAuthStatus.SignedIn ?: return null
    return SecurityPrincipal(
        AuthenticatedHuman(
            userId = account.accountId,
            displayName = account.email,
            identityProvider = DESKTOP_ACCOUNT_PROVIDER,
            tenantMemberships = listOf(account.personalTenantId),
            roleMemberships = listOf(HumanRole.OWNER),
            sessionExpiresAt = kotlinx.datetime.Instant.fromEpochMilliseconds(account.tokenExpiresAtMillis),
            mfaVerified = false,
        ),
    )
}

/** The identity provider named for the desktop's signed-in account. */
const val DESKTOP_ACCOUNT_PROVIDER = "colter-account"

/** The admitted caller of a protected route; null only outside `protectRoutes`. */
val ApplicationCall.securityPrincipal: SecurityPrincipal?
    get() = attributes.getOrNull(CallPrincipalKey)

/** No Origin header (a non-browser client), or an Origin naming the host the request was sent to. */
private fun sameOrigin(call: ApplicationCall): Boolean {
    // Only browsers send Origin, so its absence is treated as same-origin.
    val origin = call.request.header(HttpHeaders.Origin) ?: return true
    // An Origin header with no Host header to compare it against is refused.
    val host = call.request.header(HttpHeaders.Host) ?: return false
    return origin == "http://$host" || origin == "https://$host"
}

/** The path as routing matches it: empty segments dropped and each segment percent-decoded (a decoded `/` stays inside its segment). */
private fun routedPath(raw: String): String =
    "/" + raw.split('/').filter { it.isNotEmpty() }.joinToString("/") { runCatching { it.decodeURLPart() }.getOrDefault(it).replace("/", "%2F") }

/**
 * The scheme is matched case-insensitively and 7 is the length of "Bearer ". Example: "bearer  abc
 * " gives "abc". An empty remainder is treated as no token at all.
 */
private fun bearer(call: ApplicationCall): String? =
    call.request.header(HttpHeaders.Authorization)
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

private fun authenticate(token: String, idp: AuthIdentityProvider?, bootstrapToken: String?): AuthenticatedHuman? {
    val now = Clock.System.now()
    // Checked before the identity provider, so the bootstrap token never reaches it.
    // MessageDigest.isEqual takes the same time wherever the bytes first differ.
    if (bootstrapToken != null && MessageDigest.isEqual(token.toByteArray(), bootstrapToken.toByteArray())) {
        // Each request with the bootstrap token gets a fresh session ending one hour from now.
        return AuthenticatedHuman(
            userId = "user-local",
            displayName = "Local owner",
            identityProvider = "local-bootstrap",
            tenantMemberships = listOf("local"),
            roleMemberships = listOf(HumanRole.OWNER),
            sessionExpiresAt = now + 1.hours,
            mfaVerified = false,
        )
    }
    // Without an identity provider only the bootstrap token can be admitted, and a validated
    // session must still be alive at the same instant.
    return idp?.validate(token, now)?.takeIf { it.isSessionAlive(now) }
}

// --- hosted ---

/**
 * The boundary as a browser-facing host configures it: [staffValidator] admits tokens, a browser
 * request must come from this host's own origin or [trustedOrigin], and only a
 * [localDevelopment] host lets an embedding process hand in its principal.
 */
fun Route.protectRoutes(staffValidator: AuthIdentityProvider?, trustedOrigin: String, localDevelopment: Boolean) =
    protectRoutes(staffValidator, hosted = !localDevelopment, strictOrigin = true, trustedOrigin = trustedOrigin)

/**
 * The boundary in front of the hosted web distribution, built from the identity settings of [env]
 * (`COLTER_ENTRA_*`, see `EntraIdConfig.fromEnv`): without settings no token is admitted, so every
 * API route fails closed, while the web shell and its assets (paths outside `/api`) stay public.
 * [dashboardLocalBypass] lets the local dashboard's embedding process hand in its principal, and
 * only on a host [env] marks as local: unknown or hosted settings never bypass.
 */
fun Route.protectRoutes(env: Map<String, String>?, dashboardLocalBypass: Boolean) {
    // Without env, or when no configuration is built from it, there is no provider and every API
    // token is refused.
    val idp = env?.let(app.host.security.EntraIdConfig::fromEnv)?.let { app.host.security.EntraIdJwtValidator(it) }
    // Local only with env present, the hosted-mode setting not exactly "true", and the bypass
    // requested; any other value of that setting counts as not hosted.
    val local = env != null && env["COLTER_HOSTED_MODE"] != "true" && dashboardLocalBypass
    // No audit service here, so no sign-in is recorded and no chain check runs; origins are not
    // checked.
    guard({ idp }, null, null, null, !local, false, null, null, null, webShellPublic = true)
}

/** Paths of a hosted host that answer before anyone signs in: probes and the public sign-in settings. */
private val HOSTED_PUBLIC_PATHS = setOf("/api/health", "/api/health/ready", "/api/auth/config", "/api/portal/auth/config")

/**
 * The hosted identity dispatch: each realm's token is admitted only on that realm's routes. The
 * customer portal (`/api/portal/...`) takes [customerPortalIdp] tokens, the staff control plane
 * (`/api/hq/staff/...`) [staffControlPlaneIdp] tokens, and every other API route the Founder HQ
 * workforce tokens of [founderHqIdp]; a realm without a provider admits nobody. Sign-ins are
 * audited in [audit] (a hosted host refuses to sign anyone in without that record); the probes,
 * the public sign-in settings, the customer native sign-in and the web shell stay public.
 */
internal fun Route.protectHostedRealms(
    founderHqIdp: AuthIdentityProvider?,
    customerPortalIdp: AuthIdentityProvider?,
    staffControlPlaneIdp: AuthIdentityProvider?,
    audit: SecurityAuditService,
    policyVersion: String,
) = guard(
    { path ->
        when {
            // Matched on the routed path with a trailing slash, so "/api/portal" itself and
            // "/api/portalx" fall to the default provider.
            path.startsWith("/api/portal/") -> customerPortalIdp
            // The bare staff path belongs to the staff realm as well as everything below it.
            path == "/api/hq/staff" || path.startsWith("/api/hq/staff/") -> staffControlPlaneIdp
            else -> founderHqIdp
        }
    },
    null, audit, policyVersion, true, false, null, HOSTED_PUBLIC_PATHS, null, webShellPublic = true,
)
