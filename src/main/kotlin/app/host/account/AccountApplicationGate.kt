package app.host.account

import app.host.security.isDesktopNativeAuthPath
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode

/**
 * What signing in itself needs: the liveness probe, the account sign-in routes ([accountAuthRoutes])
 * and their public settings, which tell a customer without an account whether registration is offered.
 */
private val ACCOUNT_SIGN_IN_PATHS = setOf(
    "/api/health", "/api/portal/auth/config", "/api/account/auth/start", "/api/account/auth/switch", "/api/account/auth/cancel", "/api/account/auth/sign-out",
)

/**
 * Exact paths only: a longer or sibling path does not match.
 */
private val ACCOUNT_BOOTSTRAP_PATHS = setOf(
    "/api/ui-preferences", "/api/account/auth/status",
    "/api/portal/email-verification/confirm", "/api/portal/email-verification/resend",
)

/**
 * What the desktop shows and calls before an account exists or is signed in: its preferences, the
 * account status, and the public email-verification and registration steps. Exact paths only, so
 * a longer path or a sibling action never slips past the account gate.
 */
fun isAccountBootstrapPath(path: String): Boolean = path in ACCOUNT_BOOTSTRAP_PATHS || isNativeCustomerRegistrationPath(path)

/**
 * The desktop's application account gate: every route below this one needs the signed-in account
 * of [coordinator], else 401 `ACCOUNT_REQUIRED`. A credential store that reports itself unavailable
 * answers 503 `SECURE_STORAGE_UNAVAILABLE`, never a guest. Open: [isAccountBootstrapPath], what
 * signing in needs ([ACCOUNT_SIGN_IN_PATHS], the desktop's native sign-in steps), and the realtime
 * socket, which refuses a signed-out client itself (`realtimeRoutes`). A sign-out removes
 * the stored session, so access ends with it, also across a restart. A local host only: a hosted
 * host's callers sign in by bearer token.
 */
fun Route.requireApplicationAccount(coordinator: AccountAuthCoordinator) {
    val node = this as? RoutingNode ?: error("requireApplicationAccount must be installed on a routing node")
    node.intercept(ApplicationCallPipeline.Plugins) {
        // Routing matches the decoded segments, so a percent-encoded spelling is the same path here too.
        val path = call.request.path().decodeURLPart()
        // The open paths pass without asking the coordinator.
        if (path in ACCOUNT_SIGN_IN_PATHS || isAccountBootstrapPath(path) || isDesktopNativeAuthPath(path)) return@intercept
        // The realtime socket checks the account itself and closes saying why, as at a sign-out.
        if (path == "/api/realtime") return@intercept
        // Read on every request, so a sign-out takes effect at the next call.
        val status = coordinator.status()
        if (status is AccountAuthStatus.SignedIn) return@intercept
        // Only this reason gives 503; every other signed-out or pending state gives 401.
        if (status is AccountAuthStatus.SignedOut && status.reason == AccountAuthCoordinator.SECURE_STORAGE_UNAVAILABLE) {
            call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse(AccountAuthCoordinator.SECURE_STORAGE_UNAVAILABLE, "The secure credential store is unavailable"))
        } else {
            call.respond(HttpStatusCode.Unauthorized, ErrorResponse("ACCOUNT_REQUIRED", "Sign in to your account first"))
        }
        // Stops the pipeline after either refusal, so no handler runs.
        finish()
    }
}
