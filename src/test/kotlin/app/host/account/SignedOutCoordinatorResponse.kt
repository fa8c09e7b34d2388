/*
 * Stands in for a coordinator call, returning 200 with a signed_out status whatever endpoint or
 * headers are given.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

private suspend fun signedOutCoordinatorResponse(
    endpoint: TrustedEndpoint,
    headers: Map<String, String>,
): HttpResponseResult = HttpResponseResult(
    statusCode = 200,
    body = """{"status":"signed_out"}""",
)
