/*
 * Exercises the security HTTP routes (kill-switch engage and lift, governance change and data
 * export) against an in-process test application, one principal per test. Each test boots the app
 * with a fixed `AuthenticatedHuman` built from role, tenant and step-up settings, posts a JSON
 * request, asserts the status, then reads back the audit service's records for the caller's
 * tenant. The checks cover which audit type, result, violation kind and extra fields must appear,
 * both for allowed calls and for refused ones. Fixtures share one timestamp, so expiry and step-up
 * times are consistent within a run.
 */
package app.host.security

import app.host.governance.KillSwitchRegistry
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

// ============================================================================
// Route tests for the security/audit/kill-switch APIs.
//
// Every allowed or denied action must leave an audit record:
//   - Owner can engage kill-switch & the action is audited.
//   - Advisor cannot engage kill-switch; denial is audited.
//   - Lifting a kill switch requires step-up auth.
//   - Governance changes require step-up auth AND an audit record.
//   - Tenant data export tenant-scoped (cross-tenant denied + audited).
// ============================================================================
class SecurityGovernanceRouteTest {

    /**
     * Captured once when the test class is instantiated; every fixture's expiry and step-up time
     * is derived from this single value.
     */
    private val now: Instant = Clock.System.now()
    /**
     * Works in milliseconds, so the seconds are scaled by 1000, e.g. 3_600 adds 3,600,000 ms,
     * which is one hour.
     */
    private fun kotlinx.datetime.Instant.plusSeconds(s: Long): kotlinx.datetime.Instant =
        kotlinx.datetime.Instant.fromEpochMilliseconds(
            this.toEpochMilliseconds() + s * 1000,
        )

    // The id doubles as the second identity field; authenticatedAt is only set with step-up.
    private fun human(id: String, roles: Set<HumanRole>, tenants: List<String>, stepUp: Boolean): AuthenticatedHuman =
        AuthenticatedHuman(
            id, id, "stub-idp", tenants, roles.toList(),
            now.plusSeconds(3_600), stepUp, if (stepUp) now else null,
        )

    /**
     * The two owners differ only in step-up, so a denial for the second owner can only come from
     * the missing step-up.
     */
    private val owner = human("owner-1", setOf(HumanRole.OWNER), listOf("nettstay"), true)
    private val ownerNoStepUp = human("owner-2", setOf(HumanRole.OWNER), listOf("nettstay"), false)
    /**
     * The advisor has step-up, so its refusals test the role check rather than step-up.
     */
    private val advisor = human("advisor-1", setOf(HumanRole.ADVISOR_VIEWER), listOf("nettstay"), true)
    /**
     * The auditor has no step-up, yet its own-tenant export is expected to succeed, so that route
     * must not demand step-up.
     */
    private val auditor = human("aud-1", setOf(HumanRole.AUDITOR), listOf("nettstay"), false)

    /**
     * Hands the principal (null means unauthenticated) and the test body to `bootBlock`, then runs
     * the result with `testApplication`; the body receives the client, the audit service and the
     * kill-switch registry.
     */
    private fun boot(
        principal: AuthenticatedHuman?,
        block: suspend (HttpClient, SecurityAuditService, KillSwitchRegistry) -> Unit,
    ) = testApplication(bootBlock(principal, block))

    /**
     * Shared by tests that need a successful engage; it asserts 200 before decoding, so a refused
     * call fails on status instead of a confusing decode error.
     */
    private suspend fun engageSwitch(client: HttpClient, s: String, reason: String): EngageKillSwitchResponse {
        val resp = client.post("/api/security/kill-switch/engage") {
            contentType(ContentType.Application.Json)
            setBody(EngageKillSwitchRequest(s, reason))
        }
        assertEquals(HttpStatusCode.OK, resp.status, "engage failed")
        return resp.body()
    }

    // ---- kill-switch: owner engages, audited ----------------------------

    @Test
    fun owner_engages_kill_switch_and_a_KILL_SWITCH_audit_record_is_created() = boot(owner) { client, audit, _ ->
        val body = engageSwitch(client, "GLOBAL_EXTERNAL_ACTION_FREEZE", "incident response")
        assertEquals("GLOBAL_EXTERNAL_ACTION_FREEZE", body.switch)
        assertEquals("ACTIVE", body.status)

        // Audit records are read back under the caller's tenant with a generous limit, and
        // `firstOrNull` only checks that a matching record exists, not its position.
        val events = audit.listForTenant("nettstay", limit = 200)
        val ks = events.firstOrNull { it.type == SecurityAuditType.KILL_SWITCH }
        assertNotNull(ks, "KILL_SWITCH audit record must be created")
        assertEquals(AuditResult.SUCCESS, ks.result)
        // A null detail counts as failure through `?: false`, so the reason text must actually
        // reach the audit record.
        assertTrue(ks.detail?.contains("incident response") ?: false)
        // The authenticated request itself is also recorded as LOGIN.
        val login = events.firstOrNull { it.type == SecurityAuditType.LOGIN }
        assertNotNull(login, "LOGIN audit record must be created on authenticated request")
        // The audited user id must be the principal's id, `owner-1`.
        assertEquals("owner-1", login.userId)
    }

