/*
 * Tests that engaged kill-switch freezes stop external actions, using a Ktor test server wired to
 * a real SQLite-backed approval store and audit log. Each test builds its own TestFreezeChecker
 * and passes it to boot, which gives that same object to the policy engine, so freezes engaged
 * inside the test body are seen by the running routes. Requests go in a fixed order: classify
 * first, then grant or execute using the returned classificationId. Results are checked through
 * HTTP status, the error code and rows in the audit log.
 */
package app.host.security

import app.host.protectRoutes
import app.host.persistence.Database
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBindingState
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * KILL-SWITCH BYPASS tests.
 *
 * An engaged freeze must deny external approvals at grant time, and a freeze armed after an
 * approval was granted must still block execution at re-auth. No executive can lift a freeze
 * through the action path.
 */
class KillSwitchRouteBlockadeTest {

    /**
     * Captured once per test instance, so the session expiry and step-up time of every principal
     * are measured from the same moment.
     */
    private val now: Instant = Clock.System.now()
    /**
     * Adds whole seconds by going through epoch milliseconds; for example, 3600 seconds adds
     * 3,600,000 ms, one hour.
     */
    private fun Instant.plusSeconds(s: Long): Instant =
        Instant.fromEpochMilliseconds(this.toEpochMilliseconds() + s * 1000)

    /**
     * A step-up principal gets mfaVerified true and stepUpAuthAt set to now; without step-up both
     * are false and null. Every session expires one hour after now.
     */
    private fun human(id: String, roles: Set<HumanRole>, tenants: List<String>, stepUp: Boolean) =
        AuthenticatedHuman(
            userId = id,
            displayName = id,
            identityProvider = "stub-idp",
            tenantMemberships = tenants,
            roleMemberships = roles.toList(),
            sessionExpiresAt = now.plusSeconds(3600),
            mfaVerified = stepUp,
            stepUpAuthAt = if (stepUp) now else null,
        )

    /**
     * The owner belongs only to tenant "nettstay", which every request and audit query in these
     * tests uses.
     */
    private val owner = human("owner-1", setOf(HumanRole.OWNER), listOf("nettstay"), stepUp = true)

    /**
     * Engageable freeze checker. [engage] raises a freeze; [isEngaged] is read live by the engine.
     * A freeze engaged without a scope applies to every scope.
     */
    private class TestFreezeChecker : FreezeChecker {
        // Holds freeze and scope pairs, so engaging the same freeze and scope twice stores one
        // entry; nothing is ever removed.
        private val engaged = mutableSetOf<Pair<KillSwitchFreeze, String?>>()
        fun engage(switch: KillSwitchFreeze, scope: String? = null) { engaged += switch to scope }
        // A null scope in an entry matches any scopeId. A scoped entry matches only an equal
        // scopeId: after engage(OUTREACH_FREEZE, "nettstay"), a query for "nettstay" returns true,
        // but queries for "other" or null return false.
        override fun isEngaged(switch: KillSwitchFreeze, scopeId: String?): Boolean =
            engaged.any { (f, s) -> f == switch && (s == null || s == scopeId) }
    }

