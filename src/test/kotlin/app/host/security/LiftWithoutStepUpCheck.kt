/*
 * A test check that a kill-switch lift is refused when the authenticated caller has not completed
 * step-up. It engages an outreach freeze on the registry and confirms it is active. It then posts
 * a lift and expects a 403 with code STEP_UP_REQUIRED. Finally it checks the audit log for the
 * caller's login and a denied step-up, and checks that the freeze is still engaged.
 */
package app.host.security

import app.host.governance.KillSwitchRegistry
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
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

private class LiftWithoutStepUpCheck {
    suspend operator fun invoke(
        client: HttpClient,
        audit: SecurityAuditService,
        registry: KillSwitchRegistry,
    ) {
        val freeze = registry.engage(
            KillSwitch.OUTREACH_FREEZE,
            "incident",
            AuthorityIssuer.OPERATOR,
        )
        // Confirming the freeze is active here means the final engaged assertion proves the denial
        // left it in place, not that engaging failed.
        assertTrue(
            registry.isEngaged(KillSwitch.OUTREACH_FREEZE),
            "freeze must be active after engage",
        )

        // The caller is authenticated but has no step-up, so the lift must be refused.
        val resp = client.post("/api/security/kill-switch/lift") {
            contentType(ContentType.Application.Json)
            setBody(LiftKillSwitchRequest(freeze.freezeId, "incident over"))
        }
        // Both the Forbidden status and the error code are checked, so a 403 for any other reason
        // would not pass.
        assertEquals(HttpStatusCode.Forbidden, resp.status)
        val body: ErrorResponse = resp.body()
        assertEquals("STEP_UP_REQUIRED", body.code)

        val events = audit.listForTenant("nettstay", 200)
        // Only the first LOGIN event found is checked, and it must belong to "owner-2", the caller
        // this check expects the client to be authenticated as.
        val login = events.firstOrNull { it.type == SecurityAuditType.LOGIN }
        assertNotNull(login, "LOGIN must be audited for the authenticated owner-without-step-up")
        assertEquals("owner-2", login.userId)

        assertNotNull(
            events.firstOrNull {
                it.type == SecurityAuditType.STEP_UP_AUTH && it.result == AuditResult.DENIED
            },
            "STEP_UP_AUTH denial must be audited for lift without step-up",
        )
        assertTrue(
            registry.isEngaged(KillSwitch.OUTREACH_FREEZE),
            "freeze must remain active when lift is denied for missing step-up",
        )
    }
}
