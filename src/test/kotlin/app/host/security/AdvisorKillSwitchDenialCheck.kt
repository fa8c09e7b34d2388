/*
 * Posts an engage request for OUTREACH_FREEZE to the kill-switch endpoint and expects a 403
 * response whose error body carries code FORBIDDEN. It then reads the audit events for
 * sampletenant and requires a POLICY_DENIAL event recorded as DENIED. The check sets no
 * credentials itself, so the outcome depends on the identity the supplied client sends.
 */
package app.host.security

import app.host.governance.KillSwitchRegistry
import app.shared.contracts.http.ErrorResponse

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlin.test.assertEquals
import kotlin.test.assertNotNull

// An advisor engaging the kill switch is forbidden and audited as a denied POLICY_DENIAL.
suspend fun advisorKillSwitchDenialCheck(
    client: HttpClient, audit: SecurityAuditService, registry: KillSwitchRegistry,
) {
    val resp = client.post("/api/security/kill-switch/engage") {
        contentType(ContentType.Application.Json)
        setBody(EngageKillSwitchRequest("OUTREACH_FREEZE", "attempt"))
    }
    // The status is checked before the body is decoded, so a wrong status fails here rather than
    // as an error decoding the body.
    assertEquals(HttpStatusCode.Forbidden, resp.status)
    val err = resp.body<ErrorResponse>()
    assertEquals("FORBIDDEN", err.code)
    // This matches on type only, and the result is asserted separately below, so a missing event
    // and a wrong result fail with different messages.
    val denial = audit.listForTenant("sampletenant", 200).firstOrNull { it.type == SecurityAuditType.POLICY_DENIAL }
    assertNotNull(denial, "POLICY_DENIAL must be audited for advisor engaging kill switch")
    // assertNotNull smart-casts denial to non-null, which lets the result be read without a null
    // check.
    assertEquals(AuditResult.DENIED, denial.result)
}
