package app.host.security

import app.host.governance.KillSwitchRegistry
import app.host.persistence.TenantMembershipRepository
import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AuthorityIssuer
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import app.shared.domain.TenantMembership
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.post
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

@Serializable
data class EngageKillSwitchRequest(val switch: String, val reason: String, val tenantIds: List<String> = emptyList())

@Serializable
data class EngageKillSwitchResponse(val freezeId: String, val switch: String, val status: String)

/** [switch] names a kill switch (every active freeze of it is lifted) or one freeze id. */
@Serializable
data class LiftKillSwitchRequest(val switch: String, val reason: String? = null)

@Serializable
data class LiftKillSwitchResponse(val switch: String, val liftedFreezeIds: List<String>)

/** AUTONOMY_LEVEL and AUTONOMY both change an executive's autonomy; MANDATE changes what it is for. */
@Serializable
enum class GovernanceChangeKind {
    AUTONOMY_LEVEL, AUTONOMY, MANDATE;

    val changesAutonomy: Boolean get() = this != MANDATE
}

@Serializable
data class GovernanceChangeRequest(val kind: GovernanceChangeKind, val target: String, val detail: String)

@Serializable
data class GovernanceChangeResponse(val kind: GovernanceChangeKind, val target: String, val accepted: Boolean)

/** [scope] `memberships` exports who is a member with which roles; `audit-trail` the tenant's security audit records. */
@Serializable
data class DataExportRequest(val tenantId: String, val scope: String = "memberships")

/** One security audit record as a tenant's data export carries it. */
@Serializable
data class AuditTrailEntry(val seq: Long, val type: String, val userId: String?, val result: String, val recordedAt: String, val detail: String?)

/** A tenant's personal data held by the security area, for the requested scope. */
@Serializable
data class DataExportResponse(
    val tenantId: String,
    val exportedCount: Int,
    val memberships: List<TenantMembership>,
    val auditTrail: List<AuditTrailEntry> = emptyList(),
)

/** How old a step-up may be when it authorizes lifting a freeze or changing governance. */
private const val STEP_UP_WINDOW_SECONDS = 300L

/**
 * Kill switches, governance changes and tenant data export. Every allowed or denied action leaves
 * its own audit record (sign-ins are audited by `protectRoutes`). Engaging a
 * freeze needs an approving role; lifting one or changing governance also needs a fresh step-up;
 * export is limited to the caller's own tenant: on a hosted host ([tenantResolver]) a tenant the
 * membership store makes the caller a member of, with that membership's roles, never the token's.
 * Mounted at `/api/security`, below an audited `protectRoutes`.
 */
