/*
 * Mock provider handler that pauses mid-request: it completes `entered`, suspends until `release`
 * completes, then answers 200 with the test's provider tokens as JSON.
 */
package app.host.account

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.CompletableDeferred

internal class FirstUpstreamLambda(
    private val entered: CompletableDeferred<Unit>,
    private val release: CompletableDeferred<Unit>,
    private val test: DesktopNativeAuthRoutesTest,
) {
    suspend operator fun invoke(
            scope: MockRequestHandleScope,
            request: HttpRequestData,
        ): HttpResponseData {
            // Signal arrival, then hold the provider response until the test releases it.
            entered.complete(Unit)
            // While suspended here the flow can be cancelled; completing `release` resumes the
            // handler, which still returns a success response afterward.
            release.await()
            return scope.respond(
                content = test.providerTokens.toString(),
                status = HttpStatusCode.OK,
                headers = headersOf(HttpHeaders.ContentType, "application/json"),
            )
        }
}
