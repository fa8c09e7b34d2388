/*
 * Wires the HQ operations HTTP API onto Ktor routes. Each handler runs through the local hq
 * helper, which finds the signed-in human, asks the HqAccessAuthorizer for a tenant and maps two
 * exception types to 503 and 400; the handler then calls the incident, notification, support or
 * query service for that tenant and replies with its DTO. Containment, incident resolution and
 * release rollback are written to the security audit log with their outcome, and containment also
 * needs an approving role and a recent step-up. The local host variant sits behind the
 * REAL_HUMAN_AUTH provider, and the hosted variant adds short read-only paths.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.host.hq.HqAccessResolution
import app.host.hq.withHqAccess
import app.host.security.AuditResult
import app.host.security.LocalStepUpService
import app.host.security.REAL_HUMAN_AUTH
import app.host.security.RealHumanPrincipal
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqContainIncidentRequest
import app.shared.contracts.http.HqCreateIncidentRequest
import app.shared.contracts.http.HqIdResponse
import app.shared.contracts.http.HqNotificationIdRequest
import app.shared.contracts.http.HqOperationsOverviewDto
import app.shared.contracts.http.HqRaiseNotificationRequest
import app.shared.contracts.http.HqReleaseRollbackRequest
import app.shared.contracts.http.HqResolveIncidentRequest
import app.shared.contracts.http.HqSupportTransitionRequest
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.KillSwitch
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/** What the operations home routes read and change. */
class OperationsHomeDeps(
    val healthService: OperationalHealthService,
    val queryService: OperationsQueryService,
    val incidentService: IncidentService,
    val notificationService: NotificationService,
    val supportService: SupportService,
    val audit: SecurityAuditService,
    val releases: OpsReleaseRepository? = null,
)

/** The operations home behind the [REAL_HUMAN_AUTH] sign-in, for the local HQ. */
fun Route.operationsHomeRoutes(deps: OperationsHomeDeps) {
    /**
     * Every route below needs the REAL_HUMAN_AUTH provider to authenticate the call first.
     */
    authenticate(REAL_HUMAN_AUTH) {
        // No stepUps service is passed, so the step-up routes are not registered and containment
        // falls back to the human's own MFA step-up time.
        opsRoutes(
            this, deps.healthService, deps.notificationService, deps.supportService, deps.incidentService, deps.queryService, deps.audit,
            access = HqAccessAuthorizer.local(), releases = deps.releases,
        )
    }
}

/**
 * Body of POST /step-up: the one-time code.
 */
@Serializable
private data class StepUpCodeRequest(val code: String)

/** How old a step-up may be when it authorizes containment. */
private const val STEP_UP_WINDOW_SECONDS = 300L

/**
 * `/api/hq/operations`: home and overview, notifications, incidents and containment, support,
 * releases, backups, cost governance and security events, for a human [access] admits (the
 * signed-in caller comes from `protectRoutes` or the [REAL_HUMAN_AUTH] provider). Containment
 * engages a kill switch, so it needs an approving role and a step-up no older than five minutes;
 * [stepUps] lets the owner of a local host step up with a one-time code. With [releases] a release
 * can be marked rolled back (history keeps it).
 */
