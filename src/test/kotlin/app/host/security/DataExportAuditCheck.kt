/*
 * Requests an export of sampletenant's audit-trail and expects 200. It then reads that tenant's
 * audit events once and requires two SUCCESS entries, one DATA_EXPORT and one TENANT_ACCESS. The
 * check does not inspect the export response body.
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

// A successful data export is audited as both DATA_EXPORT and TENANT_ACCESS.
suspend fun dataExportAuditCheck(
    client: HttpClient, audit: SecurityAuditService, registry: KillSwitchRegistry,
) {
    val resp = client.post("/api/security/data-export") {
        contentType(ContentType.Application.Json)
        setBody(DataExportRequest("sampletenant", "audit-trail"))
    }
    assertEquals(HttpStatusCode.OK, resp.status)
    // The events are fetched once, and both lookups below search the same list.
    val events = audit.listForTenant("sampletenant", 200)
    // Both type and result must match, so a DATA_EXPORT entry with any other result does not
    // satisfy this lookup.
    val dataExport = events.firstOrNull { it.type == SecurityAuditType.DATA_EXPORT && it.result == AuditResult.SUCCESS }
    assertNotNull(dataExport, "DATA_EXPORT must be audited")
    // This is searched independently of the DATA_EXPORT lookup, so the relative order of the two
    // entries is not checked.
    val tenantAccess = events.firstOrNull { it.type == SecurityAuditType.TENANT_ACCESS && it.result == AuditResult.SUCCESS }
    assertNotNull(tenantAccess, "TENANT_ACCESS must be audited")
}
