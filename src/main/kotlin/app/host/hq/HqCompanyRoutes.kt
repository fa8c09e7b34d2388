package app.host.hq

import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.executive.ColterOperatingService
import app.host.executive.CompanyCoordinationService
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.CoordinationFailClosedException
import app.host.executive.EvidenceLinkingService
import app.host.executive.ExecutiveRuntimeCertificationResult
import app.host.executive.ExecutiveRuntimeCertificationService
import app.host.executive.ExecutiveRuntimeProofMetadata
import app.host.executive.OperatingCadenceService
import app.host.executive.PromptLibraryGovernanceService
import app.host.acquisition.ProspectRegistryService
import app.host.persistence.ExecutiveRepository
import app.host.session.ApprovalService
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyObjective
import app.shared.domain.CoordinationApproval
import app.shared.domain.ExecutiveDecision
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveEscalation
import app.shared.domain.FactClassification
import app.shared.domain.Id
import app.shared.domain.IndependenceClassification
import app.shared.domain.PortfolioPriority
import app.shared.domain.PromptDefinition
import app.shared.domain.PromptExecutionStatus
import app.shared.domain.ScheduleDefinition
import app.shared.domain.ScheduleRun
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable

/** A canonical executive's stored runtime state, as Founder HQ's company pages show it. */
@Serializable
data class HqCompanyExecutiveDto(val executiveId: String, val displayName: String, val runtimeStatus: String, val updatedAt: String?)

/** The company workspace: the HQ tenant, its canonical executives' runtime states and the tenant's company objectives. */
@Serializable
data class HqCompanyWorkspaceDto(val tenantId: String, val executives: List<HqCompanyExecutiveDto>, val objectives: List<CompanyObjective> = emptyList())

/** A company objective for the HQ tenant, led by the executive of [leadDomain] (TECHNOLOGY, FINANCE, REVENUE, ...). */
@Serializable
data class HqCompanyObjectiveRequest(
    val title: String,
    val description: String,
    val successCriterion: String,
    val leadDomain: String,
    val coordinatingDomains: Set<String> = emptySet(),
    val evidenceRefs: List<String> = emptyList(),
)

/** A company conversation to open, optionally about an objective. */
@Serializable
data class HqCompanyConversationRequest(val title: String, val objectiveId: String? = null)

/** One message to a company conversation; `@id` names the executives it asks. */
@Serializable
data class HqCompanyChatRequest(val message: String)

/** An objective for COLTER's intake; [preferredExecutives] may lead where their domain scores. */
@Serializable
data class HqCommandObjectiveRequest(val title: String, val description: String, val preferredExecutives: List<String> = emptyList())

/** How COLTER would route an objective's text: the executive domains it touches and who leads. */
@Serializable
data class HqCommandClassifyRequest(val text: String)

@Serializable
data class HqCommandClassifyResponse(val signals: List<String>, val namedExecutives: List<String>, val lead: String)

/** RHYS's runs for the HQ tenant (`/api/hq/executives/rhys`, `?mode=`, LIVE by default). */
fun Route.hqRhysRoutes(rhys: () -> RhysRevenueExecutiveService, authorizer: HqAccessAuthorizer) {
    get("/api/hq/executives/rhys") {
        // The mode is handed on as the raw query string. This route does not check it against
        // CompanyDataMode.
        withHqAccess(authorizer) { call.respond(rhys().runtime.runs(it.tenantId, call.request.queryParameters["mode"] ?: "LIVE")) }
    }
}

/** JUNO's runs for the HQ tenant (`/api/hq/executives/juno`, `?mode=`, LIVE by default). */
fun Route.hqJunoRoutes(juno: () -> JunoRelationshipExecutiveService, authorizer: HqAccessAuthorizer) {
    get("/api/hq/executives/juno") {
        withHqAccess(authorizer) { call.respond(juno().runtime.runs(it.tenantId, call.request.queryParameters["mode"] ?: "LIVE")) }
    }
}

/** The Idempotency-Key of an HQ write; without one the write is answered 400 and null returned. */
private suspend fun RoutingContext.idempotencyKey(): String? =
    call.request.header("Idempotency-Key")?.takeIf { it.isNotBlank() }
        ?: null.also { call.respond(HttpStatusCode.BadRequest, ErrorResponse("IDEMPOTENCY_KEY_REQUIRED", "An HQ write needs an Idempotency-Key")) }

