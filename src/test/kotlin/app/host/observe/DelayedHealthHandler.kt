/*
 * Mock HTTP handler that answers every request with the same healthy status body, but only after a
 * pause.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import kotlinx.coroutines.delay

internal class DelayedHealthHandler(
    private val owner: NettstayObserveConnectorTest,
) {
    suspend operator fun invoke(scope: MockRequestHandleScope, request: HttpRequestData): HttpResponseData {
        // Suspends for two seconds before replying, whatever path was requested.
        delay(2_000)
        return with(owner) { scope.json("""{"service":"web-bff","status":"healthy"}""") }
    }
}
