/*
 * Mock upstream whose reply is chosen by a shared call counter, so one test can step through
 * several bad responses.
 */
package app.host.security

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.jvm.internal.Ref

// Successive calls answer with a redirect, then HTML, then truncated JSON
private suspend fun redirectOrMalformedUpstream(
    mode: Ref.IntRef,
    scope: MockRequestHandleScope,
): HttpResponseData {
    // The value is read and then advanced, so the first call sees 0; the caller must start mode at
    // 0 and pass the same ref on every call.
    val current = mode.element
    mode.element = current + 1
    // Every value from 2 up falls to the truncated JSON branch, so extra calls repeat that case.
    return when (current) {
        0 -> scope.respond(
            content = "redirect",
            status = HttpStatusCode.Found,
            headers = headersOf(HttpHeaders.Location, "https://other.test"),
        )
        // The status is 200, so only the content type and body are wrong.
        1 -> scope.respond(
            content = "<html>unavailable</html>",
            status = HttpStatusCode.OK,
            headers = headersOf(HttpHeaders.ContentType, "text/html"),
        )
        else -> scope.respond(
            content = "{",
            status = HttpStatusCode.OK,
            headers = headersOf(HttpHeaders.ContentType, "application/json"),
        )
    }
}
