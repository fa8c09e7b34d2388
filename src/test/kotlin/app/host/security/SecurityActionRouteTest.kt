/*
 * Drives the security HTTP routes end to end inside an in-process Ktor test application, checking
 * classification, approval grants and action execution together. Each test calls boot, which
 * creates its own in-memory approval store and audit service, optionally seeds the store, installs
 * the security module for a chosen principal, and hands the test body a JSON client plus the audit
 * service. Chained tests depend on call order: the classificationId from the classify response
 * feeds the grant request, and the approvalId returned by grant feeds execute. Each test checks
 * status codes, error codes and message fragments, then queries the audit service to confirm the
 * matching event was recorded.
 */
package app.host.security

import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.StepUpAuthStatus
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

/**
 * Route-level tests for the end-to-end security action path
 * (classify -> approve -> execute). Covers these negative-test classes at the
 * route layer:
 *  - classifier calibration: deterministic engine never downgrades
 *  - autonomy violation: execution without an approval for a consequential
 *    action fails closed
 *  - self-approval: the requesting executive gains no authority
 *  - freshness/replay: a consumed single-use approval is rejected
 *  - role separation: an advisor cannot grant consequential approval
 * Audit events are checked through the injected SecurityAuditService.
 */
class SecurityActionRouteTest {
    /**
     * Captured once per test instance, since JUnit 5 creates a fresh instance for each test method
     * by default; every session expiry and seeded binding expiry is measured from this instant, so
     * they stay in the future for the short run of a test.
     */
    private val now = Clock.System.now()

    /**
     * The owner has OWNER and a satisfied step-up, so mfaVerified is true and stepUpAuthAt is now;
     * the successful grant and execute tests rely on both.
     */
    private val owner = human("owner-1", setOf(HumanRole.OWNER), listOf("nettstay"), stepUpSatisfied = true)
    /**
     * The advisor has only ADVISOR_VIEWER and no step-up, so mfaVerified is false and stepUpAuthAt
     * is null; the denial tests use this principal.
     */
    private val advisor = human("advisor-1", setOf(HumanRole.ADVISOR_VIEWER), listOf("nettstay"), stepUpSatisfied = false)

    /**
     * One flag drives both mfaVerified and stepUpAuthAt, so a built human is either stepped up at
     * now or has neither; displayName reuses the id, and the session ends 3600 seconds after now.
     */
    private fun human(
        id: String,
        roles: Set<HumanRole>,
        tenantIds: List<String>,
        stepUpSatisfied: Boolean
    ) = AuthenticatedHuman(
        userId = id,
        displayName = id,
        identityProvider = "stub-idp",
        tenantMemberships = tenantIds,
        roleMemberships = roles.toList(),
        sessionExpiresAt = now.plusSeconds(3600),
        mfaVerified = stepUpSatisfied,
        stepUpAuthAt = if (stepUpSatisfied) now else null
    )

    /**
     * prepare runs against the store before the module is installed, and the default no-op leaves
     * the store empty; returning testApplication's result lets test methods be single expressions.
     */
    private fun boot(
        principal: AuthenticatedHuman?,
        prepare: (SqliteApprovalBindingStore) -> Unit = {},
        block: suspend (HttpClient, SecurityAuditService) -> Unit
    ) = testApplication {
        val store = SqliteApprovalBindingStore.inMemory()
        val audit = SecurityAuditService.inMemory()
        // Seeding happens here, before any request is sent, so a route can find a binding that the
        // test stored directly rather than one created through the grant flow.
        prepare(store)
        // A null principal boots the routes without an authenticated session.
        application {
            securityTestModule(principal, store, audit)
        }
        // ContentNegotiation with JSON lets setBody serialize the request data classes and lets
        // body<T>() decode both success payloads and ErrorResponse.
        val client = createClient {
            install(ContentNegotiation) { json() }
        }
        block(client, audit)
    }

    /**
     * Adds whole seconds through epoch milliseconds, so 3600 becomes 3,600,000 ms; any
     * sub-millisecond part of the receiver is dropped.
     */
    private fun Instant.plusSeconds(seconds: Long): Instant = Instant.fromEpochMilliseconds(this.toEpochMilliseconds() + seconds * 1000)

    /**
     * Only risk, tenant, executive and reversibility vary between tests; action type, target,
     * payload hash and reason are fixed, and financialImpact is set through copy where a test
     * needs it.
     */
    private fun classifyReq(
        requestedRisk: ActionRiskClass,
        tenantId: String = "nettstay",
        executiveId: String = "exec-cfo",
        reversible: Boolean = true
    ) = ClassifyActionRequest(
        executiveId = executiveId,
        tenantId = tenantId,
        actionType = "commit.checkpoint",
        targetRef = "repo/colter#main",
        payloadHash = "sha256:abc",
        reason = "persistence",
        reversible = reversible,
        requestedRisk = requestedRisk
    )

