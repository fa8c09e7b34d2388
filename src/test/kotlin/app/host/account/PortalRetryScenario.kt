/*
 * Checks how hosted portal sign-out recovers after the control plane fails. A stub control plane
 * answers 503 on its first call and 200 afterwards, counting calls in a shared local variable. The
 * scenario first forwards a request so that an anchor exists. It then signs out once and fails,
 * which leaves the anchor REVOCATION_PENDING and blocks portal forwarding with SESSION_REVOKED.
 * Finally it retries sign-out with a new logout id, which succeeds and marks the anchor REVOKED.
 * The steps must run in this order because each assertion depends on the anchor state left by the
 * step before.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs

internal class PortalRetryScenario(
    private val test: HostedAssessmentPortalSessionAnchorTest,
) {
    suspend operator fun invoke(path: Path, database: Database) {
        val executor = HostedPortalExecutor()
        // The control-plane lambda captures and increments this counter; it picks the stub reply
        // and is later asserted to prove exactly two control-plane calls.
        var logoutAttempts = 0
        val repository = HostedAssessmentPortalSessionAnchorRepository(database)
        val principal = test.principal("principal-retry")
        // The first control-plane logout is unavailable; every later attempt signs out.
        val coordinator = test.coordinator(
            repository = repository,
            executor = executor,
            callControlPlane = { request ->
                logoutAttempts += 1
                if (logoutAttempts == 1) {
                    HttpResponseResult(503, """{"code":"CONTROL_PLANE_UNAVAILABLE"}""")
                } else {
                    HttpResponseResult(200, """{"status":"signed_out"}""")
                }
            },
        )

        // Sets up the anchor for this principal, token and "tenant-a" that the status lookups
        // below read.
        test.forward(coordinator, principal, "browser-token-retry", "tenant-a")
        val firstLogout = coordinator.signOutHostedPortal(principal, "Bearer browser-token-retry", "logout-retry-1")
        assertIs<AccountAuthControlPlaneResult.Failure>(firstLogout)
        // The anchor is keyed by the principal hash, the SHA-256 of the bare token without "Bearer
        // ", and the tenant. A missing anchor yields null and fails the comparison.
        assertEquals(HostedAssessmentPortalAnchorStatus.REVOCATION_PENDING, repository.anchor(test.principalHash(principal), test.sha256("browser-token-retry"), "tenant-a")?.status)

        // Forwarding is refused even though the control plane never confirmed sign-out, because a
        // pending revocation already counts as revoked.
        val blocked = coordinator.forwardHostedAssessmentPortalRequest(
            method = AssessmentPortalProxyMethod.GET,
            pathAndQuery = "/tenants/tenant-a/assessment-portal",
            principal = principal,
            browserSessionAuthorizationHeader = "Bearer browser-token-retry",
        )
        assertIs<AccountAuthControlPlaneResult.Failure>(blocked)
        assertEquals("SESSION_REVOKED", blocked.code)

        // This call uses a different logout id and is the second call to the stub, so it receives
        // the 200 reply.
        val retryLogout = coordinator.signOutHostedPortal(principal, "Bearer browser-token-retry", "logout-retry-2")
        assertIs<AccountAuthControlPlaneResult.Success<Unit>>(retryLogout)
        assertEquals(2, logoutAttempts)
        assertEquals(HostedAssessmentPortalAnchorStatus.REVOKED, repository.anchor(test.principalHash(principal), test.sha256("browser-token-retry"), "tenant-a")?.status)
    }
}
