/*
 * Mock-engine handler for a test where login is rejected. It records each requested path in the
 * caller's list, answers health and CSRF, and returns 401 with an UNAUTHENTICATED error for login.
 * Any other path throws, so the test fails if the connector moves on to business endpoints.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf

internal fun NettstayObserveConnectorTest.loginFailureClientHandler(
    paths: MutableList<String>,
    scope: MockRequestHandleScope,
    request: HttpRequestData,
): HttpResponseData {
    // The path is recorded before the when, so the list also holds a path whose branch throws.
    paths += request.url.encodedPath
    return when (request.url.encodedPath) {
        "/health" -> scope.json("""{"service":"web-bff","status":"healthy"}""")
        "/api/auth/csrf" -> scope.json(
                content = """{"ok":true,"data":{"csrf":"csrf"}}""",
                headers = headersOf(HttpHeaders.SetCookie, "nettstay_csrf=csrf; Path=/"),
            )
        "/api/auth/login" ->
            scope.json(
                content = """{"ok":false,"error":{"errorCode":"UNAUTHENTICATED"}}""",
                status = HttpStatusCode.Unauthorized,
            )
        else -> error("business endpoint must not be called after login failure")
    }
}
