/*
 * Ignores the endpoint and headers and always returns status 200 with an empty JSON object.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

private suspend fun accountCoordinatorEndpointStub(
    endpoint: TrustedEndpoint,
    headers: Map<String, String>,
): HttpResponseResult = HttpResponseResult(200, "{}")
