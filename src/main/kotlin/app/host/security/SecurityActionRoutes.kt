package app.host.security

import app.host.executive.WorkItemExecutorService
import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AutoLevel
import app.shared.domain.ClassifiedAction
import app.shared.domain.Id
import app.shared.domain.ProposedAction
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.post
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

/**
 * An executive's proposed action as a client submits it. [requestedRisk] is only the caller's
 * claim: the server classifies the action itself and never lowers the class below what the
 * action implies. [financialImpact] is the money the action would commit, if any.
 */
@Serializable
data class ClassifyActionRequest(
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val targetRef: String,
    val payloadHash: String,
    val reason: String,
    val reversible: Boolean = false,
    val requestedRisk: ActionRiskClass,
    val financialImpact: Double? = null,
    /** Whether a human, not an executive, started the action (a record for the audit; the class is the server's). */
    val humanInitiated: Boolean = false,
)

/** The server-issued classification; only its [classificationId] can later be approved or executed. */
@Serializable
data class ClassifyActionResponse(
    val classificationId: String,
    val tenantId: String,
    val executiveId: String,
    val riskClass: ActionRiskClass,
    val requiresApproval: Boolean,
    val requiresStepUp: Boolean,
    val reversible: Boolean,
    val policyVersion: String,
)

/** Approve a classification the server issued, or grant an approval the server requested ([approvalId]). */
@Serializable
data class GrantApprovalRequest(val classificationId: String? = null, val approvalId: String? = null)

@Serializable
data class GrantApprovalResponse(val approvalId: String, val state: ApprovalBindingState, val binding: ApprovalBinding)

/**
 * Run a classified action at [requestedLevel] of autonomy, consuming [approvalId] when the action
 * needs one. [idempotencyKey] names the run: the same key answers the same result again.
 */
@Serializable
data class ExecuteActionRequest(
    val classificationId: String,
    val requestedLevel: AutoLevel,
    val approvalId: String?,
    val idempotencyKey: String,
)

@Serializable
data class ExecuteActionResponse(
    val allowed: Boolean,
    val classificationId: String,
    val runId: String,
    val riskClass: ActionRiskClass,
    val approvalId: String? = null,
)

/**
 * The action path an executive's work goes through: classify -> approve -> execute. The server
 * classifies with [policyEngine] and keeps what it issued, so a classification the client made up
 * is refused; a human grants approvals by role and step-up; execution is re-authorized by
 * [guard] at that moment (kill switches, autonomy level, a fresh single-use approval). Every
 * step, allowed or denied, is written to [audit] under the action's tenant. Mounted below
 * `protectRoutes`, which supplies the signed-in caller.
 *
 * With a [tenantResolver] (hosted), the tenant a request names is only an input: the caller's
 * tenant, roles and membership come from the membership store for the directory it signed in
 * from, and a request without a tenant gets the caller's one membership. Without one (the local
 * host) the caller's verified sign-in memberships decide.
 */
