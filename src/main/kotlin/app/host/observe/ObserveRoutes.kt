/*
 * HTTP routes for Observe and Shadow, where every handler goes through guarded, which resolves the
 * caller and their first tenant membership before calling the service. Services signal a refusal
 * with IllegalArgumentException and a state conflict with IllegalStateException, and guarded turns
 * these into 403 and 409 JSON error replies. Request bodies are read before guarded runs, and
 * receiveOrDefault lets the two run endpoints accept an empty body.
 */
package app.host.observe

import app.host.securityPrincipal
import app.host.shadow.NettstayShadowService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ObserveRunRequestDto
import app.shared.contracts.http.ShadowDisableRequestDto
import app.shared.contracts.http.ShadowEnableRequestDto
import app.shared.contracts.http.ShadowEvaluationRequestDto
import app.shared.domain.ShadowProposalEvaluation
import app.shared.domain.ShadowReadinessAttestation
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.datetime.Clock

/**
 * Observe for the signed-in caller's tenant, under `/api/observe` behind `protectRoutes`: run a
 * cycle, read cycles and snapshots. A tenant the service does not serve is refused with 403; a
 * cycle already running answers 409.
 */
fun Route.observeRoutes(observeService: LiveObserveService) {
    // An empty body yields a default request, so the idempotency key may be null, and it passes to
    // the service as it is.
    post("/cycles") {
        val request = call.receiveOrDefault { ObserveRunRequestDto() }
        guarded { tenant, user -> call.respond(observeService.run(tenant, user, request.idempotencyKey)) }
    }
    get("/cycles/latest") {
        // A tenant with no cycle gets a 404 rather than an empty 200.
        guarded { tenant, _ -> observeService.latest(tenant)?.let { call.respond(it) } ?: notFound("No Observe cycle yet") }
    }
    get("/snapshots") {
        // A missing or non-numeric limit falls back to 20; any other integer goes to the service
        // as given.
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
        guarded { tenant, _ -> call.respond(observeService.snapshotHistory(tenant, limit)) }
    }
    get("/snapshots/latest") {
        guarded { tenant, _ -> observeService.latestSnapshot(tenant)?.let { call.respond(it) } ?: notFound("No Observe snapshot yet") }
    }
}

/**
 * Shadow for the signed-in caller's tenant, under `/api/shadow` behind `protectRoutes`: switch it
 * on with the readiness checks, off with a reason, run it, record what was later observed for one
 * proposal of a run, and read the latest run with its evaluations. A closed or frozen Shadow, or
 * expired Observe evidence, answers 409.
 */
fun Route.shadowRoutes(shadowService: NettstayShadowService) {
    get("/state") { guarded { tenant, _ -> call.respond(shadowService.state(tenant)) } }
    // Unlike the run endpoints, enable needs a JSON body.
    post("/enable") {
        val request = call.receive<ShadowEnableRequestDto>()
        // attestedBy and attestedAt come from the signed-in user and the server clock, never from
        // the body.
        guarded { tenant, user ->
            val readiness = ShadowReadinessAttestation(
                executiveEngineVerified = request.executiveEngineVerified,
                observeVerified = request.observeVerified,
                tenantIsolationVerified = request.tenantIsolationVerified,
                authoritySeparationVerified = request.authoritySeparationVerified,
                failClosedVerified = request.failClosedVerified,
                observeProof = request.observeProof,
                tenantProvenanceProof = request.tenantProvenanceProof,
                identityProof = request.identityProof,
                companyBrainProof = request.companyBrainProof,
                founderHqProof = request.founderHqProof,
                attestedBy = user,
                attestedAt = Clock.System.now(),
            )
            call.respond(shadowService.enable(tenant, user, readiness))
        }
    }
    post("/disable") {
        val request = call.receive<ShadowDisableRequestDto>()
        guarded { tenant, user -> call.respond(shadowService.disable(tenant, user, request.reason)) }
    }
    post("/runs") {
        val request = call.receiveOrDefault { ObserveRunRequestDto() }
        // Unlike Observe runs, a missing idempotency key is replaced by a fresh UUID, so two
        // keyless Shadow runs never share a key.
        guarded { tenant, user ->
            call.respond(shadowService.run(tenant, user, request.idempotencyKey ?: java.util.UUID.randomUUID().toString()))
        }
    }
    post("/runs/{runId}/evaluations") {
        val request = call.receive<ShadowEvaluationRequestDto>()
        // The evaluation id, time and evaluator are set here; the proposal and outcome fields come
        // from the body.
        guarded { tenant, user ->
            val evaluation = ShadowProposalEvaluation(
                evaluationId = "shadow-evaluation-${java.util.UUID.randomUUID()}",
                proposalId = request.proposalId,
                result = request.result,
                actualObservedOutcome = request.actualObservedOutcome,
                variance = request.variance,
                learningUpdate = request.learningUpdate,
                promotionDemotionRecommendation = request.promotionDemotionRecommendation,
                evidenceReferences = request.evidenceReferences,
                evaluatedAt = Clock.System.now(),
                evaluatedBy = user,
            )
            // A missing runId path parameter becomes an empty string for the service to handle.
            call.respond(shadowService.recordEvaluation(tenant, call.parameters["runId"].orEmpty(), evaluation))
        }
    }
    get("/runs/latest") {
        guarded { tenant, _ -> shadowService.latest(tenant)?.let { call.respond(it) } ?: notFound("No Shadow run yet") }
    }
}

/**
 * A body counts as empty only when Content-Length is missing or zero and there is no
 * Transfer-Encoding header, so a chunked body is always parsed.
 */
private suspend inline fun <reified T : Any> ApplicationCall.receiveOrDefault(default: () -> T): T =
    if ((request.headers["Content-Length"]?.toLongOrNull() ?: 0L) == 0L && request.headers["Transfer-Encoding"] == null) default()
    else receive<T>()

private suspend fun io.ktor.server.routing.RoutingContext.notFound(message: String) =
    call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", message))

/** Runs [block] for the caller's tenant, mapping refusals to 403 and state conflicts to 409. */
private suspend fun io.ktor.server.routing.RoutingContext.guarded(block: suspend (tenant: String, user: String) -> Unit) {
    // The checks run in order: no principal gives 401, a principal with no tenant membership gives
    // 403, and only then does block run.
    val principal = call.securityPrincipal
        ?: return call.respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in first"))
    // When the caller has several memberships, only the first is used.
    val tenant = principal.human.tenantMemberships.firstOrNull()
        ?: return call.respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_REQUIRED", "The caller belongs to no tenant"))
    try {
        block(tenant, principal.human.userId)
    } catch (refused: IllegalArgumentException) {
        call.respond(HttpStatusCode.Forbidden, ErrorResponse("OBSERVE_REFUSED", refused.message ?: "Refused"))
    } catch (conflict: IllegalStateException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("OBSERVE_CONFLICT", conflict.message ?: "Conflict"))
    }
}
