/*
 * Test hook for logout calls: each invocation is appended to the shared list, then answered by the
 * injected suspend function.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult

internal class HostedAssessmentPortalSessionAnchorTestCoordinatorLogout(
    private val logoutRequests: MutableList<ControlPlaneLogoutRequest>,
    private val logoutResponse: suspend (ControlPlaneLogoutRequest) -> HttpResponseResult
) {
    suspend operator fun invoke(request: ControlPlaneLogoutRequest): HttpResponseResult {
        logoutRequests += request
        return logoutResponse(request)
    }
}
