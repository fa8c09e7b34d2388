/*
 * Test fallback that ignores the endpoint and headers and always answers status 500 with an empty
 * JSON object.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

private suspend fun coordinatorFallback(
  endpoint: TrustedEndpoint,
  headers: Map<String, String>,
): HttpResponseResult =
  HttpResponseResult(500, "{}")
