/*
 * Posts an autonomy change for exec-cfo and expects 200. It then requires an AUTONOMY_CHANGE
 * record in tenant-one's audit log with result SUCCESS and target exec-cfo.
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

/** Verifies autonomy change returns success and is audited. */
internal suspend fun governanceAutonomyChangeCheck(client: HttpClient, audit: SecurityAuditService, killSwitchRegistry: KillSwitchRegistry) {
    val resp = client.post("/api/security/governance/change") {
        contentType(ContentType.Application.Json)
        // This body is identical to the one governanceStepUpCheck sends, where 403 is expected.
        // Which status comes back therefore depends on the client and state the caller passes in.
        setBody(GovernanceChangeRequest(GovernanceChangeKind.AUTONOMY, "exec-cfo", "raise to L3"))
    }
    assertEquals(HttpStatusCode.OK, resp.status)

    val events = audit.listForTenant("tenant-one", 200)
    // Only the first AUTONOMY_CHANGE record in the list is asserted on.
    val auto = events.firstOrNull { it.type == SecurityAuditType.AUTONOMY_CHANGE }
    assertNotNull(auto, "AUTONOMY_CHANGE audit record must be created")
    assertEquals(AuditResult.SUCCESS, auto.result)
    assertEquals("exec-cfo", auto.target)
}
