package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.security.ProductionTenantResolver
import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.UUID

/** A display-name change of the Founder HQ company, against the version that was read. */
@Serializable
data class FounderHqDisplayNameUpdate(val expectedVersion: Long, val displayName: String)

/** The Founder HQ company settings as the staff cockpit reads them. */
@Serializable
data class FounderHqCompanySettingsDto(val tenantId: String, val legalName: String?, val displayName: String, val version: Long)

/**
 * Founder HQ staff routes under `/api/hq/staff`: the company settings cockpit (served by the local
 * [companySettings] when this host holds the Founder HQ tenant, otherwise by the control plane),
 * operations health, and the allowlisted control-plane calls of customer management, a tenant's
 * financial control centre and its business bank connection, and the other calls of
 * [StaffControlPlaneProxyAllowlist] by their own path (customer profiles, commercial customers and
 * offers, invoices, the commercial definition, reporting, vouchers, commercial-admin customers);
 * `sign-out` ends this browser session's staff and portal families, `sign-out-everywhere` every
 * session of the staff member, here and at the control plane. Every call needs a signed-in staff
 * member (OWNER or OPERATOR); tenant routes also need membership of that tenant. On a hosted host
 * ([tenantResolver]) the tenant and roles are the Founder HQ membership store's, never the token's:
 * the staff member acts in the Founder HQ tenant only. Nothing off the
 * allowlist leaves this host, and no answer may be cached. With the coordinator's strict mode a
 * write needs an Idempotency-Key and (with secure cookies) the call must have come over HTTPS.
 */
