/*
 * Exercises logout-all in a test by forwarding portal requests for two principals over several
 * browser tokens and tenants, then logging out all sessions of the first principal. The checks
 * cover three things: the forwarded upstream logout-all request carries the caller's bearer token
 * and idempotency key, every anchor for the first principal ends up revoked, and the second
 * principal's anchors stay active.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal class LogoutAllAcrossPrincipalsScenario(
    private val owner: HostedAssessmentPortalSessionAnchorTest,
) {
    suspend operator fun invoke(
        path: Path,
        database: Database,
    ) {
        val portalExecutor = HostedPortalExecutor()
        val anchorRepository = HostedAssessmentPortalSessionAnchorRepository(database)
        val firstPrincipal = owner.principal("principal-all-a")
        val secondPrincipal = owner.principal("principal-all-b")
        val coordinator =
            owner.coordinator(
                repository = anchorRepository,
                executor = portalExecutor,
            )

        // The first principal gets three distinct token and tenant pairs, covering two tenants
        // under one token and a second token on a shared tenant. The fourth forward belongs to the
        // other principal and must survive the logout.
        owner.forward(coordinator, firstPrincipal, "browser-token-a", "tenant-a")
        owner.forward(coordinator, firstPrincipal, "browser-token-a", "tenant-b")
        owner.forward(coordinator, firstPrincipal, "browser-token-b", "tenant-a")
        owner.forward(coordinator, secondPrincipal, "browser-token-c", "tenant-a")

        val logoutAll =
            coordinator.logoutAllHostedPortal(
                principal = firstPrincipal,
                authorization = "Bearer browser-token-a",
                idempotencyKey = "logout-all-hosted",
            )

        assertIs<AccountAuthControlPlaneResult.Success<Unit>>(logoutAll)
        // single throws unless exactly one recorded request hit the logout-all URL, so this also
        // proves the call is forwarded once.
        val forwarded =
            portalExecutor.requests.single { it.url.endsWith("/account/logout-all") }
        assertEquals("Bearer browser-token-a", forwarded.headers["Authorization"])
        assertEquals("logout-all-hosted", forwarded.headers["Idempotency-Key"])
        assertTrue(
            anchorRepository.anchorsForPrincipal(owner.principalHash(firstPrincipal)).all {
                it.status == HostedAssessmentPortalAnchorStatus.REVOKED
            },
        )
        assertTrue(
            anchorRepository.anchorsForPrincipal(owner.principalHash(secondPrincipal)).all {
                it.status == HostedAssessmentPortalAnchorStatus.ACTIVE
            },
        )
    }
}
