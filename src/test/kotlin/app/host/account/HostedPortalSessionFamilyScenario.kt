/*
 * Sends renderer forwards through one coordinator and repository to show that the session family
 * header depends on the principal, browser session and tenant together. Repeating a triple reuses
 * its family, and changing any one of the three gets a new family. Later steps check a
 * finalization POST, a refused render GET and a forward after revocation, with the establish count
 * held at four throughout.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals

internal suspend fun HostedAssessmentPortalSessionAnchorTest.hostedPortalSessionFamilyScenario(
    path: Path,
    database: Database,
) {
    val executor = HostedPortalExecutor()
    val repository = HostedAssessmentPortalSessionAnchorRepository(database)
    val coordinator = coordinator(repository, executor)
    val principalA = principal("renderer-principal-a")
    val principalB = principal("renderer-principal-b")

    forwardRenderer(coordinator, principalA, "renderer-browser-a", "tenant-a")
    // The family from this first forward is the baseline that every later header is compared with.
    val firstFamily = executor.lastPortalHeaders().getValue("X-Colter-Session-Family")

    forwardRenderer(coordinator, principalA, "renderer-browser-a", "tenant-a")
    assertEquals(firstFamily, executor.lastPortalHeaders().getValue("X-Colter-Session-Family"))
    // The count is 1 after two identical forwards, so the second forward reused the anchor instead
    // of establishing a new one.
    assertEquals(1, executor.establishCount)

    // Each of the next three forwards changes exactly one of principal, browser session or tenant
    // from the baseline triple.
    forwardRenderer(coordinator, principalB, "renderer-browser-a", "tenant-a")
    assertNotEquals(firstFamily, executor.lastPortalHeaders().getValue("X-Colter-Session-Family"))

    forwardRenderer(coordinator, principalA, "renderer-browser-b", "tenant-a")
    assertNotEquals(firstFamily, executor.lastPortalHeaders().getValue("X-Colter-Session-Family"))

    forwardRenderer(coordinator, principalA, "renderer-browser-a", "tenant-b")
    assertNotEquals(firstFamily, executor.lastPortalHeaders().getValue("X-Colter-Session-Family"))
    // Four establishes: one for the baseline triple plus one for each of the three variants.
    assertEquals(4, executor.establishCount)

    val finalizationForward = coordinator.forwardHostedAssessmentReportRendererRequest(
        method = AssessmentPortalProxyMethod.POST,
        requestPathOrUrl = "/tenants/tenant-a/assessments/assessment-1/report/report-1/finalization",
        principal = principalA,
        authorization = "Bearer renderer-browser-a",
        body = "{}",
        requestId = "finalize-report-1",
    )
    val finalization = assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(
        finalizationForward,
        finalizationForward.toString(),
    )
    // Still four, so the finalization POST for the baseline triple reused its existing session.
    assertEquals(4, executor.establishCount)
    val unsafeForward = coordinator.forwardHostedAssessmentReportRendererRequest(
        method = AssessmentPortalProxyMethod.GET,
        requestPathOrUrl = "/tenants/tenant-a/assessments/assessment-1/report/render",
        principal = principalA,
        authorization = "Bearer renderer-browser-a",
    )
    val unsafeFailure = assertIs<AccountAuthControlPlaneResult.Failure>(unsafeForward)
    // The render path is refused with this code, and the next check shows that no new session was
    // established for it.
    assertEquals("ASSESSMENT_REPORT_RENDERER_ROUTE_NOT_ALLOWED", unsafeFailure.code)
    assertEquals(4, executor.establishCount)

    // The revocation targets the baseline triple, matched by the principal hash, the sha256
    // helper's digest of the browser token and the tenant id.
    repository.revoke(
        principalKeyHash = principalHash(principalA),
        browserSessionHash = sha256("renderer-browser-a"),
        organisationId = "tenant-a",
        updatedAtEpochSeconds = 1_001,
    )
    val revokedForward = coordinator.forwardHostedAssessmentReportRendererRequest(
        method = AssessmentPortalProxyMethod.GET,
        requestPathOrUrl = "/tenants/tenant-a/assessments/assessment-1/report/report-1/preview-resolution",
        principal = principalA,
        authorization = "Bearer renderer-browser-a",
    )
    val revokedFailure = assertIs<AccountAuthControlPlaneResult.Failure>(revokedForward)
    // The revoked anchor produces this code instead of a new establish, as the unchanged count
    // below shows.
    assertEquals("SESSION_REVOKED", revokedFailure.code)
    assertEquals(4, executor.establishCount)
}