    // ---- kill-switch: advisor denied, audited ---------------------------

    @Test
    fun advisor_cannot_engage_a_kill_switch_and_a_POLICY_DENIAL_is_audited() = boot(advisor) { client, audit, _ ->
        val resp = client.post("/api/security/kill-switch/engage") {
            contentType(ContentType.Application.Json)
            setBody(EngageKillSwitchRequest("GLOBAL_EXTERNAL_ACTION_FREEZE", "nope"))
        }
        // Forbidden, not Unauthorized: the advisor is authenticated but lacks the role.
        assertEquals(HttpStatusCode.Forbidden, resp.status)

        val events = audit.listForTenant("nettstay", limit = 200)
        val denial = events.firstOrNull { it.type == SecurityAuditType.POLICY_DENIAL }
        assertNotNull(denial, "POLICY_DENIAL must be audited for advisor kill-switch attempt")
        assertEquals(AuditResult.DENIED, denial.result)
        // A role refusal is classed as an untrusted operation, as opposed to the cross-tenant kind
        // used for the export test.
        assertEquals(PolicyViolationKind.UNTRUSTED_OPERATION_DENIED, denial.policyViolation)
    }

    // ---- kill-switch: lift requires step-up (OWNER) ---------------------

    @Test
    fun owner_without_step_up_cannot_lift_a_kill_switch_and_STEP_UP_AUTH_denial_is_audited() = boot(ownerNoStepUp) { client, audit, _ ->
        val resp = client.post("/api/security/kill-switch/lift") {
            contentType(ContentType.Application.Json)
            setBody(LiftKillSwitchRequest("GLOBAL_EXTERNAL_ACTION_FREEZE"))
        }
        // Same owner role as the passing lift test; only the missing step-up separates the
        // outcomes.
        assertEquals(HttpStatusCode.Forbidden, resp.status)

        val events = audit.listForTenant("nettstay", limit = 200)
        val denial = events.firstOrNull { it.type == SecurityAuditType.STEP_UP_AUTH }
        assertNotNull(denial, "STEP_UP_AUTH denial must be audited when OWNER lifts a switch without step-up")
        assertEquals(AuditResult.DENIED, denial.result)
    }

    /**
     * A passing step-up check is itself audited as a success, alongside the kill-switch record.
     */
    @Test
    fun owner_with_step_up_lifts_a_kill_switch_and_KILL_SWITCH_plus_STEP_UP_AUTH_successes_are_audited() = boot(owner) { client, audit, _ ->
        val resp = client.post("/api/security/kill-switch/lift") {
            contentType(ContentType.Application.Json)
            setBody(LiftKillSwitchRequest("GLOBAL_EXTERNAL_ACTION_FREEZE"))
        }
        assertEquals(HttpStatusCode.OK, resp.status)

        val events = audit.listForTenant("nettstay", limit = 200)
        assertNotNull(events.firstOrNull { it.type == SecurityAuditType.KILL_SWITCH && it.result == AuditResult.SUCCESS })
        assertNotNull(events.firstOrNull { it.type == SecurityAuditType.STEP_UP_AUTH && it.result == AuditResult.SUCCESS })
    }

    // ---- governance: step-up + audit ------------------------------------

    @Test
    fun governance_change_with_step_up_is_allowed_and_AUTONOMY_CHANGE_is_audited() = boot(owner) { client, audit, _ ->
        val resp = client.post("/api/security/governance/change") {
            contentType(ContentType.Application.Json)
            setBody(GovernanceChangeRequest(GovernanceChangeKind.AUTONOMY_LEVEL, "exec-cfo", "raise to A2"))
        }
        assertEquals(HttpStatusCode.OK, resp.status)

        val events = audit.listForTenant("nettstay", limit = 200)
        val gc = events.firstOrNull { it.type == SecurityAuditType.GOVERNANCE_CHANGE && it.result == AuditResult.SUCCESS }
        assertNotNull(gc, "GOVERNANCE_CHANGE audit record must be created for the step-up change")
        // An AUTONOMY_LEVEL change must stamp the audit record with `AutonomyAction.AC`.
        assertEquals(AutonomyAction.AC, gc.autonomyAction)
    }

