/*
 * Posts a data-export request and expects a 403 with error code CROSS_TENANT. It then reads
 * tenant-one's audit log and requires a POLICY_DENIAL entry whose detail mentions cross-tenant.
 * The HTTP call must come first, because the audit record being checked is expected to come from
 * that request.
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
import kotlin.test.assertTrue

/** Verifies cross-tenant access attempts are denied and audited. */
internal suspend fun dataExportCrossTenantCheck(client: HttpClient, audit: SecurityAuditService, killSwitchRegistry: KillSwitchRegistry) {
    val resp = client.post("/api/security/data-export") {
        contentType(ContentType.Application.Json)
        setBody(DataExportRequest("user-one", "audit-trail"))
    }
    assertEquals(HttpStatusCode.Forbidden, resp.status)
    // The body is decoded only after the status assertion passes, so a wrong status fails with a
    // clear message rather than a decode error.
    val errorBody = resp.body<ErrorResponse>()
    assertEquals("CROSS_TENANT", errorBody.code)

    val events = audit.listForTenant("tenant-one", 200)
    val denial = events.firstOrNull { it.type == SecurityAuditType.POLICY_DENIAL }
    assertNotNull(denial, "POLICY_DENIAL must be audited for cross-tenant export")
    // A null detail falls back to false and fails the check. assertNotNull above smart-casts
    // denial, so no null-safe call is needed on it.
    assertTrue(denial.detail?.contains("cross-tenant") ?: false)
}
