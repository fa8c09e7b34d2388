/*
 * Signals that revocation began, then suspends until released, so a test can pause logout during
 * revocation.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import kotlinx.coroutines.CompletableDeferred

private suspend fun logoutRevocationStub(
    request: ControlPlaneLogoutRequest,
    revocationStarted: CompletableDeferred<Unit>,
    releaseRevocation: CompletableDeferred<Unit>,
): HttpResponseResult {
    revocationStarted.complete(Unit)
    releaseRevocation.await()
    // Always answers 200 with a signed_out body, whatever the request holds.
    return HttpResponseResult(statusCode = 200, body = "{\"status\":\"signed_out\"}")
}
