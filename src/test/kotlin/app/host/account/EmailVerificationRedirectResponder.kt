/*
 * Builds a mock HTTP handler that counts calls and answers with the given status plus a Location
 * header pointing at another host, so tests can see how a redirected email-verification confirm is
 * handled.
 */
package app.host.account

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals

private fun redirectedEmailVerificationResponder(
    requests: Ref.IntRef,
    status: Int,
): suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData {
    return { request ->
        requests.element += 1
        // A request to any other URL fails the test from inside the handler, so the count only
        // grows for confirm calls.
        assertEquals(
            "https://control-plane.example.test/auth/email-verification/confirm",
            request.url.toString(),
        )
        respond(
            content = "",
            status = HttpStatusCode.fromValue(status),
            headers = headersOf(
                HttpHeaders.Location,
                "https://other.example.test/capture",
            ),
        )
    }
}
