/*
 * Mock-engine handler for the tenant-mismatch test. It logs every path, and login succeeds while
 * setting a session cookie and a rotated CSRF cookie. The identity endpoint then reports a tenant
 * the test does not expect. Any later business path throws, so the test fails if the connector
 * keeps going after the mismatch.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf

internal fun NettstayObserveConnectorTest.tenantMismatchClientHandler(
    paths: MutableList<String>,
    scope: MockRequestHandleScope,
    request: HttpRequestData,
): HttpResponseData {
    paths += request.url.encodedPath
    // The login body here holds no tenantId, so the identity reply is the only one naming a
    // tenant.
    return when (request.url.encodedPath) {
        "/health" -> scope.json("""{"service":"web-bff","status":"healthy","time":"2026-09-01T00:00:00Z"}""")
        "/api/auth/csrf" -> scope.json(
                content = """{"ok":true,"data":{"csrf":"csrf"}}""",
                headers = headersOf(HttpHeaders.SetCookie, "nettstay_csrf=csrf; Path=/"),
            )
        "/api/auth/login" -> scope.json(
                content = """{"ok":true,"data":{"csrf":"rotated"}}""",
                headers = headersOf(
                    HttpHeaders.SetCookie,
                    listOf(
                        "nettstay_sid=session; Path=/",
                        "nettstay_csrf=rotated; Path=/",
                    ),
                ),
            )
        "/api/auth/me" ->
            scope.json("""{"ok":true,"data":{"tenantId":"unexpected-tenant"}}""")
        else -> error("business endpoint must not be called after tenant mismatch")
    }
}
