/*
 * Counts the call, then rejects it by throwing IllegalStateException.
 */
package app.host.security

import io.ktor.client.request.HttpResponseData
import kotlin.jvm.internal.Ref

private suspend fun invalidTokenRequestUpstream(requests: Ref.IntRef): HttpResponseData {
    requests.element = requests.element + 1
    error("Invalid token request reached provider")
}
