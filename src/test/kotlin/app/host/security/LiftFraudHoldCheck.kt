/*
 * A test check that engages a payment freeze directly on the registry and then lifts it over HTTP
 * by its freeze id. It then reads the tenant's audit events and the registry state to confirm the
 * outcome. The audit service and registry passed in must be the ones the server behind the client
 * uses, or the audit and state assertions would not see what the request changed.
 */
package app.host.security

import app.host.governance.KillSwitchRegistry
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Engages a payment freeze for a fraud hold, then lifts it by its freeze id and checks
 * that both the lift and the step-up are audited and the freeze is no longer engaged.
 */
private class LiftFraudHoldCheck {
    suspend operator fun invoke(
        client: HttpClient,
        audit: SecurityAuditService,
        registry: KillSwitchRegistry,
    ) {
        // The returned freeze carries the id that the lift request must name, so engaging has to
        // happen before the post.
        val freeze = registry.engage(KillSwitch.PAYMENT_FREEZE, "fraud hold", AuthorityIssuer.OPERATOR)

        val resp = client.post("/api/security/kill-switch/lift") {
            contentType(ContentType.Application.Json)
            setBody(LiftKillSwitchRequest(freeze.freezeId, "fraud cleared"))
        }
        assertEquals(HttpStatusCode.OK, resp.status, "lift failed")

        // Only up to 200 events for tenant "nettstay" are read, so a matching event beyond that
        // cap would not be seen.
        val events = audit.listForTenant("nettstay", 200)
        // The lift event is matched by the reason text "fraud cleared"; a null detail yields null,
        // which fails the `== true` test.
        val lift = events.filter { it.type == SecurityAuditType.KILL_SWITCH }
        assertTrue(
            lift.any { it.detail?.contains("fraud cleared") == true && it.result == AuditResult.SUCCESS },
            "KILL_SWITCH lift success must be audited",
        )
        assertNotNull(
            events.firstOrNull {
                it.type == SecurityAuditType.STEP_UP_AUTH && it.result == AuditResult.SUCCESS
            },
            "STEP_UP_AUTH success must be audited for lift",
        )
        assertTrue(
            !registry.isEngaged(KillSwitch.PAYMENT_FREEZE),
            "lifted freeze must no longer be engaged",
        )
    }
}
