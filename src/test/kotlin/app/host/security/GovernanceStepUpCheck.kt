/*
 * Sends the same autonomy change as governanceAutonomyChangeCheck but expects 403. It then
 * requires tenant-one's audit log to hold a STEP_UP_AUTH record with result DENIED.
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

/** Verifies a governance change without step-up is forbidden and the denial is audited. */
internal suspend fun governanceStepUpCheck(client: HttpClient, audit: SecurityAuditService, killSwitchRegistry: KillSwitchRegistry) {
    val resp = client.post("/api/security/governance/change") {
        contentType(ContentType.Application.Json)
        setBody(GovernanceChangeRequest(GovernanceChangeKind.AUTONOMY, "exec-cfo", "raise to L3"))
    }
    assertEquals(HttpStatusCode.Forbidden, resp.status)

    val events = audit.listForTenant("tenant-one", 200)
    // Both type and result must match, so a successful STEP_UP_AUTH record in the same log does
    // not satisfy this check.
    val stepUp = events.firstOrNull { it.type == SecurityAuditType.STEP_UP_AUTH && it.result == AuditResult.DENIED }
    assertNotNull(stepUp, "STEP_UP_AUTH denial must be audited for governance change without step-up")
}
