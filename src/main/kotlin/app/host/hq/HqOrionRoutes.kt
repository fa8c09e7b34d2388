package app.host.hq

import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPrincipal
import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.Serializable

/**
 * Runs [block] for the signed-in caller (admitted by `protectRoutes` or the hosted realm dispatch)
 * when [authorizer] grants Founder HQ; no caller is 401, a refused one 403.
 */
internal suspend fun RoutingContext.withHqAccess(
    authorizer: HqAccessAuthorizer,
    block: suspend (context: HqAccessContext) -> Unit,
) {
    // A missing principal, or one without a human, answers 401 before the authorizer is asked, so
    // resolve only ever sees a signed-in human.
    val human = call.securityPrincipal?.human
        ?: return call.respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in first"))
    when (val resolution = authorizer.resolve(human)) {
        // A refused caller gets 403 and block never runs.
        HqAccessResolution.Denied -> call.respond(HttpStatusCode.Forbidden, ErrorResponse("HQ_ACCESS_DENIED", "Founder HQ is for the host's staff"))
        // The human acts as a member of the granted tenant with the granted (stored) staff roles.
        is HqAccessResolution.Granted ->
            block(HqAccessContext(resolution.tenantId, human.copy(tenantMemberships = listOf(resolution.tenantId), roleMemberships = resolution.roles)))
    }
}

/** How old a step-up may be when it lets an HQ caller change an executive's records. */
private val STEP_UP_WINDOW = 5.minutes

/**
 * True only when a step-up time is set and at most five minutes old; a step-up 4 minutes ago
 * passes, one 6 minutes ago does not, and no step-up never does.
 */
private fun AuthenticatedHuman.recentStepUp(): Boolean = stepUpAuthAt?.let { Clock.System.now() - it <= STEP_UP_WINDOW } == true

/**
 * Founder HQ's technology and intelligence executives. `/api/hq/axiom/workspace` is AXIOM's
 * workspace for the HQ tenant (`?mode=`, LIVE by default); `POST /api/hq/axiom/quality-signals`
 * and `/soren-remediations` change AXIOM's records (a recent step-up, as AXIOM's API asks).
 * `POST /api/hq/soren/handoffs` records work SOREN hands to another executive. ORION ([orion]) is
 * handed in with them; its own HQ reads are not served here yet.
 */
fun Route.hqOrionRoutes(
    orion: () -> OrionIntelligenceExecutiveService,
    authorizer: HqAccessAuthorizer,
    soren: SorenSecurityExecutiveService,
    axiom: AxiomTechnologyExecutiveService,
) {
    get("/api/hq/axiom/workspace") {
        // Step-up freshness is only passed along as a flag; AXIOM's API decides whether the
        // request needs it.
        withHqAccess(authorizer) { context ->
            val (status, body) = axiom.handleApi(
                context.tenantId, context.human.userId, context.human.recentStepUp(), "GET", "/workspace",
                call.request.queryParameters["mode"] ?: "LIVE", null,
            )
            // AXIOM's status code and JSON body are relayed as they are, without being parsed or
            // re-serialized here.
            call.respondText(body, ContentType.Application.Json, HttpStatusCode.fromValue(status))
        }
    }
    // Each path suffix is both the route and the path handed to AXIOM, so the two always match.
    listOf("/quality-signals", "/soren-remediations").forEach { path ->
        post("/api/hq/axiom$path") {
            withHqAccess(authorizer) { context ->
                val (status, body) = axiom.handleApi(
                    context.tenantId, context.human.userId, context.human.recentStepUp(), "POST", path,
                    call.request.queryParameters["mode"] ?: "LIVE", call.receiveText(),
                )
                call.respondText(body, ContentType.Application.Json, HttpStatusCode.fromValue(status))
            }
        }
    }
    // The mode defaults to LIVE here as on the AXIOM routes.
    post("/api/hq/soren/handoffs") {
        withHqAccess(authorizer) { context ->
            val r = call.receive<HqSorenHandoffRequest>()
            // Stored where SOREN's consultations count them: Founder HQ's native tenant.
            val tenant = SorenSecurityExecutiveService.nativeHqTenant(context.tenantId) ?: context.tenantId
            // Only IllegalArgumentException from createHandoff becomes a 400 with its message; any
            // other failure propagates.
            val handoff = try {
                soren.createHandoff(
                    SorenSecurityPrincipal(context.human.userId, tenant), tenant, r.targetExecutiveId, r.handoffType,
                    r.title, r.summary, r.requestDetail, call.request.queryParameters["mode"] ?: "LIVE", r.evidenceRefs,
                )
            } catch (invalid: IllegalArgumentException) {
                // Returning from the block after the 400 keeps the handoff from also being
                // answered.
                return@withHqAccess call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", invalid.message ?: "Invalid handoff"))
            }
            // The created handoff is answered as SOREN's service returns it.
            call.respond(handoff)
        }
    }
}

/** Work SOREN hands to [targetExecutiveId], as the HQ staff member records it. */
@Serializable
data class HqSorenHandoffRequest(
    val targetExecutiveId: String,
    val handoffType: String,
    val title: String,
    val summary: String,
    val requestDetail: String,
    val evidenceRefs: List<String> = emptyList(),
)
