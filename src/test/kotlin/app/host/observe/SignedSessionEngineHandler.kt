/*
 * Mock-engine handler for the signed-session login flow. It logs each method and path, then hands
 * out a CSRF token in both the body and a cookie. It checks that login sends both back, then
 * replies with a rotated CSRF value and a session cookie. Identity, property and finance paths get
 * fixed bodies. Every remaining path must be a GET that carries the session cookie, so the flow
 * only passes if the client keeps cookies from earlier replies and sends them on later calls.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.headersOf
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal fun NettstayObserveConnectorTest.signedSessionEngineHandler(
    requests: MutableList<Pair<HttpMethod, String>>,
    scope: MockRequestHandleScope,
    request: HttpRequestData,
): HttpResponseData {
    requests += request.method to request.url.encodedPath
    return when (request.url.encodedPath) {
        "/health" -> scope.json("""{"service":"web-bff","status":"healthy","time":"2026-09-01T00:00:00Z"}""")
        "/api/auth/csrf" -> scope.json(
                content = """{"ok":true,"data":{"csrf":"csrf-before-login"}}""",
                headers = headersOf(
                    HttpHeaders.ContentType to listOf(ContentType.Application.Json.toString()),
                    HttpHeaders.SetCookie to listOf("nettstay_csrf=csrf-before-login; Path=/; Secure"),
                ),
            )
        "/api/auth/login" -> {
            assertEquals(HttpMethod.Post, request.method)
            // Login must send the pre-login CSRF value both as the x-csrf-token header and as a
            // cookie. With orEmpty, a missing Cookie header fails the assertion rather than
            // raising a null error.
            assertEquals("csrf-before-login", request.headers["x-csrf-token"])
            assertTrue(request.headers[HttpHeaders.Cookie].orEmpty().contains("nettstay_csrf=csrf-before-login"))
            scope.json(
                content = """{"ok":true,"data":{"tenantId":"synthetic","csrf":"csrf-after-login"}}""",
                headers = headersOf(
                    HttpHeaders.ContentType to listOf(ContentType.Application.Json.toString()),
                    HttpHeaders.SetCookie to listOf(
                        "nettstay_sid=signed-session; Path=/; Secure; HttpOnly",
                        "nettstay_csrf=csrf-after-login; Path=/; Secure",
                    ),
                ),
            )
        }
        "/api/auth/me" -> scope.json("""{"ok":true,"data":{"tenantId":"synthetic","role":"owner"}}""")
        "/api/properties" -> scope.json("""{"ok":true,"data":[{"id":"p1"}]}""")
        "/api/finance/income" -> scope.json("""{"ok":true,"data":[{"id":"i1"}]}""")
        "/api/finance/expenses" -> scope.json("""{"ok":true,"data":[]}""")
        else -> {
            // Catch-all for the other business paths. It requires GET plus the session cookie set
            // at login, so a call made before login, or with another method, fails here.
            assertEquals(HttpMethod.Get, request.method)
            assertTrue(request.headers[HttpHeaders.Cookie].orEmpty().contains("nettstay_sid=signed-session"))
            scope.json("""{"ok":true,"data":{"available":true}}""")
        }
    }
}