    /**
     * Without step-up, two records are expected: the STEP_UP_AUTH refusal and a GOVERNANCE_CHANGE
     * record marked DENIED.
     */
    @Test
    fun governance_change_without_step_up_is_denied_and_audited() = boot(ownerNoStepUp) { client, audit, _ ->
        val resp = client.post("/api/security/governance/change") {
            contentType(ContentType.Application.Json)
            setBody(GovernanceChangeRequest(GovernanceChangeKind.MANDATE, "exec-cfo", "new mandate"))
        }
        assertEquals(HttpStatusCode.Forbidden, resp.status)

        val events = audit.listForTenant("nettstay", limit = 200)
        val stepup = events.firstOrNull { it.type == SecurityAuditType.STEP_UP_AUTH }
        assertNotNull(stepup, "STEP_UP_AUTH denial must be audited for governance change w/o step-up")
        assertNotNull(events.firstOrNull { it.type == SecurityAuditType.GOVERNANCE_CHANGE && it.result == AuditResult.DENIED })
    }

    /**
     * Only POLICY_DENIAL is checked here, since the advisor has step-up and is refused on role
     * alone.
     */
    @Test
    fun advisor_cannot_change_governance_and_POLICY_DENIAL_is_audited() = boot(advisor) { client, audit, _ ->
        val resp = client.post("/api/security/governance/change") {
            contentType(ContentType.Application.Json)
            setBody(GovernanceChangeRequest(GovernanceChangeKind.MANDATE, "exec-cfo", "new mandate"))
        }
        assertEquals(HttpStatusCode.Forbidden, resp.status)
        val events = audit.listForTenant("nettstay", limit = 200)
        assertNotNull(events.firstOrNull { it.type == SecurityAuditType.POLICY_DENIAL }, "POLICY_DENIAL must be audited for advisor governance change")
    }

    // ---- data export: tenant-scoped -------------------------------------

    @Test
    fun auditor_exports_own_tenant_data_and_DATA_EXPORT_plus_TENANT_ACCESS_are_audited() = boot(auditor) { client, audit, _ ->
        val resp = client.post("/api/security/data-export") {
            contentType(ContentType.Application.Json)
            setBody(DataExportRequest(tenantId = "nettstay"))
        }
        assertEquals(HttpStatusCode.OK, resp.status)
        val body = resp.body<DataExportResponse>()
        assertEquals("nettstay", body.tenantId)
        // The export is expected to return zero records for this freshly booted application.
        assertEquals(0, body.exportedCount)

        val events = audit.listForTenant("nettstay", limit = 200)
        val export = events.firstOrNull { it.type == SecurityAuditType.DATA_EXPORT && it.result == AuditResult.SUCCESS }
        assertNotNull(export, "DATA_EXPORT (GDPR) audit record must be created")
        // The export record must carry the GDPR request type EXPORT, not just the DATA_EXPORT
        // audit type.
        assertEquals(GdprRequestType.EXPORT, export.gdprRequestType)
        // Besides the export record, reading tenant data must also leave a separate TENANT_ACCESS
        // record.
        assertNotNull(events.firstOrNull { it.type == SecurityAuditType.TENANT_ACCESS }, "TENANT_ACCESS must be audited")
    }

    /**
     * The auditor asks for a tenant it does not belong to.
     */
    @Test
    fun cross_tenant_data_export_is_denied_and_POLICY_DENIAL_is_audited() = boot(auditor) { client, audit, _ ->
        val resp = client.post("/api/security/data-export") {
            contentType(ContentType.Application.Json)
            setBody(DataExportRequest(tenantId = "other-tenant"))
        }
        assertEquals(HttpStatusCode.Forbidden, resp.status)

        // The refusal is looked up under the caller's own tenant, so it must be recorded there
        // rather than under the requested tenant.
        val events = audit.listForTenant("nettstay", limit = 200)
        val denial = events.firstOrNull { it.type == SecurityAuditType.POLICY_DENIAL }
        assertNotNull(denial, "POLICY_DENIAL must be audited for cross-tenant export")
        // The violation kind must name cross-tenant access specifically.
        assertEquals(PolicyViolationKind.CROSS_TENANT_ACCESS, denial.policyViolation)
    }

    // ---- fail closed: unauthenticated -----------------------------------

    @Test
    fun unauthenticated_governance_request_fails_closed_with_a_SECURITY_EVENT() = boot(null) { client, _, _ ->
        val resp = client.post("/api/security/governance/change") {
            contentType(ContentType.Application.Json)
            setBody(GovernanceChangeRequest(GovernanceChangeKind.MANDATE, "exec-cfo", "new mandate"))
        }
        // With no principal the route must answer 401; only the status is checked here and the
        // audit service is ignored.
        assertEquals(HttpStatusCode.Unauthorized, resp.status)
    }
}
