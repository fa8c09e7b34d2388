/*
 * Fakes the control-plane logout call, recording the request it received and replying with a 200
 * signed-out JSON body.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import kotlin.jvm.internal.Ref

private class SignOutLogoutExchange(
    private val logoutRequest: Ref.ObjectRef<ControlPlaneLogoutRequest?>,
) {
    suspend operator fun invoke(
        it: ControlPlaneLogoutRequest
    ): HttpResponseResult {
        // Later calls overwrite the earlier recorded request.
        logoutRequest.element = it
        return HttpResponseResult(
            statusCode = 200,
            body =
                "{\"status\":\"signed_out\"}",
        )
    }
}