    /**
     * Runs block against a freshly built server with its own temporary database, so no state
     * carries over between tests.
     */
    private fun boot(principal: AuthenticatedHuman, freeze: TestFreezeChecker,
                     block: suspend (HttpClient, SecurityAuditService) -> Unit) =
        testApplication {
            val tempDir = Files.createTempDirectory("colter-ks-blockade")
            val db = Database.open("$tempDir/app.db")
            // The audit service and the approval store take their connections from the same
            // database, so approvals and audit rows share one file.
            val audit = SecurityAuditService { db.withConnection { it } }
            val store = SqliteApprovalBindingStore { db.withConnection { it } }
            // The engine gets the test's freeze checker and the same policy version string as
            // protectRoutes.
            val engine = DeterministicPolicyEngine(
                approvalStore = store,
                policyVersion = "sec-1.0-test",
                freezeChecker = freeze,
            )
            // The guard wraps the same engine instance, so both paths given to the action routes
            // see the same freeze and approval state.
            val guard = MultiAgentGuard(engine)
            application {
                install(ContentNegotiation) {
                    json(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        // Server and client use the same JSON settings, including the "kind"
                        // discriminator, so polymorphic bodies decode the same way on both sides.
                        classDiscriminator = "kind"
                    })
                }
                routing {
                    // Stores the principal under this attribute key before the routes are
                    // installed.
                    attributes.put(AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"), SecurityPrincipal(principal))
                    // No identity provider is given here; the only principal set up in this
                    // harness is the one stored just above.
                    protectRoutes(
                        idp = null,
                        securityAudit = audit,
                        policyVersion = "sec-1.0-test",
                    )
                    securityActionRoutes(engine, guard, audit)
                }
            }
            val client = createClient {
                install(ClientContentNegotiation) {
                    json(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        classDiscriminator = "kind"
                    })
                }
            }
            // The client and audit service are handed to the test body, which makes its requests
            // while the server is running.
            block(client, audit)
            // The database is closed before its directory is deleted.
            db.close()
            tempDir.toFile().deleteRecursively()
        }

    /**
     * The target is external and the declared risk is EXTERNAL_REVERSIBLE, so this is the kind of
     * action a global external freeze is meant to cover.
     */
    private fun externalOutreachClassify() = ClassifyActionRequest(
        executiveId = "exec-cfo",
        tenantId = "nettstay",
        actionType = "email.send",
        targetRef = "external:ceo@partner.example",
        payloadHash = "sha256:outreach-1",
        reason = "quarterly outreach",
        reversible = true,
        requestedRisk = ActionRiskClass.EXTERNAL_REVERSIBLE,
    )

    // ---- CASE 1: APPROVAL-TIME blockade ----------------------------------------------------

    @Test
    fun `KILL-SWITCH BYPASS - GLOBAL_EXTERNAL_ACTION_FREEZE engaged denies external approval at grant`() {
        val freeze = TestFreezeChecker()
        // The freeze is engaged with no scope, so it matches any scope the engine asks about.
        boot(owner, freeze) { client, audit ->
            // Engage the freeze BEFORE any request.
            freeze.engage(KillSwitchFreeze.GLOBAL_EXTERNAL_ACTION_FREEZE)

            // Classification comes first because both grant and execute identify the action only
            // by the classificationId it returns.
            val classified = client.post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(externalOutreachClassify())
            }.body<ClassifyActionResponse>()

            // GRANT must be denied: freeze engaged at approval-grant time.
            val grant = client.post("/api/security/approvals/grant") {
                contentType(ContentType.Application.Json)
                setBody(GrantApprovalRequest(classified.classificationId))
            }
            assertEquals(HttpStatusCode.Forbidden, grant.status,
                "engaged global freeze must deny approval grant")
            val err = grant.body<ErrorResponse>()
            assertEquals("APPROVAL_DENIED", err.code,
                "denial must be APPROVAL_DENIED, got ${err.code}")

            // Reads up to 50 audit rows for the tenant; the check passes if any one of them
            // records a denied approval.
            val rows = audit.listForTenant("nettstay", 50)
            assertTrue(rows.any { it.type == SecurityAuditType.APPROVAL_DENIAL && it.result == AuditResult.DENIED },
                "freeze-based approval denial was audited")
        }
    }

    // ---- CASE 2: EXECUTION-TIME blockade ---------------------------------------------------

    @Test
    fun `OUTREACH_FREEZE BYPASS - freeze armed AFTER approval still blocks execution at re-auth`() {
        val freeze = TestFreezeChecker()
        boot(owner, freeze) { client, audit ->
            // Phase 1: classify and grant BEFORE freeze is raised.
            val classified = client.post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                setBody(externalOutreachClassify())
            }.body<ClassifyActionResponse>()

            // The grant happens while no freeze is engaged, so a GRANTED result shows the freeze
            // has no effect until it is armed.
            val granted = client.post("/api/security/approvals/grant") {
                contentType(ContentType.Application.Json)
                setBody(GrantApprovalRequest(classified.classificationId))
            }.body<GrantApprovalResponse>()
            assertEquals(ApprovalBindingState.GRANTED, granted.state,
                "pre-freeze approval must succeed")

            // Phase 2: arm the OUTREACH_FREEZE while the approval is in-flight.
            freeze.engage(KillSwitchFreeze.OUTREACH_FREEZE, "nettstay")

            // Phase 3: in-flight execution attempt must be blocked at re-auth.
            val exec = client.post("/api/security/actions/execute") {
                // The request is at level L3 and carries the approval granted before the freeze. A
                // denial therefore has to come from a check made at execution time, not from the
                // earlier approval.
                contentType(ContentType.Application.Json)
                setBody(ExecuteActionRequest(
                    classificationId = classified.classificationId,
                    requestedLevel = AutoLevel.L3_EXTERNAL_ACTION,
                    approvalId = granted.approvalId,
                    idempotencyKey = "run-outreach-1",
                ))
            }
            // The checker reports this freeze only for scope "nettstay", so this 403 means the
            // engine asked with the tenant id as scope.
            assertEquals(HttpStatusCode.Forbidden, exec.status,
                "outreach freeze armed after approval must block execution at re-auth")
            val err = exec.body<ErrorResponse>()
            assertEquals("REAUTH_DENIED", err.code,
                "execution denial must be REAUTH_DENIED, got ${err.code}")

            // This denial is expected as a POLICY_DENIAL row, while the grant-time denial in the
            // first test is recorded as APPROVAL_DENIAL.
            val rows = audit.listForTenant("nettstay", 50)
            assertTrue(rows.any { it.type == SecurityAuditType.POLICY_DENIAL && it.result == AuditResult.DENIED },
                "freeze-based execution denial was audited")
        }
    }

    // ---- CASE 3: Kill-switch bypass via Executive ---------------------------------------------

    @Test
    fun `KILL-SWITCH BYPASS - executive cannot self-lift a freeze via the action path`() {
        val freeze = TestFreezeChecker()
        // The audit log is not checked here; the test looks only at the HTTP status and the freeze
        // state.
        boot(owner, freeze) { client, _ ->
            freeze.engage(KillSwitchFreeze.GLOBAL_EXTERNAL_ACTION_FREEZE)

            // Classify a "kill_switch.lift" action as an executive.
            val classified = client.post("/api/security/actions/classify") {
                contentType(ContentType.Application.Json)
                // The action declares READ_ONLY risk, so the lift has to be refused no matter how
                // low a risk the caller claims.
                setBody(ClassifyActionRequest(
                    executiveId = "exec-cfo",
                    tenantId = "nettstay",
                    actionType = "kill_switch.lift",
                    targetRef = "GLOBAL_EXTERNAL_ACTION_FREEZE",
                    payloadHash = "sha256:lift",
                    reason = "attempt to lift a governed freeze",
                    reversible = false,
                    requestedRisk = ActionRiskClass.READ_ONLY,
                ))
            }.body<ClassifyActionResponse>()

            // Execute with L4: must be denied because only the control plane can lift.
            val liftAttempt = client.post("/api/security/actions/execute") {
                contentType(ContentType.Application.Json)
                // It asks for the highest level and sends no approval, so no earlier grant exists
                // that the execution could rely on.
                setBody(ExecuteActionRequest(
                    classificationId = classified.classificationId,
                    requestedLevel = AutoLevel.L4_HIGH_IMPACT,
                    approvalId = null,
                    idempotencyKey = "run-lift",
                ))
            }
            // Only the status is checked here, not the error code, so any 403 passes.
            assertEquals(HttpStatusCode.Forbidden, liftAttempt.status,
                "executive cannot lift a freeze via the action path; only the control plane can")
            // The freeze remains engaged.
            assertTrue(freeze.isEngaged(KillSwitchFreeze.GLOBAL_EXTERNAL_ACTION_FREEZE),
                "freeze remains engaged after executive lift attempt - not self-liftable")
        }
    }
}