fun opsRoutes(
    route: Route,
    healthService: OperationalHealthService,
    notificationService: NotificationService,
    supportService: SupportService,
    incidentService: IncidentService,
    queryService: OperationsQueryService,
    audit: SecurityAuditService,
    access: HqAccessAuthorizer,
    stepUps: LocalStepUpService? = null,
    releases: OpsReleaseRepository? = null,
) {
    route.route("/api/hq/operations") {
        // Wraps every handler: 401 when no human is signed in, 403 with an audit entry when access
        // is denied, otherwise runs block with the granted tenant. Only the two exceptions caught
        // below become responses; any other one propagates.
        suspend fun RoutingContext.hq(block: suspend (tenantId: String, human: AuthenticatedHuman) -> Unit) {
            val human = call.human()
                ?: return call.respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in first"))
            when (val resolution = access.resolve(human)) {
                HqAccessResolution.Denied -> {
                    // A denied call has no granted tenant, so the audit entry uses the human's
                    // first tenant membership, or "unknown" when there is none.
                    audit.record(SecurityAuditType.TENANT_ACCESS, human.tenantMemberships.firstOrNull() ?: "unknown", userId = human.userId,
                        actionType = "HQ_OPERATIONS", target = call.request.local.uri, result = AuditResult.DENIED)
                    call.respond(HttpStatusCode.Forbidden, ErrorResponse("HQ_ACCESS_DENIED", "Founder HQ is for the host's staff"))
                }
                is HqAccessResolution.Granted -> try {
                    // OperationalObservationUnavailableException becomes 503 and
                    // IllegalArgumentException becomes 400; the latter covers blank evidence in
                    // resolve and an unknown enum name passed to valueOf.
                    block(resolution.tenantId, human)
                } catch (unread: OperationalObservationUnavailableException) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("OBSERVATION_UNAVAILABLE", unread.message ?: "Unavailable"))
                } catch (invalid: IllegalArgumentException) {
                    call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", invalid.message ?: "Invalid request"))
                }
            }
        }

        // The overview joins home, cost governance, releases and backup reads in one response.
        get { hq { tenant, _ ->
            call.respond(
                HqOperationsOverviewDto(
                    healthService.operationsHome(tenant), queryService.costGovernance(tenant), queryService.releases(), queryService.backup(),
                ),
            )
        } }
        get("/home") { hq { tenant, _ -> call.respond(healthService.operationsHome(tenant)) } }
        get("/notifications") { hq { tenant, _ -> call.respond(notificationService.notifications(tenant)) } }
        post("/notifications") {
            hq { tenant, human ->
                val request = call.receive<HqRaiseNotificationRequest>()
                // The dedup key is "<component>:<message>", so raising component api with message
                // down twice while the first is open bumps one "api:down" notification instead of
                // adding another. A severity that is not an exact OpsSeverity name makes valueOf
                // throw, which gives 400.
                val id = notificationService.notify(
                    NotifyRequest(
                        tenantId = tenant,
                        severity = OpsSeverity.valueOf(request.severity),
                        category = request.component,
                        title = request.message,
                        dedupKey = "${request.component}:${request.message}",
                        sourceId = human.userId,
                    ),
                )
                // When the raise was folded, this is the id of the existing open notification.
                call.respond(HqIdResponse(notificationId = id))
            }
        }
        // Both paths acknowledge the same way but answer differently: this one with 204,
        // /acknowledge with 200 and an empty HqIdResponse; acknowledge sends the 404 itself when
        // nothing was acknowledged.
        post("/notifications/ack") {
            hq { tenant, human -> if (acknowledge(notificationService, tenant, human)) call.respond(HttpStatusCode.NoContent) }
        }
        post("/notifications/acknowledge") {
            hq { tenant, human -> if (acknowledge(notificationService, tenant, human)) call.respond(HttpStatusCode.OK, HqIdResponse()) }
        }
        get("/incidents") { hq { tenant, _ -> call.respond(incidentService.incidents(tenant)) } }
        post("/incidents") {
            hq { tenant, _ ->
                val request = call.receive<HqCreateIncidentRequest>()
                // The request title becomes the incident reason; an unknown severity name makes
                // valueOf throw, giving 400.
                val id = incidentService.open(
                    CreateIncidentRequest(tenant, IncidentSeverity.valueOf(request.severity), request.title, request.affectedComponents),
                )
                call.respond(HqIdResponse(incidentId = id))
            }
        }
        post("/incidents/contain") {
            hq { tenant, human ->
                if (human.roleMemberships.none { it.mayApproveConsequential }) {
                    audit.record(SecurityAuditType.KILL_SWITCH, tenant, userId = human.userId, actionType = "CONTAIN", result = AuditResult.DENIED,
                        detail = "role may not contain")
                    return@hq call.respond(HttpStatusCode.Forbidden, ErrorResponse("GOVERNANCE_AUTHORITY_REQUIRED", "Containment needs an owner or operator"))
                }
                val now = Clock.System.now()
                // A local step-up recorded by stepUps comes first; otherwise the human's own
                // step-up time counts only when MFA is verified.
                val at = stepUps?.steppedUpAt(human.userId) ?: human.stepUpAuthAt?.takeIf { human.mfaVerified }
                // Fresh means not in the future and at most 300 seconds old: a step-up 300 seconds
                // ago passes, one 301 seconds ago fails.
                val fresh = at != null && at <= now && now.epochSeconds - at.epochSeconds <= STEP_UP_WINDOW_SECONDS
                // The step-up check is audited whether it passes or not.
                audit.record(SecurityAuditType.STEP_UP_AUTH, tenant, userId = human.userId, actionType = "CONTAIN",
                    result = if (fresh) AuditResult.SUCCESS else AuditResult.DENIED)
                if (!fresh) return@hq call.respond(HttpStatusCode.Forbidden, ErrorResponse("STEP_UP_REQUIRED", "Containment needs a fresh step-up"))
                // The body is read only after the role and step-up checks pass.
                val request = call.receive<HqContainIncidentRequest>()
                // The name must equal a KillSwitch constant exactly; otherwise 400, with no audit
                // entry.
                val killSwitch = KillSwitch.entries.firstOrNull { it.name == request.killSwitch }
                    ?: return@hq call.respond(HttpStatusCode.BadRequest, ErrorResponse("UNKNOWN_KILL_SWITCH", "No kill switch ${request.killSwitch}"))
                // false covers both a missing incident and a resolved one, and both are answered
                // 404 below.
                val contained = incidentService.contain(tenant, request.incidentId, killSwitch, request.reason, human.userId)
                audit.record(SecurityAuditType.KILL_SWITCH, tenant, userId = human.userId, actionType = "CONTAIN", target = request.incidentId,
                    result = if (contained) AuditResult.SUCCESS else AuditResult.FAILURE, detail = killSwitch.name)
                // On success the reply is the refreshed incident list of the tenant.
                if (contained) call.respond(incidentService.incidents(tenant))
                else call.respond(HttpStatusCode.NotFound, ErrorResponse("INCIDENT_NOT_FOUND", "No open incident ${request.incidentId}"))
            }
        }
        post("/incidents/resolve") {
            hq { tenant, human ->
                val request = call.receive<HqResolveIncidentRequest>()
                // The caller is a signed-in human, so a Critical incident may be closed here.
                val resolved = incidentService.resolve(
                    tenant, request.incidentId, human.userId, actorIsAi = false, request.remediation, request.evidence, request.lesson,
                )
                // Audited as ACTION_EXECUTION with success or failure; false from resolve, for an
                // unknown or already resolved incident, answers 404.
                audit.record(SecurityAuditType.ACTION_EXECUTION, tenant, userId = human.userId, actionType = "RESOLVE_INCIDENT",
                    target = request.incidentId, result = if (resolved) AuditResult.SUCCESS else AuditResult.FAILURE)
                if (resolved) call.respond(incidentService.incidents(tenant))
                else call.respond(HttpStatusCode.NotFound, ErrorResponse("INCIDENT_NOT_FOUND", "No open incident ${request.incidentId}"))
            }
        }
        get("/support") { hq { tenant, _ -> call.respond(supportService.support(tenant)) } }
        post("/support/transition") {
            hq { tenant, _ ->
                val request = call.receive<HqSupportTransitionRequest>()
                // The state must be an exact SupportState name or valueOf throws, giving 400; a
                // transition the service refuses answers 409.
                if (supportService.transition(tenant, request.supportItemId, SupportState.valueOf(request.state), request.resolution)) {
                    call.respond(supportService.support(tenant))
                } else {
                    call.respond(HttpStatusCode.Conflict, ErrorResponse("SUPPORT_TRANSITION_REFUSED",
                        "No support item ${request.supportItemId} that can move forward to ${request.state}"))
                }
            }
        }
        get("/releases") { hq { _, _ -> call.respond(queryService.releases()) } }
        // The rollback route exists only when a release repository is given; operationsHomeRoutes
        // passes deps.releases, while Route.opsRoutes never passes one.
        if (releases != null) {
            post("/releases/rollback") {
                hq { tenant, human ->
                    val request = call.receive<HqReleaseRollbackRequest>()
                    // Only marks the release row; false for an unknown id or one already rolled
                    // back, which answers 404. Releases carry no tenant, so the tenant appears
                    // only in the audit entry.
                    val marked = releases.markRolledBack(request.releaseId, Clock.System.now(), request.rollbackTargetId)
                    audit.record(SecurityAuditType.ACTION_EXECUTION, tenant, userId = human.userId, actionType = "RELEASE_ROLLBACK",
                        target = request.releaseId, result = if (marked) AuditResult.SUCCESS else AuditResult.FAILURE, detail = request.rollbackTargetId)
                    // On success the reply is the refreshed release read.
                    if (marked) call.respond(queryService.releases())
                    else call.respond(HttpStatusCode.NotFound, ErrorResponse("RELEASE_NOT_FOUND", "No release ${request.releaseId} in force"))
                }
            }
        }
        get("/backups") { hq { _, _ -> call.respond(queryService.backup()) } }
        get("/backup") { hq { _, _ -> call.respond(queryService.backup()) } }
        get("/cost-governance") { hq { tenant, _ -> call.respond(queryService.costGovernance(tenant)) } }
        get("/cost") { hq { tenant, _ -> call.respond(queryService.operationsCost(tenant)) } }
        get("/security") { hq { tenant, _ -> call.respond(queryService.securityEvents(tenant)) } }
        get("/security-events") { hq { tenant, _ -> call.respond(queryService.securityEvents(tenant)) } }
        // Step-up routes exist only with a LocalStepUpService; operationsHomeRoutes and
        // Route.opsRoutes both leave it null.
        if (stepUps != null) {
            post("/step-up/start") {
                hq { _, human ->
                    val file = stepUps.start(human.userId)
                    // The response carries only the absolute path of the file that start returns,
                    // under codeFile.
                    call.respond(mapOf("codeFile" to file.absolutePath))
                }
            }
            post("/step-up") {
                hq { tenant, human ->
                    val attestation = stepUps.verify(human.userId, call.receive<StepUpCodeRequest>().code)
                    audit.record(SecurityAuditType.STEP_UP_AUTH, tenant, userId = human.userId, actionType = "LOCAL_ONE_TIME_CODE",
                        result = if (attestation != null) AuditResult.SUCCESS else AuditResult.DENIED)
                    if (attestation != null) call.respond(attestation)
                    else call.respond(HttpStatusCode.Forbidden, ErrorResponse("STEP_UP_FAILED", "The code is wrong, spent or expired"))
                }
            }
        }
    }
}