fun Route.staffControlPlaneRoutes(
    coordinator: AccountAuthCoordinator,
    companySettings: FounderHqCompanySettingsService? = null,
    tenantResolver: ProductionTenantResolver? = null,
) {
    route("/api/hq/staff") {
        get("/controlplane/founder-hq/settings/company") {
            val staff = call.staff(coordinator, tenantResolver) ?: return@get
            if (companySettings != null) {
                call.settingsAnswer { companySettings.load() }
            } else {
                call.forward(coordinator, staff, AssessmentPortalProxyMethod.GET, "/customer-profiles/${FounderHqCompanySettingsService.FOUNDER_TENANT_ID}/settings/company")
            }
        }
        put("/controlplane/founder-hq/settings/company/display-name") {
            val staff = call.staff(coordinator, tenantResolver) ?: return@put
            // The body can be received only once, so it is read before choosing between local
            // handling and forwarding.
            val body = call.receiveText()
            if (companySettings != null) {
                // The rename here is a staff write like the forwarded one, under the same Idempotency-Key rule.
                call.writeKey(coordinator, write = true) ?: return@put
                // A body that does not decode is refused with 400, after the Idempotency-Key
                // check.
                val update = runCatching { Json.decodeFromString(FounderHqDisplayNameUpdate.serializer(), body) }.getOrNull()
                    ?: return@put call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "expectedVersion and displayName are required"))
                call.settingsAnswer { companySettings.updateDisplayName(update.expectedVersion, update.displayName, staff.userId) }
            } else {
                call.forward(
                    coordinator, staff, AssessmentPortalProxyMethod.PUT,
                    "/customer-profiles/${FounderHqCompanySettingsService.FOUNDER_TENANT_ID}/settings/company/display-name", body,
                )
            }
        }
        get("/operations/health") {
            val staff = call.staff(coordinator, tenantResolver) ?: return@get
            // Any query parameter is refused, so nothing but the fixed path is forwarded.
            if (!call.request.queryParameters.isEmpty()) {
                return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "This route takes no parameters"))
            }
            call.forward(coordinator, staff, AssessmentPortalProxyMethod.GET, "/founder-hq/operations/health")
        }
        get("/tenants/{tenantId}/financial-control-centre") {
            // Tenant routes check membership of the tenant named in the path before forwarding.
            val staff = call.staffOfTenant(coordinator, tenantResolver) ?: return@get
            call.forward(coordinator, staff, AssessmentPortalProxyMethod.GET, "/tenants/${call.parameters["tenantId"]}/financial-control-centre")
        }
        get("/tenants/{tenantId}/calder/financial-summary") {
            val staff = call.staffOfTenant(coordinator, tenantResolver) ?: return@get
            call.forward(coordinator, staff, AssessmentPortalProxyMethod.GET, "/tenants/${call.parameters["tenantId"]}/calder/financial-summary")
        }
        post("/tenants/{tenantId}/revolut-business/{action...}") {
            val staff = call.staffOfTenant(coordinator, tenantResolver) ?: return@post
            // The tail segments are joined again with "/": segments "accounts" and "sync" forward
            // as ".../revolut-business/accounts/sync".
            val action = call.parameters.getAll("action").orEmpty().joinToString("/")
            call.forward(
                coordinator, staff, AssessmentPortalProxyMethod.POST,
                "/tenants/${call.parameters["tenantId"]}/revolut-business/$action", call.receiveText(),
            )
        }
        put("/commercial-admin/{resource}/{key}") {
            val staff = call.staff(coordinator, tenantResolver) ?: return@put
            call.forward(
                coordinator, staff, AssessmentPortalProxyMethod.PUT,
                "/commercial-admin/${call.parameters["resource"]}/${call.parameters["key"]}", call.receiveText(),
            )
        }
        get("/me") {
            val staff = call.staff(coordinator, tenantResolver) ?: return@get
            call.forward(coordinator, staff, AssessmentPortalProxyMethod.GET, "/auth/staff/me")
        }
        post("/sign-out") {
            val staff = call.staff(coordinator, tenantResolver) ?: return@post
            // Without strict mode a call may carry no key, so a random one is made up; each such
            // sign-out is then a new request.
            val key = call.controlPlaneChecks(coordinator, staff, write = true) ?: return@post
            call.respondDone(
                coordinator.signOutHostedPortal(staff, call.request.header(HttpHeaders.Authorization), key.ifBlank { UUID.randomUUID().toString() }, bindPortalSession = true),
            )
        }
        post("/sign-out-everywhere") {
            val staff = call.staff(coordinator, tenantResolver) ?: return@post
            val key = call.controlPlaneChecks(coordinator, staff, write = true) ?: return@post
            call.respondDone(coordinator.logoutAllHostedPortal(staff, call.request.header(HttpHeaders.Authorization), key.ifBlank { UUID.randomUUID().toString() }))
        }
        // A lifecycle write is forwarded only for a staff member the control plane lets manage customer lifecycles.
        post("/customer-profiles/{profileId}/{action}") {
            // The raw URI is forwarded, query included, less the route prefix.
            val staff = call.staff(coordinator, tenantResolver) ?: return@post
            call.forward(
                coordinator, staff, AssessmentPortalProxyMethod.POST, call.request.uri.removePrefix("/api/hq/staff"), call.receiveText(),
                lifecycleWrite = true,
            )
        }
        // The other allowlisted calls keep their control-plane path below /api/hq/staff; the path is
        // taken as sent (undecoded, with any query), so the allowlist sees exactly what would be forwarded.
        for (family in listOf("customer-profiles", "assessment-commercial", "founder-hq", "commercial-admin")) {
            // `{...}` matches any remaining path, so each family forwards every sub-path; the
            // allowlist decides at the forward.
            route("/$family/{...}") {
                get { call.forwardAsSent(coordinator, tenantResolver, AssessmentPortalProxyMethod.GET) }
                post { call.forwardAsSent(coordinator, tenantResolver, AssessmentPortalProxyMethod.POST) }
                put { call.forwardAsSent(coordinator, tenantResolver, AssessmentPortalProxyMethod.PUT) }
            }
        }
    }
}

/**
 * A staff member needs at least one of these roles, in the membership the resolver returns when
 * there is one.
 */
private val STAFF_ROLES = setOf(HumanRole.OWNER, HumanRole.OPERATOR)

/** The identity provider `protectRoutes` names for the local owner's bootstrap token. */
private const val LOCAL_BOOTSTRAP_PROVIDER = "local-bootstrap"