fun Route.securityGovernanceRoutes(
    audit: SecurityAuditService,
    killSwitches: KillSwitchRegistry,
    memberships: TenantMembershipRepository,
    tenantResolver: ProductionTenantResolver? = null,
) {
    // Authorization runs before the body is read, so an unauthorized caller gets 403 and a denial
    // record even when its body is malformed.
    post("/kill-switch/engage") {
        val guard = Caller(call, audit)
        if (!guard.mayApprove("kill-switch engage")) return@post
        val request = call.receive<EngageKillSwitchRequest>()
        // The switch must match a KillSwitch entry name exactly, case included; anything else is
        // 400 and leaves no audit record.
        val switch = KillSwitch.entries.firstOrNull { it.name == request.switch }
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("UNKNOWN_KILL_SWITCH", "No kill switch ${request.switch}"))
        val record = killSwitches.engage(switch, request.reason, AuthorityIssuer.OPERATOR, request.tenantIds)
        guard.record(SecurityAuditType.KILL_SWITCH, AuditResult.SUCCESS, target = switch.name, detail = "engaged ${switch.name}: ${request.reason}")
        call.respond(EngageKillSwitchResponse(record.freezeId, switch.name, record.status.name))
    }

    post("/kill-switch/lift") {
        val guard = Caller(call, audit)
        // Both checks audit and answer 403 themselves, so the route only returns. A stale step-up
        // is recorded before the body is read and carries no target.
        if (!guard.mayApprove("kill-switch lift") || !guard.steppedUp("kill-switch lift")) return@post
        val request = call.receive<LiftKillSwitchRequest>()
        val reason = request.reason ?: "lifted by ${guard.human.userId}"
        // A value that is neither an engaged switch name nor an engaged freeze id lifts nothing.
        // The answer is still 200 with an empty list, and it is still audited, with "(0 active)".
        val lifted = killSwitches.state().engaged
            .filter { it.switch.name == request.switch || it.freezeId == request.switch }
            .map { killSwitches.lift(it.freezeId, AuthorityIssuer.OPERATOR, reason).freezeId }
        guard.record(SecurityAuditType.KILL_SWITCH, AuditResult.SUCCESS, target = request.switch, detail = "lifted ${request.switch} (${lifted.size} active): $reason")
        call.respond(LiftKillSwitchResponse(request.switch, lifted))
    }

    post("/governance/change") {
        val guard = Caller(call, audit)
        // The body is read before the step-up check so that a denied change can be audited with
        // its target and kind.
        if (!guard.mayApprove("governance change")) return@post
        val request = call.receive<GovernanceChangeRequest>()
        if (!guard.steppedUp("governance change")) {
            guard.record(SecurityAuditType.GOVERNANCE_CHANGE, AuditResult.DENIED, target = request.target, detail = "${request.kind} without step-up")
            return@post
        }
        guard.record(
            SecurityAuditType.GOVERNANCE_CHANGE, AuditResult.SUCCESS, target = request.target, detail = "${request.kind}: ${request.detail}",
            autonomyAction = AutonomyAction.AC.takeIf { request.kind.changesAutonomy },
        )
        // An autonomy change leaves two success records, GOVERNANCE_CHANGE and AUTONOMY_CHANGE. A
        // MANDATE change leaves only the first.
        if (request.kind.changesAutonomy) {
            guard.record(SecurityAuditType.AUTONOMY_CHANGE, AuditResult.SUCCESS, target = request.target, detail = request.detail, autonomyAction = AutonomyAction.AC)
        }
        call.respond(GovernanceChangeResponse(request.kind, request.target, accepted = true))
    }

    post("/data-export") {
        val guard = Caller(call, audit)
        val request = call.receive<DataExportRequest>()
        // On a hosted host the roles come from the stored membership for the requested tenant.
        // With no such membership, the token's roles stay, but the caller has no tenant
        // memberships.
        val exporter = if (tenantResolver == null) guard.human
            else tenantResolver.member(guard.human, request.tenantId) ?: guard.human.copy(tenantMemberships = emptyList())
        if (exporter.roleMemberships.none { it == HumanRole.OWNER || it == HumanRole.OPERATOR || it == HumanRole.AUDITOR }) {
            return@post guard.deny(PolicyViolationKind.UNTRUSTED_OPERATION_DENIED, "data export by a role that may not export")
        }
        if (!exporter.isMemberOf(request.tenantId)) {
            return@post guard.deny(PolicyViolationKind.CROSS_TENANT_ACCESS, "cross-tenant export of ${request.tenantId} denied", "CROSS_TENANT")
        }
        // Scope is checked only after both authorization checks, so an unknown scope from an
        // unauthorized caller is 403, not 400.
        if (request.scope != "memberships" && request.scope != "audit-trail") {
            return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("UNKNOWN_EXPORT_SCOPE", "No export scope ${request.scope}"))
        }
        val members = if (request.scope == "memberships") memberships.membershipsForTenant(request.tenantId) else emptyList()
        val trail = if (request.scope == "audit-trail") {
            audit.listForTenant(request.tenantId).map {
                AuditTrailEntry(it.seq, it.type.name, it.userId, it.result.name, it.recordedAt.toString(), it.detail)
            }
        } else {
            emptyList()
        }
        // Both export records are filed under the exported tenant, not the caller's first tenant
        // as Caller records are.
        audit.record(SecurityAuditType.TENANT_ACCESS, request.tenantId, userId = guard.human.userId, actionType = "DATA_EXPORT", result = AuditResult.SUCCESS)
        audit.record(
            SecurityAuditType.DATA_EXPORT, request.tenantId, userId = guard.human.userId, result = AuditResult.SUCCESS,
            detail = "exported ${members.size + trail.size} ${request.scope} records", gdprRequestType = GdprRequestType.EXPORT,
        )
        // Only one of the two lists is filled for a scope, so the count is that list's size, e.g.
        // 4 memberships + 0 trail entries = 4.
        call.respond(DataExportResponse(request.tenantId, members.size + trail.size, members, trail))
    }
}

/** The signed-in caller of one request, with the checks that answer 403 and audit. */
internal class Caller(private val call: RoutingCall, private val audit: SecurityAuditService) {
    /**
     * Failing here throws instead of answering 401, because this route group expects protectRoutes
     * to have admitted every caller.
     */
    val human: AuthenticatedHuman = checkNotNull(call.securityPrincipal) { "security routes must be installed below protectRoutes" }.human
    /**
     * Every record this Caller writes is filed under the caller's first tenant membership, or
     * under "_default" when there is none.
     */
    private val tenant = human.tenantMemberships.firstOrNull() ?: "_default"

