/*
 * Checks that the staff lifecycle-manage permission check returns a Failure when the stubbed
 * portal executor answers the customer-profiles request with a 403 FORBIDDEN body.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertIs

internal suspend fun HostedAssessmentPortalSessionAnchorTest.hostedPortalForbiddenProfilesScenario(
    path: Path,
    database: Database,
) {
    val executor = HostedPortalExecutor()
    // The 403 reply is registered before the coordinator is built and called, so it is in place
    // for the profiles request made during the permission check.
    executor.responseByContains["/customer-profiles"] = HttpResponseResult(
        statusCode = 403,
        body = """{"code":"FORBIDDEN"}""",
    )
    val coordinator = coordinator(HostedAssessmentPortalSessionAnchorRepository(database), executor)
    val staff = principal("staff-operator")

    val denied = coordinator.verifyHostedStaffLifecycleManagePermission(
        principal = staff,
        authorization = "******",
        requestId = "corr-forbidden-profiles",
    )

    // Only the result type is asserted here; no failure code is checked for the forbidden case.
    val failure = assertIs<AccountAuthControlPlaneResult.Failure>(denied)
}