/**
 * The signed-in staff member, or null after answering 401/403 (or 400 for a plain-HTTP call where
 * the session must travel over HTTPS). With [tenantResolver] the member of [tenantId] (null: the
 * resolver's one tenant) by the membership store, with that membership's roles.
 */
private suspend fun RoutingCall.staff(
    coordinator: AccountAuthCoordinator,
    tenantResolver: ProductionTenantResolver?,
    tenantId: String? = null,
): AuthenticatedHuman? {
    val signedIn = signedInCaller(coordinator, "staff") ?: return null
    // The sign-in directory (the token's first tenant) and the stored membership decide, as on the security action routes.
    val human = if (tenantResolver == null) signedIn else tenantResolver.member(signedIn, tenantId) ?: run {
        respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_FORBIDDEN", "You are not a member of this tenant"))
        return null
    }
    if (human.roleMemberships.none { it in STAFF_ROLES }) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("STAFF_ROLE_REQUIRED", "These routes are for Founder HQ staff"))
        return null
    }
    return human
}

/**
 * The signed-in caller of a staff or portal route, or null after answering 401 (or 400 for a
 * plain-HTTP call where the session must travel over HTTPS).
 */
internal suspend fun RoutingCall.signedInCaller(coordinator: AccountAuthCoordinator, routes: String): AuthenticatedHuman? {
    val signedIn = securityPrincipal?.human
    if (signedIn == null) {
        respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in to use the $routes routes"))
        return null
    }
    // When a proxy sets X-Forwarded-Proto, its value decides the scheme; otherwise the local
    // connection's scheme does. The comparison ignores case.
    val scheme = request.header("X-Forwarded-Proto") ?: request.local.scheme
    if (coordinator.strictMode && coordinator.secureCookies && !scheme.equals("https", ignoreCase = true)) {
        respond(HttpStatusCode.BadRequest, ErrorResponse("HTTPS_REQUIRED", "Staff sessions are served over HTTPS only"))
        return null
    }
    return signedIn
}

/** The staff member, who must also belong to the route's tenant. */
private suspend fun RoutingCall.staffOfTenant(coordinator: AccountAuthCoordinator, tenantResolver: ProductionTenantResolver?): AuthenticatedHuman? {
    // A missing tenantId becomes "", which no membership should match. The token's own membership
    // is checked again after the resolver.
    val staff = staff(coordinator, tenantResolver, parameters["tenantId"].orEmpty()) ?: return null
    if (!staff.isMemberOf(parameters["tenantId"].orEmpty())) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_FORBIDDEN", "You are not a member of this tenant"))
        return null
    }
    return staff
}

/**
 * The checks of a staff call before it acts: no caching, the local bootstrap token never reaches
 * the control plane, and with strict mode a [write] needs an Idempotency-Key. Null
 * after answering; otherwise the call's key ("" when it has none).
 */
internal suspend fun RoutingCall.controlPlaneChecks(
    coordinator: AccountAuthCoordinator,
    caller: AuthenticatedHuman,
    write: Boolean,
): String? {
    // Set first, so refusals below also carry no-store.
    response.header(HttpHeaders.CacheControl, "no-store")
    // The local owner's bootstrap token is this host's own secret: it is never sent to the control plane.
    if (caller.identityProvider == LOCAL_BOOTSTRAP_PROVIDER) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("HOSTED_IDENTITY_REQUIRED", "Control-plane calls need a hosted staff sign-in"))
        return null
    }
    // Without strict mode, or for a read, a missing key gives "", not a refusal.
    return writeKey(coordinator, write)
}

/** The call's Idempotency-Key ("" when it has none), or null after answering 400 for a strict-mode [write] without one. */
private suspend fun RoutingCall.writeKey(coordinator: AccountAuthCoordinator, write: Boolean): String? {
    // A key that is present but blank is treated as missing.
    val idempotencyKey = request.header("Idempotency-Key")
    if (coordinator.strictMode && write && idempotencyKey.isNullOrBlank()) {
        respond(HttpStatusCode.BadRequest, ErrorResponse("IDEMPOTENCY_KEY_REQUIRED", "A staff write needs an Idempotency-Key"))
        return null
    }
    return idempotencyKey.orEmpty()
}

