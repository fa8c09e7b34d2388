package app.host.hq

import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.executive.ColterOperatingService
import app.host.executive.CompanyOperatingSystemService
import app.host.session.ApprovalService
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CanonicalExecutiveCatalogue
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable

/** A canonical executive's stored runtime state, as Founder HQ's company pages show it. */
@Serializable
data class HqCompanyExecutiveDto(val executiveId: String, val displayName: String, val runtimeStatus: String, val updatedAt: String?)

/** The company workspace: the HQ tenant and its canonical executives' runtime states. */
@Serializable
data class HqCompanyWorkspaceDto(val tenantId: String, val executives: List<HqCompanyExecutiveDto>)

/** How COLTER would route an objective's text: the executive domains it touches and who leads. */
@Serializable
data class HqCommandClassifyRequest(val text: String)

@Serializable
data class HqCommandClassifyResponse(val signals: List<String>, val namedExecutives: List<String>, val lead: String)

/** RHYS's runs for the HQ tenant (`/api/hq/executives/rhys`, `?mode=`, LIVE by default). */
fun Route.hqRhysRoutes(rhys: () -> RhysRevenueExecutiveService, authorizer: HqAccessAuthorizer) {
    get("/api/hq/executives/rhys") {
        withHqAccess(authorizer) { call.respond(rhys().runtime.runs(it.tenantId, call.request.queryParameters["mode"] ?: "LIVE")) }
    }
}

/** JUNO's runs for the HQ tenant (`/api/hq/executives/juno`, `?mode=`, LIVE by default). */
fun Route.hqJunoRoutes(juno: () -> JunoRelationshipExecutiveService, authorizer: HqAccessAuthorizer) {
    get("/api/hq/executives/juno") {
        withHqAccess(authorizer) { call.respond(juno().runtime.runs(it.tenantId, call.request.queryParameters["mode"] ?: "LIVE")) }
    }
}

/** The company operating system's reads: the workspace and the canonical executives' stored states. */
fun Route.companyOperatingRoutes(company: () -> CompanyOperatingSystemService, authorizer: HqAccessAuthorizer) {
    fun executives(): List<HqCompanyExecutiveDto> {
        val names = CanonicalExecutiveCatalogue.roster.associate { it.id to it.displayName }
        return company().canonicalTeam().map { HqCompanyExecutiveDto(it.id, names[it.id] ?: it.id, it.status.name, it.updatedAt.toString()) }
    }
    get("/api/hq/company/workspace") { withHqAccess(authorizer) { call.respond(HqCompanyWorkspaceDto(it.tenantId, executives())) } }
    get("/api/hq/company/executives") { withHqAccess(authorizer) { call.respond(executives()) } }
}

/** COLTER's command desk: how an objective's text routes (`POST /api/hq/command/classify`); text touching no domain is a 400. */
fun Route.hqCommandRoutes(colter: ColterOperatingService, authorizer: HqAccessAuthorizer) {
    post("/api/hq/command/classify") {
        withHqAccess(authorizer) {
            val text = call.receive<HqCommandClassifyRequest>().text
            val classification = runCatching { colter.classify(text) }.getOrElse { refused ->
                return@withHqAccess call.respond(HttpStatusCode.BadRequest, ErrorResponse("UNROUTABLE", refused.message ?: "Unroutable"))
            }
            call.respond(HqCommandClassifyResponse(classification.signals, classification.namedExecutives, colter.select(classification).lead))
        }
    }
}

/** The approval inbox for Founder HQ's staff: open approvals, one approval, and deciding one as the signed-in human. */
fun Route.hostedApprovalGovernanceRoutes(approvals: ApprovalService, authorizer: HqAccessAuthorizer) {
    get("/api/approvals/open") { withHqAccess(authorizer) { call.respond(approvals.listOpen()) } }
    get("/api/approvals/{id}") {
        withHqAccess(authorizer) {
            approvals.find(call.parameters["id"].orEmpty())?.let { found -> call.respond(found) }
                ?: call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "approval not found"))
        }
    }
    post("/api/approvals/{id}/decide") {
        withHqAccess(authorizer) { context ->
            val body = call.receive<DecideApprovalRequest>()
            when (val result = approvals.decide(call.parameters["id"].orEmpty(), body, context.human.userId)) {
                is ApprovalService.Result.Ok -> call.respond(result.value)
                is ApprovalService.Result.Failure -> call.respond(
                    when (result.code) { "NOT_FOUND" -> HttpStatusCode.NotFound; "VALIDATION" -> HttpStatusCode.BadRequest; "SELF_APPROVAL" -> HttpStatusCode.Forbidden; else -> HttpStatusCode.Conflict },
                    ErrorResponse(result.code, result.message),
                )
            }
        }
    }
}
