/*
 * Provider handler that counts each call, then throws, so any request reaching the provider both
 * fails and leaves a nonzero count for the test.
 */
package app.host.account

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import kotlin.jvm.internal.Ref

internal class FourthUpstreamLambda(
    private val requests: Ref.IntRef,
) {
    suspend operator fun invoke(
                scope: MockRequestHandleScope,
                request: HttpRequestData,
            ): HttpResponseData {
            requests.element++
            error("Untrusted request reached provider")
        }
}