/**
 * The company operating system: the workspace (with the tenant's objectives) and the canonical
 * executives' stored states; creating an objective, opening a conversation and sending a chat
 * message (`?mode=`, LIVE by default; each write needs an Idempotency-Key, a retry answers what it
 * stored). A refusal of the operating system's rules is 409 `COMPANY_OPERATING_DENIED`.
 */
fun Route.companyOperatingRoutes(company: () -> CompanyOperatingSystemService, authorizer: HqAccessAuthorizer) {
    fun executives(): List<HqCompanyExecutiveDto> {
        // A team member missing from the roster is shown under its id as the display name.
        val names = CanonicalExecutiveCatalogue.roster.associate { it.id to it.displayName }
        return company().canonicalTeam().map { HqCompanyExecutiveDto(it.id, names[it.id] ?: it.id, it.status.name, it.updatedAt.toString()) }
    }
    // The order is access, then mode, then Idempotency-Key, then the write. An invalid mode is 400
    // before a missing key is reported. Only CompanyOperatingDenied becomes 409; other exceptions
    // pass through.
    suspend fun RoutingContext.write(block: suspend (context: HqAccessContext, mode: CompanyDataMode, key: String) -> Unit) = withHqAccess(authorizer) { context ->
        val mode = CompanyDataMode.entries.firstOrNull { it.name == (call.request.queryParameters["mode"] ?: "LIVE") }
            ?: return@withHqAccess call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_MODE", "mode is LIVE, SANDBOX or SYNTHETIC_TEST"))
        // `idempotencyKey()` has already answered 400 when it returns null.
        val key = idempotencyKey() ?: return@withHqAccess
        try {
            block(context, mode, key)
        } catch (denied: CompanyOperatingDenied) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("COMPANY_OPERATING_DENIED", denied.message ?: "Refused"))
        }
    }
    get("/api/hq/company/workspace") {
        // Objectives are read for the caller's HQ tenant only.
        withHqAccess(authorizer) { call.respond(HqCompanyWorkspaceDto(it.tenantId, executives(), company().objectives(it.tenantId))) }
    }
    get("/api/hq/company/executives") { withHqAccess(authorizer) { call.respond(executives()) } }
    post("/api/hq/company/objectives") {
        // The body is read only after the mode and key checks have passed.
        write { context, mode, key ->
            val r = call.receive<HqCompanyObjectiveRequest>()
            call.respond(company().createObjective(context, mode, key, r.title, r.description, r.successCriterion, r.leadDomain, r.coordinatingDomains, r.evidenceRefs))
        }
    }
    post("/api/hq/company/conversations") {
        write { context, mode, key ->
            val r = call.receive<HqCompanyConversationRequest>()
            call.respond(company().createConversation(context, mode, key, r.title, r.objectiveId))
        }
    }
    // A missing path id reaches `sendChat` as an empty string.
    post("/api/hq/company/conversations/{id}/messages") {
        write { context, mode, key ->
            call.respond(company().sendChat(context, mode, call.parameters["id"].orEmpty(), key, call.receive<HqCompanyChatRequest>().message))
        }
    }
}

/**
 * Company coordination's requests for the HQ staff (the records carry their own ids and
 * idempotency keys): an approval asked of another executive, an escalation to COLTER, a company
 * decision and an objective's portfolio priority. Coordination closed or a broken rule is 409
 * `COORDINATION_REFUSED`; objectives and assignments come in through COLTER's intake.
 */
fun Route.hqCoordinationRoutes(coordination: CompanyCoordinationService, authorizer: HqAccessAuthorizer) {
    // The access check gates the call, but the HQ context is not passed on. Coordination works
    // from the ids inside each record. Only CoordinationFailClosedException becomes 409.
    suspend fun RoutingContext.coordinate(block: suspend () -> Unit) = withHqAccess(authorizer) {
        try {
            block()
        } catch (refused: CoordinationFailClosedException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("COORDINATION_REFUSED", refused.message ?: "Refused"))
        }
    }
    post("/api/hq/company/coordination/approvals") { coordinate { call.respond(coordination.requestApproval(call.receive<CoordinationApproval>())) } }
    post("/api/hq/company/coordination/escalations") { coordinate { call.respond(coordination.escalateToColter(call.receive<ExecutiveEscalation>())) } }
    post("/api/hq/company/coordination/decisions") { coordinate { call.respond(coordination.recordCompanyDecision(call.receive<ExecutiveDecision>())) } }
    post("/api/hq/company/coordination/priorities") { coordinate { call.respond(coordination.setPriority(call.receive<PortfolioPriority>())) } }
}