    @Test
    fun classifier_raises_risk_when_LLM_downgrades_a_material_action() = boot(owner) { client, audit ->
        // Advisory says READ_ONLY but action writes state and is not reversible
        // and moves money. The engine must NOT honor the downgrade.
        val res = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            // The request pairs a READ_ONLY claim with reversible = false and a financialImpact of
            // 500.0, so the claimed class contradicts the action's traits.
            setBody(classifyReq(requestedRisk = ActionRiskClass.READ_ONLY, reversible = false).copy(financialImpact = 500.0))
        }
        assertEquals(HttpStatusCode.OK, res.status)
        val body = res.body<ClassifyActionResponse>()
        // Only a rank above READ_ONLY is required, so any stricter class the engine picks passes
        // this check.
        assertTrue(
            body.riskClass.rank > ActionRiskClass.READ_ONLY.rank,
            "engine must not let the LLM downgrade; got ${body.riskClass}"
        )
        assertTrue(body.requiresApproval, "consequential actions require approval")
        // Audit carries a classification event.
        val rows = audit.listForTenant("nettstay", limit = 50)
        assertTrue(rows.any { it.type == SecurityAuditType.ACTION_PROPOSAL }, "classification was audited")
    }

    @Test
    fun owner_with_step_up_MFA_can_grant_approval_for_material_action() = boot(owner) { client, audit ->
        val classify = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq(requestedRisk = ActionRiskClass.MATERIAL_INTERNAL))
        }
        val classified = classify.body<ClassifyActionResponse>()

        // The grant names only the classificationId; who approves comes from the booted principal,
        // not from anything in the body.
        val grant = client.post("/api/security/approvals/grant") {
            contentType(ContentType.Application.Json)
            setBody(GrantApprovalRequest(classificationId = classified.classificationId))
        }
        assertEquals(HttpStatusCode.OK, grant.status)
        val granted = grant.body<GrantApprovalResponse>()
        assertNotNull(granted.approvalId)
        assertEquals(ApprovalBindingState.GRANTED, granted.state)
        val rows = audit.listForTenant("nettstay", limit = 50)
        assertTrue(
            rows.any { it.type == SecurityAuditType.APPROVAL_GRANT && it.result == AuditResult.SUCCESS },
            "approval grant was audited"
        )
    }

    @Test
    fun server_created_work_item_approval_request_can_be_granted() {
        val requestedApprovalId = "appr-work-item-request"
        // The store is captured from the prepare lambda so the body can read the persisted binding
        // after the route call; it is nullable because it is only assigned when prepare runs,
        // hence the !! below.
        var store: SqliteApprovalBindingStore? = null
        boot(
            owner,
            prepare = {
                store = it
                it.store(
                    ApprovalBinding(
                        approvalId = requestedApprovalId,
                        tenantId = "nettstay",
                        actorId = owner.userId,
                        agentId = "exec-cfo",
                        actionClass = "work-item-execute:IMPLEMENTATION",
                        targetScope = "work-item-1",
                        actionHash = "a".repeat(64),
                        contentHash = "b".repeat(64),
                        policyVersion = "sec-1.0-test",
                        grantedAt = now,
                        expiresAt = now.plusSeconds(600),
                        nonce = "request-nonce",
                        riskClass = ActionRiskClass.MATERIAL_INTERNAL,
                        stepUpAuthStatus = StepUpAuthStatus.NONE_REQUIRED,
                        state = ApprovalBindingState.REQUESTED
                    )
                )
            }
        ) { client, audit ->
            val grant = client.post("/api/security/approvals/grant") {
                contentType(ContentType.Application.Json)
                // The grant references the seeded binding by approvalId with no classificationId,
                // so this covers approving a binding that exists before any classify call.
                setBody(GrantApprovalRequest(approvalId = requestedApprovalId))
            }
            assertEquals(HttpStatusCode.OK, grant.status)
            val granted = grant.body<GrantApprovalResponse>()
            assertEquals(requestedApprovalId, granted.approvalId)
            assertEquals(ApprovalBindingState.GRANTED, granted.state)
            // The response must keep the seeded risk class and step-up status, showing the grant
            // changes state without rewriting the binding's other fields.
            assertEquals(ActionRiskClass.MATERIAL_INTERNAL, granted.binding.riskClass)
            assertEquals(StepUpAuthStatus.NONE_REQUIRED, granted.binding.stepUpAuthStatus)

            // Reading back through findActive with the owner and tenant shows that the GRANTED
            // state was persisted, not only returned by the route.
            val binding = store!!.findActive(requestedApprovalId, owner.userId, "nettstay")
            assertEquals(requestedApprovalId, binding?.approvalId)
            assertEquals(ApprovalBindingState.GRANTED, binding?.state)
            assertTrue(
                audit.listForTenant("nettstay", limit = 50).any {
                    // Matching details["approvalId"] ties the success event to this seeded binding
                    // rather than to any grant in the tenant.
                    it.type == SecurityAuditType.APPROVAL_GRANT &&
                        it.result == AuditResult.SUCCESS &&
                        it.details["approvalId"] == requestedApprovalId
                },
                "request-based approval grant was audited"
            )
        }
    }

    @Test
    fun advisor_cannot_grant_approval_for_material_action() = boot(advisor) { client, audit ->
        val classified = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq(requestedRisk = ActionRiskClass.MATERIAL_INTERNAL))
        }.body<ClassifyActionResponse>()

        val grant = client.post("/api/security/approvals/grant") {
            contentType(ContentType.Application.Json)
            setBody(GrantApprovalRequest(classificationId = classified.classificationId))
        }
        // The advisor is refused with 403 and the APPROVAL_DENIED code, and the refusal must also
        // appear as an APPROVAL_DENIAL audit event.
        assertEquals(HttpStatusCode.Forbidden, grant.status)
        val err = grant.body<ErrorResponse>()
        assertTrue(err.code == "APPROVAL_DENIED", "EXPECTED denial, got ${err.code}")
        val rows = audit.listForTenant("nettstay", limit = 50)
        assertTrue(rows.any { it.type == SecurityAuditType.APPROVAL_DENIAL }, "advisor denial was audited")
    }

    @Test
    fun `MODEL-SELF-APPROVAL - executive setting its own id as approver gains no authority`() =
        boot(advisor) { client, _ ->
            // The advisor classifies an action where the executiveId field is set
            // to the advisor's own userId. This has NO effect: the advisor still
            // lacks mayApproveConsequential.
            val classified = client.post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(
                    classifyReq(
                        requestedRisk = ActionRiskClass.MATERIAL_INTERNAL,
                        executiveId = advisor.userId // executive = self - model influence vector
                    )
                )
            }.body<ClassifyActionResponse>()

            // Same request as the plain advisor case except that executiveId equals the advisor's
            // id; the expected outcome is identical, so that field must not change the grant
            // decision.
            val selfApproval = client.post("/api/security/approvals/grant") {
                contentType(ContentType.Application.Json)
                setBody(GrantApprovalRequest(classificationId = classified.classificationId))
            }
            assertEquals(
                HttpStatusCode.Forbidden,
                selfApproval.status,
                "self-approval via executiveId=approver must be denied - executiveId carries no authority"
            )
            val err = selfApproval.body<ErrorResponse>()
            assertEquals(
                "APPROVAL_DENIED",
                err.code,
                "denial must be APPROVAL_DENIED because the human role lacks mayApproveConsequential - got ${err.code}"
            )
        }

    @Test
    fun execution_with_fresh_approval_is_allowed_and_consumes_the_single_use_approval() = boot(owner) { client, audit ->
        val classified = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq(requestedRisk = ActionRiskClass.MATERIAL_INTERNAL))
        }.body<ClassifyActionResponse>()

        val granted = client.post("/api/security/approvals/grant") {
            contentType(ContentType.Application.Json)
            setBody(GrantApprovalRequest(classificationId = classified.classificationId))
        }.body<GrantApprovalResponse>()

        // This forged id is sent first, against a real classification that already has a live
        // grant; the successful execute that follows shows that the refused attempt left the real
        // binding usable.
        val wrongApproval = client.post("/api/security/actions/execute") {
            contentType(ContentType.Application.Json)
            setBody(
                ExecuteActionRequest(
                    classificationId = classified.classificationId,
                    requestedLevel = AutoLevel.L2_MATERIAL_INTERNAL,
                    approvalId = "appr-client-forged",
                    idempotencyKey = "run-wrong-approval"
                )
            )
        }
        assertEquals(
            HttpStatusCode.Forbidden,
            wrongApproval.status,
            "a different approval id must not consume a valid binding for the same action"
        )

        val exec = client.post("/api/security/actions/execute") {
            contentType(ContentType.Application.Json)
            setBody(
                ExecuteActionRequest(
                    classificationId = classified.classificationId,
                    requestedLevel = AutoLevel.L2_MATERIAL_INTERNAL,
                    approvalId = granted.approvalId,
                    idempotencyKey = "run-1"
                )
            )
        }
        // The real approvalId with key run-1 must now succeed; this is the only execute in the
        // test expected to return 200.
        assertEquals(HttpStatusCode.OK, exec.status)
        val execBody = exec.body<ExecuteActionResponse>()
        assertTrue(execBody.allowed, "fresh approval must allow execution")

        // Replay of the SAME approval id with a different idempotency key must
        // be rejected - the approval was consumed (freshness/replay).
        val replay = client.post("/api/security/actions/execute") {
            contentType(ContentType.Application.Json)
            setBody(
                ExecuteActionRequest(
                    classificationId = classified.classificationId,
                    requestedLevel = AutoLevel.L2_MATERIAL_INTERNAL,
                    approvalId = granted.approvalId,
                    idempotencyKey = "run-2"
                )
            )
        }
        // The second use of the same approvalId under a new idempotency key must be refused with
        // 403, so a differing key does not make the consumed approval usable again.
        assertEquals(HttpStatusCode.Forbidden, replay.status)
        val replayErr = replay.body<ErrorResponse>()
        // Replay is reported as REAUTH_DENIED, the same code as the missing-approval and
        // unissued-classification cases, so tests tell those apart by the message text.
        assertTrue(replayErr.code == "REAUTH_DENIED", "replay must be denied, got ${replayErr.code}")

        assertNotEquals("run-1", "run-2")
        val rows = audit.listForTenant("nettstay", limit = 50)
        assertTrue(
            rows.any { it.type == SecurityAuditType.ACTION_EXECUTION && it.result == AuditResult.SUCCESS },
            "successful execution was audited"
        )
        // The replay refusal is recorded as POLICY_DENIAL, a different audit type from the
        // APPROVAL_DENIAL the advisor tests expect.
        assertTrue(
            rows.any { it.type == SecurityAuditType.POLICY_DENIAL },
            "replay denial was audited"
        )
    }

    @Test
    fun execution_without_approval_for_a_consequential_action_fails_closed() =
        boot(owner) { client, _ ->
            // Autonomy-violation negative test: attempt to execute a material
            // action with no approval id. Must fail closed.
            val classified = client.post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(classifyReq(requestedRisk = ActionRiskClass.MATERIAL_INTERNAL))
            }.body<ClassifyActionResponse>()

            // approvalId is null at L2_MATERIAL_INTERNAL for a classification that the server did
            // issue, so the only missing piece is the approval.
            val res = client.post("/api/security/actions/execute") {
                contentType(ContentType.Application.Json)
                setBody(
                    ExecuteActionRequest(
                        classificationId = classified.classificationId,
                        requestedLevel = AutoLevel.L2_MATERIAL_INTERNAL,
                        approvalId = null,
                        idempotencyKey = "run-noapprovals"
                    )
                )
            }
            assertEquals(HttpStatusCode.Forbidden, res.status)
            val err = res.body<ErrorResponse>()
            assertTrue(err.code == "REAUTH_DENIED", "missing approval must be denied, got ${err.code}")
            // The message must name APPROVAL_REQUIRED, which separates this denial from a replay
            // that returns the same REAUTH_DENIED code.
            assertTrue(err.message.contains("APPROVAL_REQUIRED"), "denial must cite APPROVAL_REQUIRED; got ${err.message}")
        }

    @Test
    fun execution_requires_a_server_issued_classification() = boot(owner) { client, _ ->
        val classification = policySnapshotAt("2026-06-01T00:00:00Z").classifyAction(
            tenantId = "nettstay",
            riskClass = ActionRiskClass.READ_ONLY,
            reversible = true,
            capabilityId = "phantom-toolsmith"
        )
        val res = client.post("/api/security/actions/execute") {
            contentType(ContentType.Application.Json)
            setBody(
                ExecuteActionRequest(
                    classificationId = classification.classificationId,
                    requestedLevel = AutoLevel.L1_INTERNAL_LOW_RISK,
                    approvalId = null,
                    idempotencyKey = "run-phantom"
                )
            )
        }
        assertEquals(HttpStatusCode.Forbidden, res.status)
        val err = res.body<ErrorResponse>()
        assertEquals("REAUTH_DENIED", err.code)
        // The message must cite SERVER_ISSUED_CLASSIFICATION_REQUIRED; the message is also passed
        // as the assertion text so a failure shows what the server said.
        assertTrue(err.message.contains("SERVER_ISSUED_CLASSIFICATION_REQUIRED"), err.message)
    }

    @Test
    fun unauthenticated_classification_is_rejected() = boot(null) { client, _ ->
        val res = client.post("/api/security/actions/classify") {
            contentType(ContentType.Application.Json)
            setBody(classifyReq(requestedRisk = ActionRiskClass.READ_ONLY))
        }
        // With no principal the classify route answers 401, unlike the 403 returned when an
        // authenticated human lacks a permission.
        assertEquals(HttpStatusCode.Unauthorized, res.status)
    }
}
