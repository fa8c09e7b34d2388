package app.host.account

import io.ktor.http.HttpHeaders
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID

/**
 * The customer portal's calls on a hosted host, under `/api/portal` (behind the customer realm's
 * sign-in): `sign-out` ends this browser session's portal families, `sign-out-everywhere` every
 * session of the customer, here and at the control plane; every other call is forwarded to the
 * control plane under the caller's portal session: a tenant's assessment portal
 * ([HostedAssessmentPortalProxyAllowlist]), the assessment report renderer
 * ([AssessmentReportRendererProxyAllowlist]) or the account calls of [HostedAccountProxyAllowlist]
 * (the account's tenants, email verification, call admission), below `/api/portal/tenants`,
 * `/account` and `/entitlement-gate`. The path after `/api/portal` is
 * taken as sent (undecoded, with any query), so an allowlist sees exactly what would leave this
 * host; anything off them is refused here with 404. No answer may be cached, and with the
 * coordinator's strict mode a sign-out needs an Idempotency-Key.
 */
fun Route.hostedPortalRoutes(coordinator: AccountAuthCoordinator) {
    route("/api/portal") {
        post("/sign-out") {
            // A null caller ends the call here.
            val customer = call.signedInCaller(coordinator, "portal") ?: return@post
            // Write checks apply before sign-out. A blank key gets a fresh UUID, so retries of
            // such a sign-out share no key.
            val key = call.controlPlaneChecks(coordinator, customer, write = true) ?: return@post
            call.respondDone(
                coordinator.signOutHostedPortal(customer, call.request.header(HttpHeaders.Authorization), key.ifBlank { UUID.randomUUID().toString() }),
            )
        }
        post("/sign-out-everywhere") {
            val customer = call.signedInCaller(coordinator, "portal") ?: return@post
            val key = call.controlPlaneChecks(coordinator, customer, write = true) ?: return@post
            call.respondDone(coordinator.logoutAllHostedPortal(customer, call.request.header(HttpHeaders.Authorization), key.ifBlank { UUID.randomUUID().toString() }))
        }
        // Each family answers GET, POST and PUT; other methods match no route here.
        for (family in listOf("tenants", "account", "entitlement-gate")) {
            route("/$family/{...}") {
                get { call.forwardPortal(coordinator, AssessmentPortalProxyMethod.GET) }
                post { call.forwardPortal(coordinator, AssessmentPortalProxyMethod.POST) }
                put { call.forwardPortal(coordinator, AssessmentPortalProxyMethod.PUT) }
            }
        }
    }
}

private suspend fun RoutingCall.forwardPortal(coordinator: AccountAuthCoordinator, method: AssessmentPortalProxyMethod) {
    val customer = signedInCaller(coordinator, "portal") ?: return
    // no-store is set before forwarding, so refusals are not cached either.
    response.header(HttpHeaders.CacheControl, "no-store")
    // The raw URI keeps encoding and query: "/api/portal/tenants/t1/x?y=1" becomes
    // "/tenants/t1/x?y=1".
    val path = request.uri.removePrefix("/api/portal")
    val authorization = request.header(HttpHeaders.Authorization)
    // GET never reads a body; a blank body is sent as none.
    val body = if (method == AssessmentPortalProxyMethod.GET) null else receiveText().takeIf { it.isNotBlank() }
    respondForwarded(
        when {
            // The order matters: a tenant assessment path wins over the renderer allowlist, and
            // everything else goes to the account forwarder.
            HostedAssessmentPortalProxyAllowlist.tenantOf(path) != null ->
                coordinator.forwardHostedAssessmentPortalRequest(method, path, customer, authorization, body)
            AssessmentReportRendererProxyAllowlist.allows(method, path) ->
                coordinator.forwardHostedAssessmentReportRendererRequest(method, path, customer, authorization, body, request.header("X-Request-Id"))
            else -> coordinator.forwardHostedAccountRequest(method, path, customer, authorization, body)
        },
    )
}
