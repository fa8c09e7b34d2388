/*
 * Counts the call, then rejects it by throwing IllegalStateException.
 */
package app.host.security

import io.ktor.client.request.HttpResponseData
import kotlin.jvm.internal.Ref

private suspend fun invalidRequestUpstream(requests: Ref.IntRef): HttpResponseData {
    requests.element = requests.element + 1
    error("Invalid request reached provider")
}
