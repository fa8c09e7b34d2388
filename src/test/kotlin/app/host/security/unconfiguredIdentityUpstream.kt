/*
 * Upstream stub that throws IllegalStateException whenever it is called.
 */
package app.host.security

import io.ktor.client.request.HttpResponseData

private suspend fun unconfiguredIdentityUpstream(): HttpResponseData =
    error("Unconfigured identity reached provider")