    fun record(
        type: SecurityAuditType,
        result: AuditResult,
        target: String? = null,
        detail: String? = null,
        autonomyAction: AutonomyAction? = null,
    ) = audit.record(type, tenant, userId = human.userId, target = target, result = result, detail = detail, autonomyAction = autonomyAction)

    suspend fun deny(kind: PolicyViolationKind, detail: String, code: String = "FORBIDDEN") {
        audit.record(SecurityAuditType.POLICY_DENIAL, tenant, userId = human.userId, result = AuditResult.DENIED, detail = detail, policyViolation = kind)
        call.respond(HttpStatusCode.Forbidden, ErrorResponse(code, detail))
    }

    suspend fun mayApprove(operation: String): Boolean {
        if (human.roleMemberships.any { it.mayApproveConsequential }) return true
        deny(PolicyViolationKind.UNTRUSTED_OPERATION_DENIED, "$operation needs an owner or operator")
        return false
    }

    suspend fun steppedUp(operation: String): Boolean {
        val at = human.stepUpAuthAt
        val now = Clock.System.now()
        // The step-up must be MFA-verified, must not lie in the future, and may be at most 300
        // whole seconds old. Sub-second parts are dropped, so a step-up 300.9 s ago still counts
        // as fresh and one 301 s ago does not.
        val fresh = human.mfaVerified && at != null && at <= now && now.epochSeconds - at.epochSeconds <= STEP_UP_WINDOW_SECONDS
        // Both outcomes are audited, so a successful lift or change is preceded by a STEP_UP_AUTH
        // record.
        record(SecurityAuditType.STEP_UP_AUTH, if (fresh) AuditResult.SUCCESS else AuditResult.DENIED, detail = operation)
        if (!fresh) call.respond(HttpStatusCode.Forbidden, ErrorResponse("STEP_UP_REQUIRED", "$operation needs a fresh step-up"))
        return fresh
    }
}

// --- founder hq ---

/**
 * Founder HQ's kill switches (`/api/security/kill-switch/engage`) for the staff [hqAuthorizer]
 * admits: no signed-in caller is 401, one outside the HQ tenant 403, and engaging needs an
 * approving role (owner or operator) in the HQ tenant's stored membership. A request's
 * [EngageKillSwitchRequest.tenantIds] scope the freeze (none: host-wide). Each outcome is audited
 * under [policyVersion].
 */
fun Route.securityGovernanceRoutes(
    killSwitches: KillSwitchRegistry,
    audit: SecurityAuditService,
    policyVersion: String,
    hqAuthorizer: app.host.hq.HqAccessAuthorizer,
) {
    post("/api/security/kill-switch/engage") {
        // An unauthenticated call is answered 401 without any audit record.
        val human = call.securityPrincipal?.human
            ?: return@post call.respond(HttpStatusCode.Unauthorized, ErrorResponse("AUTHENTICATION_REQUIRED", "Sign in first"))
        // Any resolution other than Granted counts as no HQ access.
        val granted = hqAuthorizer.resolve(human) as? app.host.hq.HqAccessResolution.Granted
        if (granted == null || granted.roles.none { it.mayApproveConsequential }) {
            // A denial is filed under the HQ tenant when access was granted, otherwise under the
            // caller's first tenant, otherwise under "unknown".
            audit.record(SecurityAuditType.KILL_SWITCH, granted?.tenantId ?: human.tenantMemberships.firstOrNull() ?: "unknown", userId = human.userId,
                actionType = "KILL_SWITCH_ENGAGE", policyVersion = policyVersion, result = AuditResult.DENIED, detail = "not an approving HQ member")
            return@post call.respond(HttpStatusCode.Forbidden, ErrorResponse("HQ_ACCESS_DENIED", "Kill switches need an owner or operator of Founder HQ"))
        }
        val request = call.receive<EngageKillSwitchRequest>()
        val switch = KillSwitch.entries.firstOrNull { it.name == request.switch }
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("UNKNOWN_KILL_SWITCH", "No kill switch ${request.switch}"))
        val record = killSwitches.engage(switch, request.reason, AuthorityIssuer.OPERATOR, request.tenantIds)
        // From here on, granted is non-null, since the null case returned above.
        audit.record(SecurityAuditType.KILL_SWITCH, granted.tenantId, userId = human.userId, actionType = "KILL_SWITCH_ENGAGE", target = switch.name,
            policyVersion = policyVersion, result = AuditResult.SUCCESS, detail = "engaged ${switch.name}: ${request.reason}")
        call.respond(EngageKillSwitchResponse(record.freezeId, switch.name, record.status.name))
    }
}