/**
 * A human from securityPrincipal wins over one from the RealHumanPrincipal; null when neither
 * holds a human, which hq answers with 401.
 */
private fun ApplicationCall.human(): AuthenticatedHuman? = securityPrincipal?.human ?: principal<RealHumanPrincipal>()?.human

/** Acknowledges the notification named in the body; answers 404 itself when there is none. */
private suspend fun RoutingContext.acknowledge(notifications: NotificationService, tenant: String, human: AuthenticatedHuman): Boolean {
    val request = call.receive<HqNotificationIdRequest>()
    // Only an OPEN notification of this tenant can be acknowledged, so a second acknowledge
    // returns false and answers 404.
    val done = notifications.acknowledge(tenant, request.notificationId, human.userId)
    if (!done) call.respond(HttpStatusCode.NotFound, ErrorResponse("NOTIFICATION_NOT_FOUND", "No open notification ${request.notificationId}"))
    return done
}

// --- founder hq ---

/**
 * The hosted Founder HQ's operations routes: `/api/hq/operations` as [opsRoutes] serves them, and
 * the short forms `/api/ops/home`, `/api/ops/costs`, `/api/ops/releases` and `/api/hq/costs` over
 * the same reads, for the staff [access] admits.
 */
fun Route.opsRoutes(
    healthService: OperationalHealthService,
    notificationService: NotificationService,
    supportService: SupportService,
    incidentService: IncidentService,
    queryService: OperationsQueryService,
    audit: SecurityAuditService,
    access: HqAccessAuthorizer,
) {
    // Registers the full /api/hq/operations tree without stepUps or releases, so neither the
    // step-up routes nor the rollback route are registered here.
    opsRoutes(
        route = this, healthService = healthService, notificationService = notificationService, supportService = supportService,
        incidentService = incidentService, queryService = queryService, audit = audit, access = access,
    )
    // The short paths are guarded by withHqAccess instead of the hq helper above.
    opsShortRoutes(healthService, queryService, access)
}

/** `/api/ops/home`, `/api/ops/costs`, `/api/ops/releases` and `/api/hq/costs`: the operations reads' short forms, for the staff [access] admits. */
fun Route.opsShortRoutes(healthService: OperationalHealthService, queryService: OperationsQueryService, access: HqAccessAuthorizer) {
    get("/api/ops/home") { withHqAccess(access) { call.respond(healthService.operationsHome(it.tenantId)) } }
    get("/api/ops/costs") { withHqAccess(access) { call.respond(queryService.operationsCost(it.tenantId)) } }
    get("/api/hq/costs") { withHqAccess(access) { call.respond(queryService.cost(it.tenantId)) } }
    get("/api/ops/releases") { withHqAccess(access) { call.respond(queryService.releases()) } }
}
