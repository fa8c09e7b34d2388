/*
 * Checks that the staff lifecycle-manage permission check returns a Failure when the
 * customer-profiles request throws an IllegalStateException instead of returning a response.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertIs

internal suspend fun HostedAssessmentPortalSessionAnchorTest.hostedPortalUnavailableProfilesScenario(
    path: Path,
    database: Database,
) {
    val executor = HostedPortalExecutor()
    // An exception is registered here instead of a response, so this test covers a failed call
    // rather than a denied one.
    executor.throwByContains["/customer-profiles"] = IllegalStateException("control plane unavailable")
    val coordinator = coordinator(HostedAssessmentPortalSessionAnchorRepository(database), executor)
    val staff = principal("staff-operator")

    val denied = coordinator.verifyHostedStaffLifecycleManagePermission(
        principal = staff,
        authorization = "******",
        requestId = "corr-unavailable-profiles",
    )

    // Only the result type is asserted; the exception must surface as a Failure, not propagate out
    // of the call.
    val failure = assertIs<AccountAuthControlPlaneResult.Failure>(denied)
}
