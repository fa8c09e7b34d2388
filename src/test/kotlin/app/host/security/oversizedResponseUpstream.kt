/*
 * Mock upstream that counts each call and returns a 200 JSON body far larger than a token reply.
 */
package app.host.security

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.jvm.internal.Ref

private suspend fun oversizedResponseUpstream(
    requests: Ref.IntRef,
    scope: MockRequestHandleScope,
): HttpResponseData {
    requests.element = requests.element + 1
    // The padding is 256 * 1024 = 262,144 'x' characters, plus 17 bytes of JSON, for 262,161
    // bytes.
    return scope.respond(
        content = """{"unexpected":"${"x".repeat(256 * 1024)}"}""",
        status = HttpStatusCode.OK,
        headers = headersOf(HttpHeaders.ContentType, "application/json"),
    )
}