fun Route.securityActionRoutes(
    policyEngine: DeterministicPolicyEngine,
    guard: MultiAgentGuard,
    audit: SecurityAuditService,
    tenantResolver: ProductionTenantResolver? = null,
    executor: WorkItemExecutorService? = null,
) {
    // Server-issued classifications, kept only as long as this routing tree lives. After a restart
    // every earlier classificationId is unknown and is refused by both grant and execute.
    val issued = ConcurrentHashMap<String, ClassifiedAction>()
    // The key is the pair (classificationId, idempotencyKey), so reusing a key on a different
    // classification is a separate run. Only allowed runs are stored, so a denied request is
    // re-authorized in full on retry.
    val runs = ConcurrentHashMap<Pair<String, String>, ExecuteActionResponse>()

    // Runs a stored work item through the executor's gates and validation; only the public
    // validation and the text it allows leave the host.
    post("/api/security/work-items/{id}/execute") {
        val caller = ActionCaller(call, audit, policyEngine.policyVersion, tenantResolver)
        val request = call.receive<ExecuteWorkItemRequest>()
        // Tenant membership is checked before the executor is looked at, so a non-member gets 403
        // even on a host without an executor.
        val (tenantId, _) = caller.inTenant(request.tenantId) ?: return@post
        val workItemId = call.parameters["id"].orEmpty()
        if (executor == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("EXECUTOR_UNAVAILABLE", "No work-item executor is configured"))
            return@post
        }
        // The request's tenantId is not used for the run. The resolved tenant and the signed-in
        // user are passed, so a work item runs only under a tenant the caller belongs to.
        val (status, response) = when (val result = executor.execute(Id(workItemId), tenantId, caller.human.userId)) {
            is WorkItemExecutorService.ExecutionResult.Completed ->
                HttpStatusCode.OK to ExecuteWorkItemResponse(workItemId, "COMPLETED", result.output, result.validation)
            is WorkItemExecutorService.ExecutionResult.AwaitingApproval ->
                HttpStatusCode.Accepted to ExecuteWorkItemResponse(workItemId, "AWAITING_APPROVAL", approvalId = result.approvalId)
            is WorkItemExecutorService.ExecutionResult.Blocked ->
                HttpStatusCode.Conflict to ExecuteWorkItemResponse(workItemId, "BLOCKED", reason = result.reason)
            is WorkItemExecutorService.ExecutionResult.Failed ->
                HttpStatusCode.BadGateway to ExecuteWorkItemResponse(workItemId, "FAILED", reason = result.reason)
        }
        // Every run is audited under its tenant; the record names the outcome, never the output.
        val (auditType, auditResult) = when (response.status) {
            "COMPLETED" -> SecurityAuditType.ACTION_EXECUTION to AuditResult.SUCCESS
            "AWAITING_APPROVAL" -> SecurityAuditType.ACTION_PROPOSAL to AuditResult.SUCCESS
            "FAILED" -> SecurityAuditType.ACTION_FAILURE to AuditResult.FAILURE
            else -> SecurityAuditType.POLICY_DENIAL to AuditResult.DENIED
        }
        // A BLOCKED outcome is audited as a policy denial. The detail names only the status and
        // reason; the output is never written.
        audit.record(
            auditType, tenantId, userId = caller.human.userId, actionType = "WORK_ITEM_EXECUTE", target = workItemId,
            policyVersion = policyEngine.policyVersion, result = auditResult,
            detail = listOfNotNull("status=${response.status}", response.reason?.let { "reason=$it" }).joinToString("; "),
        )
        call.respond(status, response)
    }

    // The classification carries the resolved tenant, not the tenant the client named. Later grant
    // and execute steps check membership against it.
    post("/api/security/actions/classify") {
        val caller = ActionCaller(call, audit, policyEngine.policyVersion, tenantResolver)
        val request = call.receive<ClassifyActionRequest>()
        val (tenantId, _) = caller.inTenant(request.tenantId) ?: return@post
        val classified = policyEngine.classify(
            ProposedAction(
                executiveId = request.executiveId,
                tenantId = tenantId,
                actionType = request.actionType,
                target = request.targetRef,
                contentHash = request.payloadHash,
                justificationRef = request.reason,
                reversibilitySignal = request.reversible,
                actionClassRequested = request.requestedRisk,
                createdAt = policyEngine.now(),
                financialImpact = request.financialImpact,
            ),
        )
        // Stored before responding, so the id the client receives is already known to grant and
        // execute.
        issued[classified.classificationId] = classified
        caller.record(
            SecurityAuditType.ACTION_PROPOSAL, classified, AuditResult.SUCCESS,
            "classificationId=${classified.classificationId}; requested=${request.requestedRisk}; riskClass=${classified.riskClass}",
        )
        call.respond(
            ClassifyActionResponse(
                classified.classificationId, classified.tenantId, classified.executiveId, classified.riskClass,
                classified.requiresApproval, classified.requiresStepUp, classified.reversible, classified.policyVersion,
            ),
        )
    }

    post("/api/security/approvals/grant") {
        val caller = ActionCaller(call, audit, policyEngine.policyVersion, tenantResolver)
        val request = call.receive<GrantApprovalRequest>()
        val now = policyEngine.now()
        val classificationId = request.classificationId
        val approvalId = request.approvalId
        // When both ids are sent, classificationId wins and approvalId is ignored.
        val (tenantId, result) = when {
            classificationId != null -> {
                // An unknown classification gets 404, audited under the caller's home tenant
                // because no tenant is known for it.
                val classified = issued[classificationId]
                    ?: return@post caller.refuse(HttpStatusCode.NotFound, "CLASSIFICATION_NOT_FOUND", "No classification $classificationId")
                // Membership is checked against the classification's own tenant. The returned
                // member, with its roles in that tenant, is the approver the policy engine judges.
                val (tenant, approver) = caller.inTenant(classified.tenantId) ?: return@post
                tenant to policyEngine.grantApproval(classified, approver, now)
            }
            approvalId != null -> {
                // Another tenant's request reads as unknown, so its existence is not revealed.
                val requested = policyEngine.approvalStore.find(approvalId)
                // The check is quiet, so a caller outside the request's tenant gets the same 404
                // as for an id that does not exist, with no cross-tenant 403 audited.
                val member = requested?.let { caller.inTenant(it.tenantId, quiet = true) }
                if (requested == null || member == null) {
                    return@post caller.refuse(HttpStatusCode.NotFound, "APPROVAL_NOT_FOUND", "No approval request $approvalId")
                }
                // The grant is decided with the caller's roles in the request's tenant.
                member.first to policyEngine.grantRequested(requested, member.second, now)
            }
            else -> return@post caller.refuse(HttpStatusCode.BadRequest, "INVALID_REQUEST", "Name a classificationId or an approvalId")
        }
        when (result) {
            is ApprovalGrantResult.Granted -> {
                val binding = result.approval
                audit.record(
                    SecurityAuditType.APPROVAL_GRANT, tenantId, userId = caller.human.userId, executiveId = binding.agentId,
                    actionType = binding.actionClass, target = binding.targetScope, policyVersion = binding.policyVersion,
                    result = AuditResult.SUCCESS,
                    detail = "approvalId=${binding.approvalId}; riskClass=${binding.riskClass}; stepUp=${binding.stepUpAuthStatus}",
                )
                call.respond(GrantApprovalResponse(binding.approvalId, binding.state, binding))
            }
            is ApprovalGrantResult.Rejected -> {
                // A refused grant is audited with whichever ids were sent and the engine's reason.
                audit.record(
                    SecurityAuditType.APPROVAL_DENIAL, tenantId, userId = caller.human.userId, policyVersion = policyEngine.policyVersion,
                    result = AuditResult.DENIED,
                    detail = listOfNotNull(classificationId?.let { "classificationId=$it" }, approvalId?.let { "approvalId=$it" }, "reason=${result.reason}")
                        .joinToString("; "),
                )
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("APPROVAL_DENIED", "Approval refused: ${result.reason}"))
            }
        }
    }

    post("/api/security/actions/execute") {
        val caller = ActionCaller(call, audit, policyEngine.policyVersion, tenantResolver)
        val request = call.receive<ExecuteActionRequest>()
        val classified = issued[request.classificationId]
        // No classification means no tenant to audit under, so the denial goes to the caller's
        // home tenant.
        if (classified == null) {
            caller.recordDenial(caller.homeTenant, "classificationId=${request.classificationId}; code=SERVER_ISSUED_CLASSIFICATION_REQUIRED")
            return@post call.respond(
                HttpStatusCode.Forbidden,
                ErrorResponse("REAUTH_DENIED", "SERVER_ISSUED_CLASSIFICATION_REQUIRED: this server never issued ${request.classificationId}"),
            )
        }
        // Membership is checked before the replay below, so a caller from another tenant cannot
        // read a stored run by guessing its key.
        caller.inTenant(classified.tenantId) ?: return@post
        // A repeated (classificationId, idempotencyKey) returns the stored response without asking
        // the guard again.
        runs[request.classificationId to request.idempotencyKey]?.let { return@post call.respond(it) }
        val decision = guard.reauthorizeAtExecution(
            MultiAgentGuard.AgentRef(classified.executiveId, classified.tenantId), classified,
            request.requestedLevel, request.approvalId, request.idempotencyKey,
        )
        if (!decision.allowed) {
            // Either part may be null; the code and reason are joined with a space.
            val why = listOfNotNull(decision.denialCode, decision.denialReason).joinToString(" ")
            caller.record(
                SecurityAuditType.POLICY_DENIAL, classified, AuditResult.DENIED,
                "classificationId=${classified.classificationId}; runId=${request.idempotencyKey}; code=$why",
            )
            return@post call.respond(HttpStatusCode.Forbidden, ErrorResponse("REAUTH_DENIED", "Execution refused: $why"))
        }
        val response = ExecuteActionResponse(
            true, classified.classificationId, request.idempotencyKey, classified.riskClass,
            request.approvalId.takeIf { classified.requiresApproval },
        )
        // Stored only after the guard allowed it.
        runs[request.classificationId to request.idempotencyKey] = response
        caller.record(
            SecurityAuditType.ACTION_EXECUTION, classified, AuditResult.SUCCESS,
            "classificationId=${classified.classificationId}; runId=${request.idempotencyKey}; level=${request.requestedLevel}",
        )
        call.respond(response)
    }
}

