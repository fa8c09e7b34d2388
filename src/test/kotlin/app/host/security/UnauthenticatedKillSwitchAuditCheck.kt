/*
 * Sends the same kill-switch engage request as the advisor check but expects 401 instead of 403.
 * It then looks for a SECURITY_EVENT under tenant id "unknown" rather than sampletenant, since no
 * tenant is tied to the request.
 */
package app.host.security

import app.host.governance.KillSwitchRegistry

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlin.test.assertEquals
import kotlin.test.assertNotNull

// An unauthenticated kill-switch attempt is rejected and audited as a failed SECURITY_EVENT.
suspend fun unauthenticatedKillSwitchAuditCheck(
    client: HttpClient, audit: SecurityAuditService, registry: KillSwitchRegistry,
) {
    val resp = client.post("/api/security/kill-switch/engage") {
        contentType(ContentType.Application.Json)
        setBody(EngageKillSwitchRequest("OUTREACH_FREEZE", "x"))
    }
    assertEquals(HttpStatusCode.Unauthorized, resp.status)
    // The lookup uses tenant "unknown", so an event filed under sampletenant would not be found.
    val ev = audit.listForTenant("unknown", 200).firstOrNull { it.type == SecurityAuditType.SECURITY_EVENT }
    assertNotNull(ev, "SECURITY_EVENT must be audited for unauthenticated governance attempt")
    // The expected result is FAILURE, where the advisor check expects DENIED.
    assertEquals(AuditResult.FAILURE, ev.result)
}
