package app.host.hq

import app.host.executive.ConductorKillSwitchRequest
import app.host.executive.ConductorOperatingEngine
import app.host.executive.ConductorPolicyDeniedException
import app.host.executive.ExecutiveOperatingLevelUpdateRequest
import app.host.license.CommercialGate
import app.host.security.AuditResult
import app.host.security.Caller
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ActorKind
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Founder HQ's read families (`/api/hq/home`, `/team`, `/approvals`, `/control`, `/work`,
 * `/decisions`, `/evidence`, `/usage`, `/integrations`, `/audit`, `/settings`, `/billing`,
 * `/catalogue`) for the HQ tenant [authorizer] grants. Billing answers from [billing]'s licence
 * verdict; without one the tenant reads as unpaid.
 */
fun Route.hqRoutes(readService: HqReadService, authorizer: HqAccessAuthorizer, billing: CommercialGate? = null) {
    get("/api/hq/home") { withHqAccess(authorizer) { context -> call.respond(readService.home(context.tenantId)) } }
    get("/api/hq/team") { withHqAccess(authorizer) { call.respond(readService.team(it.tenantId)) } }
    get("/api/hq/approvals") { withHqAccess(authorizer) { call.respond(readService.home(it.tenantId).openApprovals) } }
    get("/api/hq/control") { withHqAccess(authorizer) { call.respond(readService.control(it.tenantId)) } }
    get("/api/hq/work") { withHqAccess(authorizer) { call.respond(readService.work(it.tenantId)) } }
    get("/api/hq/decisions") { withHqAccess(authorizer) { call.respond(readService.decisions(it.tenantId)) } }
    get("/api/hq/evidence") { withHqAccess(authorizer) { call.respond(readService.evidence(it.tenantId)) } }
    get("/api/hq/usage") { withHqAccess(authorizer) { call.respond(readService.settings(it.tenantId)) } }
    get("/api/hq/integrations") { withHqAccess(authorizer) { call.respond(readService.integrations(it.tenantId)) } }
    get("/api/hq/audit") { withHqAccess(authorizer) { call.respond(readService.auditTrail(it.tenantId)) } }
    get("/api/hq/settings") { withHqAccess(authorizer) { call.respond(readService.settings(it.tenantId)) } }
    get("/api/hq/billing") {
        // Without a billing gate the tenant reads as unpaid with detail NO_BILLING_SOURCE.
        withHqAccess(authorizer) { context ->
            val state = billing?.currentState()
            // Paid only when the gate answers true; a gate with no current state still reports
            // NO_BILLING_SOURCE as detail.
            call.respond(HqBillingDto(context.tenantId, billing?.isCommercialExecutionAllowed() == true, state?.state?.name ?: "NO_BILLING_SOURCE"))
        }
    }
    get("/api/hq/catalogue") { withHqAccess(authorizer) { call.respond(readService.team(it.tenantId)) } }
}

/**
 * Founder HQ's control writes on the [conductor] for the HQ tenant, as the signed-in staff member
 * (a human): `POST /api/hq/control/kill-switch` engages (any staff member) or lifts (only an OWNER,
 * with a fresh step-up, else 403 `STEP_UP_REQUIRED`) the executive freeze;
 * `POST /api/hq/control/operating-levels/{executiveId}` sets an executive's operating level and
 * `.../rollback?reason=` returns it to ADVISORY_ONLY (both OWNER only). The engine's refusal
 * answers with its rule's code; every change and refusal is audited.
 */
fun Route.hqControlRoutes(conductor: ConductorOperatingEngine, authorizer: HqAccessAuthorizer, audit: SecurityAuditService) {
    /** Runs [block] and audits it; a refusal is answered here (null), a result is the caller's to answer. */
    suspend fun <T> RoutingContext.change(context: HqAccessContext, type: SecurityAuditType, action: String, target: String?, block: () -> T): T? {
        // Only the engine's policy refusal is caught; any other exception propagates without an
        // audit record.
        val result = try {
            block()
        } catch (denied: ConductorPolicyDeniedException) {
            // The refusal is audited with its rule code as detail before the client is answered.
            audit.record(type, context.tenantId, userId = context.human.userId, actionType = action, target = target, result = AuditResult.DENIED, detail = denied.code)
            // OWNER_REQUIRED and SELF_PROMOTION_FORBIDDEN map to 403, UNKNOWN_EXECUTIVE to 404,
            // REASON_REQUIRED to 400; any other code is 409.
            val status = when (denied.code) {
                "OWNER_REQUIRED", "SELF_PROMOTION_FORBIDDEN" -> HttpStatusCode.Forbidden
                "UNKNOWN_EXECUTIVE" -> HttpStatusCode.NotFound
                "REASON_REQUIRED" -> HttpStatusCode.BadRequest
                else -> HttpStatusCode.Conflict
            }
            call.respond(status, ErrorResponse(denied.code, denied.message ?: denied.code))
            // Null tells the route the response is already sent, so its ?.let answers nothing
            // further.
            return null
        }
        // Success is audited only after block returns, so a change that throws leaves no success
        // record.
        audit.record(type, context.tenantId, userId = context.human.userId, actionType = action, target = target, result = AuditResult.SUCCESS)
        return result
    }
    post("/api/hq/control/kill-switch") {
        withHqAccess(authorizer) { context ->
            val request = call.receive<ConductorKillSwitchRequest>()
            // Lifting the freeze needs the fresh step-up that /api/security/kill-switch/lift asks for.
            if (!request.active && !Caller(call, audit).steppedUp("executive freeze lift")) return@withHqAccess
            // The action name follows request.active; the target is null since the freeze is not
            // tied to one executive.
            change(context, SecurityAuditType.KILL_SWITCH, if (request.active) "ENGAGE_EXECUTIVE_FREEZE" else "LIFT_EXECUTIVE_FREEZE", null) {
                // The roles are the stored staff roles granted by withHqAccess, not the caller's
                // own, so OWNER checks in the engine see those.
                conductor.updateKillSwitch(context.tenantId, ActorKind.HUMAN_ADMIN, context.human.roleMemberships.toSet(), context.human.userId, request)
            }?.let { call.respond(it) }
        }
    }
    post("/api/hq/control/operating-levels/{executiveId}") {
        withHqAccess(authorizer) { context ->
            val executiveId = call.parameters["executiveId"].orEmpty()
            // A missing executiveId reaches the engine as an empty string, left for it to refuse.
            val request = call.receive<ExecutiveOperatingLevelUpdateRequest>()
            // The audit action embeds the requested level, as OPERATING_LEVEL_ followed by the
            // level's name.
            change(context, SecurityAuditType.AUTONOMY_CHANGE, "OPERATING_LEVEL_${request.targetLevel}", executiveId) {
                conductor.updateOperatingLevel(context.tenantId, executiveId, ActorKind.HUMAN_ADMIN, context.human.roleMemberships.toSet(), context.human.userId, request)
            }?.let { call.respond(it) }
        }
    }
    post("/api/hq/control/operating-levels/{executiveId}/rollback") {
        withHqAccess(authorizer) { context ->
            val executiveId = call.parameters["executiveId"].orEmpty()
            // A missing reason is sent as an empty string; an engine refusal with REASON_REQUIRED
            // answers 400.
            val reason = call.request.queryParameters["reason"].orEmpty()
            change(context, SecurityAuditType.AUTONOMY_CHANGE, "OPERATING_LEVEL_ROLLBACK", executiveId) {
                conductor.rollbackToAdvisory(context.tenantId, executiveId, context.human.roleMemberships.toSet(), context.human.userId, reason)
            }?.let { call.respond(it) }
        }
    }
}
