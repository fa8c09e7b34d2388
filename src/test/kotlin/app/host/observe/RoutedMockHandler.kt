/*
 * Mock HTTP handler that gives each endpoint of a logged-in session its own fixed answer, while
 * tallying requests per path in a caller-owned map so a test can read how often each path was hit.
 * The csrf path sets a csrf cookie, and login sets a session cookie and replaces the csrf value
 * with a rotated one. Data paths cover a refusal, a body that is not JSON, rate limiting, a server
 * error and an oversized payload; unlisted paths get an empty success list.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf

// Counts requests per path and answers each endpoint with its own success or failure.
internal class RoutedMockHandler(
    private val attempts: MutableMap<String, Int>,
    private val owner: NettstayObserveConnectorTest,
    private val oversized: String,
) {
    suspend operator fun invoke(scope: MockRequestHandleScope, request: HttpRequestData): HttpResponseData {
        val path = request.url.encodedPath
        // getOrDefault starts an unseen path at 0, so its first request stores 1 and a second
        // stores 2; keys are encoded paths, without host or query.
        attempts[path] = attempts.getOrDefault(path, 0) + 1
        return with(owner) {
            // The tax summary body inlines the oversized constructor string into payload, so the
            // caller decides how large that response is.
            when (path) {
                "/health" -> scope.json("""{"service":"web-bff","status":"healthy","time":"2026-09-01T00:00:00Z"}""")
                "/api/auth/csrf" -> scope.json(
                    """{"ok":true,"data":{"csrf":"csrf"}}""",
                    headers = headersOf(HttpHeaders.SetCookie, "nettstay_csrf=csrf; Path=/"),
                )
                "/api/auth/login" -> scope.json(
                    """{"ok":true,"data":{"csrf":"rotated"}}""",
                    headers = headersOf(
                        HttpHeaders.SetCookie,
                        listOf(
                            "nettstay_sid=session; Path=/",
                            "nettstay_csrf=rotated; Path=/",
                        ),
                    ),
                )
                "/api/auth/me" -> scope.json("""{"ok":true,"data":{"tenantId":"synthetic"}}""")
                "/api/properties" -> scope.json(
                    """{"ok":false,"error":{"errorCode":"FORBIDDEN"}}""",
                    status = HttpStatusCode.Forbidden,
                )
                "/api/finance/summary" -> scope.json("not-json")
                "/api/finance/income" -> scope.json(
                    """{"ok":false,"error":{"errorCode":"RATE_LIMIT"}}""",
                    status = HttpStatusCode.TooManyRequests,
                )
                "/api/finance/expenses" -> scope.json(
                    """{"ok":false,"error":{"errorCode":"UPSTREAM"}}""",
                    status = HttpStatusCode.InternalServerError,
                )
                "/api/tax/summary" -> scope.json(
                    """{"ok":true,"data":{"payload":"$oversized"}}""",
                )
                else -> scope.json("""{"ok":true,"data":[]}""")
            }
        }
    }
}
