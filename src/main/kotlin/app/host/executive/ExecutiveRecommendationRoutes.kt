package app.host.executive

import app.host.commercial.CompanyRealityFinanceService
import app.host.securityPrincipal
import app.shared.contracts.http.CompanyFactChangeRequestDto
import app.shared.contracts.http.CompanyFactRequestDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecutiveRecommendationRequestDto
import app.shared.contracts.http.RegisterCompanyFactRequestDto
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.CompanyFact
import app.shared.domain.FactSourceType
import app.shared.domain.Id
import app.shared.domain.TenantContext
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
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
 * - With [curation]: `GET /api/company-facts` lists the tenant's facts (a committed CALDER ledger's
 *   rows among them); `POST /api/company-facts/register` records a fact as stated (its id given by the
 *   host, verified by the caller now); `POST /api/company-facts/{factId}/stale`, `/contradicted` and
 *   `/supersede` change a recorded one, the reason (for a supersession, the replacement) going to
 *   the commercial audit. A fact not on record is 404, a change without its reason 400.
 * - `POST /api/executive-recommendations` prepares, validates and stores one recommendation:
 *   201 when it may be delivered, 202 when it only waits for the Founder's review of the output,
 *   422 with the reasons when preparation or validation refused it.
 * - `GET /api/executive-recommendations/{workItemId}` reads the stored output back, validated again now.
 * - `GET /api/executive-outputs/latest?executiveId=...` and `GET /api/executive-outputs/team`.
 */
