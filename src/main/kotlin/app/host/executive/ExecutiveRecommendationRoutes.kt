package app.host.executive

import app.host.securityPrincipal
import app.shared.contracts.http.CompanyFactRequestDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecutiveRecommendationRequestDto
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.Id
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.days

/**
 * Company facts, executive recommendations and their stored outputs, for the signed-in human's
 * tenants. [protect] (the host's `protectRoutes`) guards each of these paths and only these; a
 * tenant the human is not a member of is refused (403).
 *
 * - `POST /api/company-facts` records a fact, `PUT /api/company-facts/{factId}` replaces it.
 * - `POST /api/executive-recommendations` prepares, validates and stores one recommendation:
 *   201 when it may be delivered, 202 when it only waits for the Founder's review of the output,
 *   422 with the reasons when preparation or validation refused it.
 * - `GET /api/executive-recommendations/{workItemId}` reads the stored output back, validated again now.
 * - `GET /api/executive-outputs/latest?executiveId=...` and `GET /api/executive-outputs/team`.
 */
fun Route.executiveRecommendationRoutes(
    service: ExecutiveRecommendationService,
    retrieval: ExecutiveOutputRetrievalService,
    protect: Route.() -> Unit,
) {
    val ttl = 1.days
    route("/api/company-facts") {
        protect()
        post {
            val request = call.receive<CompanyFactRequestDto>()
            val (human, tenant) = call.tenant(request.tenantId) ?: return@post
            val fact = service.recordFact(tenant, human.userId, request, replace = false)
                ?: return@post call.respond(HttpStatusCode.Conflict, ErrorResponse("FACT_EXISTS", "Fact ${request.factId} is already on record."))
            call.respond(HttpStatusCode.Created, fact)
        }
        put("/{factId}") {
            val request = call.receive<CompanyFactRequestDto>().copy(factId = call.parameters["factId"]!!)
            val (human, tenant) = call.tenant(request.tenantId) ?: return@put
            val fact = service.recordFact(tenant, human.userId, request, replace = true)
                ?: return@put call.respond(HttpStatusCode.NotFound, ErrorResponse("FACT_NOT_FOUND", "No fact ${request.factId} is on record."))
            call.respond(fact)
        }
    }
    route("/api/executive-recommendations") {
        protect()
        post {
            val request = call.receive<ExecutiveRecommendationRequestDto>()
            val (_, tenant) = call.tenant(request.tenantId) ?: return@post
            val outcome = service.recommend(tenant, request)
            val result = outcome.result
            when {
                result == null -> call.respond(
                    if (outcome.conflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest,
                    ErrorResponse(if (outcome.conflict) "RECOMMENDATION_CONFLICT" else "INVALID_RECOMMENDATION_REQUEST", outcome.refusal.orEmpty()),
                )
                result.permitsDelivery -> call.respond(HttpStatusCode.Created, result)
                result.validation != null && result.validation.issues.all { it.code == "DECISION_OUTPUT_REVIEW_REQUIRED" } ->
                    call.respond(HttpStatusCode.Accepted, result)
                else -> call.respond(HttpStatusCode.UnprocessableEntity, result)
            }
        }
        get("/{workItemId}") {
            val (_, tenant) = call.tenant(call.request.queryParameters["tenantId"]) ?: return@get
            call.respond(retrieval.forWorkItem(tenant, Id(call.parameters["workItemId"]!!), Clock.System.now(), ttl))
        }
    }
    route("/api/executive-outputs") {
        protect()
        get("/latest") {
            val (_, tenant) = call.tenant(call.request.queryParameters["tenantId"]) ?: return@get
            val executiveId = call.request.queryParameters["executiveId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("EXECUTIVE_REQUIRED", "Name the executive (executiveId)."))
            call.respond(retrieval.latest(tenant, executiveId, Clock.System.now(), ttl))
        }
        get("/team") {
            val (_, tenant) = call.tenant(call.request.queryParameters["tenantId"]) ?: return@get
            call.respond(retrieval.latestForCanonicalTeam(tenant, Clock.System.now(), ttl))
        }
    }
}

/** The signed-in human and the tenant asked for (their first one by default), or null once refused. */
private suspend fun ApplicationCall.tenant(requested: String?): Pair<AuthenticatedHuman, String>? {
    val human = checkNotNull(securityPrincipal) { "executive routes must be installed below protectRoutes" }.human
    val tenant = requested ?: human.tenantMemberships.firstOrNull()
    if (tenant == null || !human.isMemberOf(tenant)) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_ACCESS_DENIED", "You are not a member of that tenant."))
        return null
    }
    return human to tenant
}
