package app.host.hq

import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.security.SorenSecurityExecutiveService
import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.minutes

/**
 * Runs [block] for the signed-in caller (admitted by `protectRoutes` or the hosted realm dispatch)
 * when [authorizer] grants Founder HQ; no caller is 401, a refused one 403.
 */
internal suspend fun RoutingContext.withHqAccess(
    authorizer: HqAccessAuthorizer,
    block: suspend (context: HqAccessContext) -> Unit,
) {
    val human = call.securityPrincipal?.human
        ?: return call.respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in first"))
    when (val resolution = authorizer.resolve(human)) {
        HqAccessResolution.Denied -> call.respond(HttpStatusCode.Forbidden, ErrorResponse("HQ_ACCESS_DENIED", "Founder HQ is for the host's staff"))
        is HqAccessResolution.Granted -> block(HqAccessContext(resolution.tenantId, human))
    }
}

/** How old a step-up may be when it lets an HQ caller change an executive's records. */
private val STEP_UP_WINDOW = 5.minutes

private fun AuthenticatedHuman.recentStepUp(): Boolean = stepUpAuthAt?.let { Clock.System.now() - it <= STEP_UP_WINDOW } == true

/**
 * Founder HQ's technology and intelligence executives. `/api/hq/axiom/workspace` is AXIOM's
 * workspace for the HQ tenant (`?mode=`, LIVE by default). ORION ([orion]) and SOREN ([soren]) are
 * handed in with AXIOM; their own HQ reads are not served here yet.
 */
fun Route.hqOrionRoutes(
    orion: () -> OrionIntelligenceExecutiveService,
    authorizer: HqAccessAuthorizer,
    soren: SorenSecurityExecutiveService,
    axiom: AxiomTechnologyExecutiveService,
) {
    get("/api/hq/axiom/workspace") {
        withHqAccess(authorizer) { context ->
            val (status, body) = axiom.handleApi(
                context.tenantId, context.human.userId, context.human.recentStepUp(), "GET", "/workspace",
                call.request.queryParameters["mode"] ?: "LIVE", null,
            )
            call.respondText(body, ContentType.Application.Json, HttpStatusCode.fromValue(status))
        }
    }
}
