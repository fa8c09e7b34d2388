/*
 * Mock upstream handler that counts each call, checks the proxied request matches the expected
 * initiate call exactly, and answers 200 with a fixed JSON continuation token.
 */
package app.host.security

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.text.Charsets

private suspend fun syntheticProviderFlowUpstream(
    test: CustomerNativeAuthProxyTest,
    requests: Ref.IntRef,
    scope: MockRequestHandleScope,
    request: HttpRequestData,
): HttpResponseData {
    // The count rises before any check, so a call that then fails an assertion is still counted.
    requests.element = requests.element + 1
    assertEquals(
        "${test.config.authority}/oauth2/v2.0/initiate",
        request.url.toString(),
    )
    // The cast throws unless the body was sent as byte-array content; the decoded UTF-8 text must
    // equal test.body exactly.
    assertEquals(
        test.body,
        (request.body as OutgoingContent.ByteArrayContent).bytes().toString(Charsets.UTF_8),
    )
    // Client credentials and browser headers must not be forwarded upstream
    assertEquals(null, request.headers[HttpHeaders.Authorization])
    assertEquals(null, request.headers[HttpHeaders.Cookie])
    assertEquals(null, request.headers[HttpHeaders.Origin])
    // This throws unless the header is present and parses as a UUID; the parsed value is
    // discarded.
    UUID.fromString(request.headers["client-request-id"])
    return scope.respond(
        content = """{"continuation_token":"synthetic-provider-flow"}""",
        status = HttpStatusCode.OK,
        headers = headersOf(HttpHeaders.ContentType, "application/json"),
    )
}