/** A staff call forwarded by the path it was sent to, less `/api/hq/staff`. */
private suspend fun RoutingCall.forwardAsSent(
    coordinator: AccountAuthCoordinator,
    tenantResolver: ProductionTenantResolver?,
    method: AssessmentPortalProxyMethod,
) {
    val staff = staff(coordinator, tenantResolver) ?: return
    // A GET's body is never read; other methods forward whatever was sent.
    forward(
        coordinator, staff, method, request.uri.removePrefix("/api/hq/staff"),
        if (method == AssessmentPortalProxyMethod.GET) null else receiveText(),
    )
}

private suspend fun RoutingCall.forward(
    coordinator: AccountAuthCoordinator,
    staff: AuthenticatedHuman,
    method: AssessmentPortalProxyMethod,
    path: String,
    body: String? = null,
    lifecycleWrite: Boolean = false,
) {
    // Every method but GET counts as a write for the Idempotency-Key rule.
    val idempotencyKey = controlPlaneChecks(coordinator, staff, method != AssessmentPortalProxyMethod.GET) ?: return
    // The lifecycle permission is asked only when the allowlist accepts the path. Otherwise the
    // call goes straight to the forward below.
    if (lifecycleWrite && StaffControlPlaneProxyAllowlist.allows(method, path)) {
        // The caller's X-Request-Id is passed on, or a fresh one is made.
        val permitted = coordinator.verifyHostedStaffLifecycleManagePermission(
            staff, request.header(HttpHeaders.Authorization), request.header("X-Request-Id") ?: UUID.randomUUID().toString(),
        )
        if (permitted is AccountAuthControlPlaneResult.Failure) {
            // A refusal keeps the control plane's status and code.
            return respond(HttpStatusCode.fromValue(permitted.status), ErrorResponse(permitted.code, permitted.message))
        }
    }
    // A blank body and a blank key are both sent as absent.
    respondForwarded(
        coordinator.forwardHostedStaffRequest(
            method = method,
            portalPath = path,
            principal = staff,
            authorisation = request.header(HttpHeaders.Authorization),
            requestJson = body?.takeIf { it.isNotBlank() },
            idempotencyKey = idempotencyKey.ifBlank { null },
        ),
    )
}

/** A forwarded call's answer: the control plane's own status and body, or the failure's status and code. */
internal suspend fun RoutingCall.respondForwarded(result: AccountAuthControlPlaneResult<HttpResponseResult>) = when (result) {
    is AccountAuthControlPlaneResult.Success ->
        respondText(result.value.body, ContentType.Application.Json, HttpStatusCode.fromValue(result.value.statusCode))
    is AccountAuthControlPlaneResult.Failure -> respond(HttpStatusCode.fromValue(result.status), ErrorResponse(result.code, result.message))
}

/** A sign-out's outcome: 200, or the failure's status and code. */
internal suspend fun RoutingCall.respondDone(result: AccountAuthControlPlaneResult<Unit>) = when (result) {
    is AccountAuthControlPlaneResult.Success -> respond(HttpStatusCode.OK)
    is AccountAuthControlPlaneResult.Failure -> respond(HttpStatusCode.fromValue(result.status), ErrorResponse(result.code, result.message))
}

/**
 * Settings failures become their own status and code. Any other exception is not caught here.
 */
private suspend fun RoutingCall.settingsAnswer(read: () -> FounderHqCompanySettings) {
    response.header(HttpHeaders.CacheControl, "no-store")
    try {
        val settings = read()
        respond(FounderHqCompanySettingsDto(settings.tenantId, settings.legalName, settings.displayName, settings.version))
    } catch (e: FounderHqCompanySettingsException) {
        respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.code, e.message ?: e.code))
    }
}
