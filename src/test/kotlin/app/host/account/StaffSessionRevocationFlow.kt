/*
 * Shows that signing out a staff portal session revokes its anchor and blocks reuse of the same
 * token. A first staff request opens the session and exposes its family id through the executor's
 * headers. Sign-out must then send exactly one logout carrying that id and mark the stored anchor
 * revoked, and a repeat request must then fail.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal suspend fun HostedAssessmentPortalSessionAnchorTest.staffSessionRevocationFlow(
    workDir: Path,
    database: Database,
) {
    // Collects each logout request the coordinator sends, so the test can count them and inspect
    // their family ids and endpoints.
    val requests = mutableListOf<ControlPlaneLogoutRequest>()
    val executor = HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor()
    val repository = HostedAssessmentPortalSessionAnchorRepository(database)
    val coordinator = coordinator(repository = repository, executor = executor, logoutRequests = requests)
    val staff = principal("staff-operator")
    val me = coordinator.forwardHostedStaffRequest(
        method = AssessmentPortalProxyMethod.GET,
        portalPath = "/auth/staff/me",
        principal = staff,
        authorisation = "Bearer staff-access-token",
    )
    assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(me)
    val familyId = executor.lastPortalHeaders().getValue("X-Colter-Session-Family")
    val logout = coordinator.signOutHostedPortal(
        principal = staff,
        authorization = "Bearer staff-access-token",
        idempotencyKey = "staff-logout-1",
        bindPortalSession = true,
    )
    assertIs<AccountAuthControlPlaneResult.Success<Unit>>(logout)
    assertEquals(listOf(familyId), requests.map { it.sessionFamilyId })
    assertTrue(requests.single().endpoint.url.endsWith("/auth/staff/logout"))
    // The anchor is looked up by the principal hash, the SHA-256 of the bare token without its
    // Bearer prefix, and the staff marker.
    assertEquals(
        HostedAssessmentPortalAnchorStatus.REVOKED,
        repository.anchor(principalHash(staff), sha256("staff-access-token"), "__staff__")?.status,
    )
    val replay = coordinator.forwardHostedStaffRequest(
        method = AssessmentPortalProxyMethod.GET,
        portalPath = "/auth/staff/me",
        principal = staff,
        authorisation = "Bearer staff-access-token",
    )
    val failure = assertIs<AccountAuthControlPlaneResult.Failure>(replay)
    assertEquals("SESSION_REVOKED", failure.code)
}
