/*
 * Ignores the logout request and always returns 200 with a body whose status is signed_out.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult

private suspend fun accountCoordinatorLogoutStub(
    request: ControlPlaneLogoutRequest,
): HttpResponseResult = HttpResponseResult(200, """{"status":"signed_out"}""")
