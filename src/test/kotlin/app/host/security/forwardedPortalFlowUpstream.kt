/*
 * Mock upstream that counts each call and answers 200 with a JSON continuation token, without
 * inspecting the request.
 */
package app.host.security

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.jvm.internal.Ref

private suspend fun forwardedPortalFlowUpstream(
    requests: Ref.IntRef,
    scope: MockRequestHandleScope,
): HttpResponseData {
    // The counter is the only trace this handler leaves, so tests can check how many requests got
    // through.
    requests.element = requests.element + 1
    return scope.respond(
        content = """{"continuation_token":"forwarded-portal-flow"}""",
        status = HttpStatusCode.OK,
        headers = headersOf(HttpHeaders.ContentType, "application/json"),
    )
}
