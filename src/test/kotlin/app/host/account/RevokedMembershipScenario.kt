/*
 * Exercises revoked membership in a test: a principal establishes a portal session, then the
 * stubbed portal answers 403, and the principal signs out. The checks cover four things: the
 * control-plane logout names the session family captured from the first forward with the same
 * browser token, the anchor for that principal, token and tenant is revoked, a later replayed GET
 * fails with SESSION_REVOKED, and the replay triggers no new session establishment.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal class RevokedMembershipScenario(
    private val owner: HostedAssessmentPortalSessionAnchorTest,
) {
    suspend operator fun invoke(
        path: Path,
        database: Database,
    ) {
        val portalExecutor = HostedPortalExecutor()
        val anchorRepository = HostedAssessmentPortalSessionAnchorRepository(database)
        val logoutRequests = mutableListOf<ControlPlaneLogoutRequest>()
        val coordinator =
            owner.coordinator(
                repository = anchorRepository,
                executor = portalExecutor,
                logoutRequests = logoutRequests,
            )
        val principal = owner.principal("principal-a")
        owner.forward(coordinator, principal, "browser-token-a", "tenant-a")
        // The family header is read after the first forward and before the reply is switched to
        // 403, so it holds the family that forward established.
        val establishedFamily =
            portalExecutor.lastPortalHeaders()
                .getValue("X-Colter-Session-Family")
        // Switches the stubbed portal reply so the next forward on the same token and tenant sees
        // a revoked membership.
        portalExecutor.setPortalResponse(
            HttpResponseResult(
                403,
                """{"code":"ROLE_INSUFFICIENT","message":"membership is revoked"}""",
            ),
        )

        val revoked = owner.forward(coordinator, principal, "browser-token-a", "tenant-a")

        assertEquals(403, revoked.status)
        val signOut =
            coordinator.signOutHostedPortal(
                principal = principal,
                authorization = "Bearer browser-token-a",
                idempotencyKey = "logout-request",
            )
        assertIs<AccountAuthControlPlaneResult.Success<Unit>>(signOut)
        // Expects exactly one logout request, for the family captured earlier; a second family or
        // repeated call would change the list.
        assertEquals(listOf(establishedFamily), logoutRequests.map { it.sessionFamilyId })
        assertTrue(logoutRequests.all { it.accessToken == "browser-token-a" })
        assertEquals(
            HostedAssessmentPortalAnchorStatus.REVOKED,
            anchorRepository.anchor(
                owner.principalHash(principal),
                owner.sha256("browser-token-a"),
                "tenant-a",
            )?.status,
        )

        // Snapshots the establish counter so the replay can be shown not to establish a new
        // session for a revoked anchor.
        val establishCount = portalExecutor.establishCount
        val replay =
            assertIs<AccountAuthControlPlaneResult.Failure>(
                coordinator.forwardHostedAssessmentPortalRequest(
                    method = AssessmentPortalProxyMethod.GET,
                    pathAndQuery = "/tenants/tenant-a/assessment-portal",
                    principal = principal,
                    browserSessionAuthorizationHeader = "Bearer browser-token-a",
                ),
            )
        // The replay must be refused by code, and the unchanged counter below proves it never
        // reached session establishment.
        assertEquals("SESSION_REVOKED", replay.code)
        assertEquals(establishCount, portalExecutor.establishCount)
    }
}