fun Route.executiveRecommendationRoutes(
    service: ExecutiveRecommendationService,
    retrieval: ExecutiveOutputRetrievalService,
    curation: CompanyRealityFinanceService? = null,
    protect: Route.() -> Unit,
) {
    // Every read through these routes judges freshness against the same fixed 1-day ttl.
    val ttl = 1.days
    route("/api/company-facts") {
        // `protect()` is applied inside each route block, so only these three path trees are
        // guarded by it.
        protect()
        post {
            val request = call.receive<CompanyFactRequestDto>()
            // `tenant()` has already answered 403 when it returns null; the handler only stops.
            val (human, tenant) = call.tenant(request.tenantId) ?: return@post
            // A null result on create means the fact id is already taken, answered as 409.
            val fact = service.recordFact(tenant, human.userId, request, replace = false)
                ?: return@post call.respond(HttpStatusCode.Conflict, ErrorResponse("FACT_EXISTS", "Fact ${request.factId} is already on record."))
            call.respond(HttpStatusCode.Created, fact)
        }
        put("/{factId}") {
            // The path's fact id replaces any id in the body, so a body cannot retarget another
            // fact.
            val request = call.receive<CompanyFactRequestDto>().copy(factId = call.parameters["factId"]!!)
            val (human, tenant) = call.tenant(request.tenantId) ?: return@put
            val fact = service.recordFact(tenant, human.userId, request, replace = true)
                ?: return@put call.respond(HttpStatusCode.NotFound, ErrorResponse("FACT_NOT_FOUND", "No fact ${request.factId} is on record."))
            call.respond(fact)
        }
        // Without `curation`, the list, register and change routes are not installed at all.
        if (curation != null) {
            get {
                val (human, tenant) = call.tenant(call.request.queryParameters["tenantId"]) ?: return@get
                call.respond(curation.facts(TenantContext(tenant, human.userId, FACTS_ENVIRONMENT)))
            }
            post("/register") {
                val request = call.receive<RegisterCompanyFactRequestDto>()
                val (human, tenant) = call.tenant(request.tenantId) ?: return@post
                val fact = curation.registerFact(
                    TenantContext(tenant, human.userId, FACTS_ENVIRONMENT), request.domain, request.claim, request.classification,
                    request.subject, FactSourceType.OPERATOR, request.sourceSystem, request.evidence, Clock.System.now(), human.userId,
                )
                call.respond(HttpStatusCode.Created, fact)
            }
            post("/{factId}/stale") { changeFact(curation) { ctx, factId, request -> curation.markStale(ctx, factId, request.reason) } }
            post("/{factId}/contradicted") {
                changeFact(curation) { ctx, factId, request -> curation.markContradicted(ctx, factId, request.evidence, request.reason) }
            }
            post("/{factId}/supersede") {
                changeFact(curation) { ctx, factId, request ->
                    val replacement = curation.facts(ctx).firstOrNull { it.factId == request.replacementFactId }
                    // A missing replacement throws IllegalArgumentException, which `changeFact`
                    // turns into 400.
                    curation.supersede(ctx, factId, requireNotNull(replacement) { "No replacement fact ${request.replacementFactId} is on record." })
                }
            }
        }
    }
    route("/api/executive-recommendations") {
        protect()
        post {
            val request = call.receive<ExecutiveRecommendationRequestDto>()
            val (_, tenant) = call.tenant(request.tenantId) ?: return@post
            val outcome = service.recommend(tenant, request)
            val result = outcome.result
            // The order matters. No result gives 409 on a conflict and 400 otherwise. Delivery
            // gives 201. A refusal that only awaits review gives 202. Anything else gives 422 with
            // the result.
            when {
                result == null -> call.respond(
                    if (outcome.conflict) HttpStatusCode.Conflict else HttpStatusCode.BadRequest,
                    ErrorResponse(if (outcome.conflict) "RECOMMENDATION_CONFLICT" else "INVALID_RECOMMENDATION_REQUEST", outcome.refusal.orEmpty()),
                )
                result.permitsDelivery -> call.respond(HttpStatusCode.Created, result)
                // This gives 202 only when every validation issue is the output-review code. Any
                // other issue makes it 422.
                result.validation != null && result.validation.issues.all { it.code == "DECISION_OUTPUT_REVIEW_REQUIRED" } ->
                    call.respond(HttpStatusCode.Accepted, result)
                else -> call.respond(HttpStatusCode.UnprocessableEntity, result)
            }
        }
        get("/{workItemId}") {
            val (_, tenant) = call.tenant(call.request.queryParameters["tenantId"]) ?: return@get
            // An unknown work item, or another tenant's, comes back as a MISSING snapshot with
            // 200, not 404.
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

/**
 * Every fact context built here carries the same environment name.
 */
private const val FACTS_ENVIRONMENT = "HOST"

/** Applies [change] to the fact in the path, once the caller's tenant is known to hold it. */
private suspend fun RoutingContext.changeFact(
    curation: CompanyRealityFinanceService,
    change: (TenantContext, String, CompanyFactChangeRequestDto) -> CompanyFact,
) {
    val factId = call.parameters["factId"]!!
    val request = call.receive<CompanyFactChangeRequestDto>()
    val (human, tenant) = call.tenant(request.tenantId) ?: return
    val ctx = TenantContext(tenant, human.userId, FACTS_ENVIRONMENT)
    // The fact must be on record for the caller's tenant. Another tenant's fact id gets the same
    // 404 as one that does not exist.
    if (curation.facts(ctx).none { it.factId == factId }) {
        return call.respond(HttpStatusCode.NotFound, ErrorResponse("FACT_NOT_FOUND", "No fact $factId is on record."))
    }
    try {
        call.respond(change(ctx, factId, request))
    } catch (invalid: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_FACT_CHANGE", invalid.message ?: "invalid change"))
    }
}

/** The signed-in human and the tenant asked for (their first one by default), or null once refused. */
private suspend fun ApplicationCall.tenant(requested: String?): Pair<AuthenticatedHuman, String>? {
    // This throws when the route is reached without a principal, that is, outside `protectRoutes`.
    val human = checkNotNull(securityPrincipal) { "executive routes must be installed below protectRoutes" }.human
    // With no tenant asked for, the human's first membership is used. A human with no membership
    // gets 403.
    val tenant = requested ?: human.tenantMemberships.firstOrNull()
    if (tenant == null || !human.isMemberOf(tenant)) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_ACCESS_DENIED", "You are not a member of that tenant."))
        return null
    }
    return human to tenant
}