/**
 * COLTER's command desk: how an objective's text routes (`POST /api/hq/command/classify`; text
 * touching no domain is a 400) and an objective submitted to COLTER's intake
 * (`POST /api/hq/command/objectives` with an Idempotency-Key: the stored plan; a retry answers the
 * same plan). Coordination closed, CALDER work or an unregistered executive is a 409.
 */
fun Route.hqCommandRoutes(colter: ColterOperatingService, authorizer: HqAccessAuthorizer) {
    // The Idempotency-Key is checked before the body is read, so a request without one is 400
    // whatever its body.
    post("/api/hq/command/objectives") {
        withHqAccess(authorizer) { context ->
            val key = idempotencyKey() ?: return@withHqAccess
            val r = call.receive<HqCommandObjectiveRequest>()
            // Kotlin's `require` throws IllegalArgumentException and `check` throws
            // IllegalStateException. Here the first is a 400, the second a 409.
            val plan = try {
                colter.submitObjective(r.title, r.description, context.tenantId, context.human.userId, key, r.preferredExecutives)
            } catch (invalid: IllegalArgumentException) {
                return@withHqAccess call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_OBJECTIVE", invalid.message ?: "Invalid objective"))
            } catch (refused: IllegalStateException) {
                return@withHqAccess call.respond(HttpStatusCode.Conflict, ErrorResponse("OBJECTIVE_REFUSED", refused.message ?: "Refused"))
            }
            call.respond(plan)
        }
    }
    post("/api/hq/command/classify") {
        withHqAccess(authorizer) {
            val text = call.receive<HqCommandClassifyRequest>().text
            // `runCatching` turns every failure of `classify` into 400 UNROUTABLE. `select` below
            // is outside it, so its failures propagate.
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
            // An unknown approval id is 404.
            approvals.find(call.parameters["id"].orEmpty())?.let { found -> call.respond(found) }
                ?: call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "approval not found"))
        }
    }
    post("/api/approvals/{id}/decide") {
        withHqAccess(authorizer) { context ->
            val body = call.receive<DecideApprovalRequest>()
            // The decider is always the signed-in human, never a value from the body. Failure
            // codes not listed here fall through to 409.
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

/** Evidence to bind to a completed work item of the HQ tenant. */
@Serializable
data class HqEvidenceRequest(val kind: EvidenceKind, val summary: String, val contentRef: String, val commitSha: String? = null)

/** A prospective design partner as found in public sources. */
@Serializable
data class HqProspectRequest(
    val name: String,
    val domain: String,
    val country: String,
    val sector: String,
    val classification: FactClassification,
    val sources: List<String>,
    val observedOn: String,
    val independence: IndependenceClassification,
)

/** A runtime certification's second step: the prepare result and the proof of the restarted container. */
@Serializable
data class HqCertificationVerifyRequest(val prepare: ExecutiveRuntimeCertificationResult, val proof: ExecutiveRuntimeProofMetadata)

/**
 * The executive team's governance for the HQ staff. The prompt library: `POST /api/hq/prompts`
 * registers a prompt (the caller is its approver), `GET /api/hq/prompts/{id}` reads it and
 * `POST /api/hq/prompts/{id}/execution?target=` moves it one step. The operating cadence: schedules
 * registered disabled (`/api/hq/cadence/schedules`), enabled by an owner or operator (their call is
 * the operator approval), runs started for a period and completed. The runtime certification's
 * prepare and post-restart verify (`/api/hq/runtime-certification/...`, `?liveModelProbe=true`).
 * Evidence bound to a completed work item of the tenant, and the prospect registry. A rule's
 * refusal is 409 `REFUSED`, a malformed value 400 `INVALID_REQUEST`.
 */
fun Route.hqExecutiveTeamRoutes(
    prompts: PromptLibraryGovernanceService,
    cadence: OperatingCadenceService,
    certification: () -> ExecutiveRuntimeCertificationService,
    evidence: EvidenceLinkingService,
    workItems: ExecutiveRepository,
    prospects: ProspectRegistryService,
    authorizer: HqAccessAuthorizer,
) {
    /**
     * As in the command routes, IllegalArgumentException is 400 and IllegalStateException is 409.
     * Other exceptions propagate.
     */
    suspend fun RoutingContext.governed(block: suspend (HqAccessContext) -> Unit) = withHqAccess(authorizer) { context ->
        try {
            block(context)
        } catch (invalid: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", invalid.message ?: "Invalid request"))
        } catch (refused: IllegalStateException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("REFUSED", refused.message ?: "Refused"))
        }
    }
    /**
     * Only the exact string "true" turns the live probe on. "TRUE" or "1" leave it off.
     */
    val liveProbe: RoutingContext.() -> Boolean = { call.request.queryParameters["liveModelProbe"] == "true" }
    /**
     * The signed-in human is recorded as the prompt's approver.
     */
    post("/api/hq/prompts") { governed { call.respond(prompts.registerPrompt(call.receive<PromptDefinition>(), it.human.userId)) } }
    get("/api/hq/prompts/{id}") {
        governed {
            prompts.loadPrompt(call.parameters["id"].orEmpty())?.let { found -> call.respond(found) }
                ?: call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "No prompt ${call.parameters["id"]}"))
        }
    }
    post("/api/hq/prompts/{id}/execution") {
        governed {
            // `valueOf` is case-sensitive and throws IllegalArgumentException for a missing or
            // unknown target, which `governed` answers with 400.
            val target = PromptExecutionStatus.valueOf(call.request.queryParameters["target"].orEmpty())
            call.respond(prompts.transitionExecution(call.parameters["id"].orEmpty(), target))
        }
    }
    get("/api/hq/cadence/schedules") { governed { call.respond(cadence.listSchedules()) } }
    post("/api/hq/cadence/schedules") { governed { call.respond(cadence.registerSchedule(call.receive<ScheduleDefinition>())) } }
    post("/api/hq/cadence/schedules/{id}/enable") {
        // The approval flag is true when any of the caller's roles has `mayApproveConsequential`.
        // Their call is the operator approval.
        governed { call.respond(cadence.enableSchedule(call.parameters["id"].orEmpty(), it.human.roleMemberships.any { role -> role.mayApproveConsequential })) }
    }
    get("/api/hq/cadence/runs") { governed { call.respond(cadence.listRuns()) } }
    post("/api/hq/cadence/runs") { governed { call.respond(cadence.executeRun(call.receive<ScheduleRun>())) } }
    post("/api/hq/cadence/runs/{id}/complete") {
        governed { call.respond(cadence.completeRun(call.parameters["id"].orEmpty(), call.receive<List<String>>())) }
    }
    post("/api/hq/runtime-certification/prepare") {
        governed { call.respond(certification().prepare(call.receive<ExecutiveRuntimeProofMetadata>(), liveProbe())) }
    }
    post("/api/hq/runtime-certification/verify") {
        governed {
            val request = call.receive<HqCertificationVerifyRequest>()
            call.respond(certification().verifyAfterRestart(request.prepare, request.proof, liveProbe()))
        }
    }
    post("/api/hq/work-items/{id}/evidence") {
        governed { context ->
            val id = Id(call.parameters["id"].orEmpty())
            // A missing work item and another tenant's work item both answer 404, and the check
            // runs before the body is read.
            if (workItems.loadWorkItem(id)?.tenantId != context.tenantId) {
                return@governed call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "No work item ${id.value} for ${context.tenantId}"))
            }
            val r = call.receive<HqEvidenceRequest>()
            call.respond(evidence.link(id, r.kind, r.summary, r.contentRef, r.commitSha))
        }
    }
    get("/api/hq/prospects") { governed { call.respond(prospects.prospects()) } }
    post("/api/hq/prospects") {
        governed {
            val r = call.receive<HqProspectRequest>()
            call.respond(prospects.registerProspect(r.name, r.domain, r.country, r.sector, r.classification, r.sources, r.observedOn, r.independence))
        }
    }
}