/** The signed-in human behind one action-path request, with the tenant check and audit helpers. */
private class ActionCaller(
    private val call: RoutingCall,
    private val audit: SecurityAuditService,
    private val policyVersion: String,
    private val tenantResolver: ProductionTenantResolver?,
) {
    /**
     * Fails with an IllegalStateException when no principal is attached, meaning the routes were
     * mounted outside protectRoutes.
     */
    val human: AuthenticatedHuman = checkNotNull(call.securityPrincipal) { "security routes must be installed below protectRoutes" }.human
    /**
     * Used only as the audit tenant for refusals that have no known tenant. It is "unknown" when
     * the caller holds no membership.
     */
    val homeTenant: String = human.tenantMemberships.firstOrNull() ?: "unknown"

    /**
     * The tenant this request acts in and the caller as a member of it (its roles there), or null
     * after refusing (403 `NO_TENANT`, audited as cross-tenant access under the named tenant).
     * [requested] blank means "not named". With [quiet] the refusal is left to the caller.
     */
    suspend fun inTenant(requested: String, quiet: Boolean = false): Pair<String, AuthenticatedHuman>? {
        // A blank or whitespace-only tenant counts as not named.
        val named = requested.takeIf(String::isNotBlank)
        val resolved: Pair<String, AuthenticatedHuman>? = if (tenantResolver != null) {
            // single() throws unless the resolved member holds exactly one membership.
            tenantResolver.member(human, named)?.let { it.tenantMemberships.single() to it }
        } else {
            // With no tenant named and more than one membership, nothing is chosen and the request
            // is refused.
            val tenant = named ?: human.tenantMemberships.singleOrNull()
            tenant?.takeIf(human::isMemberOf)?.let { it to human }
        }
        // A quiet refusal writes no audit row and sends no response.
        if (resolved != null || quiet) return resolved
        // The denial is filed under the named tenant, so that tenant's log shows the attempt. It
        // falls back to the home tenant when none was named.
        audit.record(
            SecurityAuditType.POLICY_DENIAL, named ?: homeTenant, userId = human.userId, target = named, policyVersion = policyVersion,
            result = AuditResult.DENIED, detail = "cross-tenant action request for ${named ?: "no tenant"} denied",
            policyViolation = PolicyViolationKind.CROSS_TENANT_ACCESS,
        )
        call.respond(HttpStatusCode.Forbidden, ErrorResponse("NO_TENANT", "No membership in the requested tenant"))
        return null
    }

    fun record(type: SecurityAuditType, action: ClassifiedAction, result: AuditResult, detail: String) = audit.record(
        type, action.tenantId, userId = human.userId, executiveId = action.executiveId, actionType = action.actionType,
        target = action.target, policyVersion = policyVersion, result = result, detail = detail,
    )

    fun recordDenial(tenantId: String, detail: String) = audit.record(
        SecurityAuditType.POLICY_DENIAL, tenantId, userId = human.userId, policyVersion = policyVersion, result = AuditResult.DENIED, detail = detail,
    )

    /**
     * Only the code is audited; the message, which may repeat the client's ids, goes to the client
     * alone.
     */
    suspend fun refuse(status: HttpStatusCode, code: String, message: String) {
        recordDenial(homeTenant, "code=$code")
        call.respond(status, ErrorResponse(code, message))
    }
}
