/*
 * Mock HTTP handler that records the encoded path of each request in a caller-owned list, in
 * arrival order, then answers every path with the same healthy body.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData

internal class PathRecordingHandler(private val paths: MutableList<String>, private val owner: NettstayObserveConnectorTest) {
    suspend operator fun invoke(scope: MockRequestHandleScope, request: HttpRequestData): HttpResponseData {
        paths += request.url.encodedPath
        return with(owner) { scope.json("""{"service":"web-bff","status":"healthy","time":"2026-09-01T00:00:00Z"}""") }
    }
}
