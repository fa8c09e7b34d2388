/*
 * Serves wireBody's current element as a 200 JSON mock response, after asserting that the URL
 * targets the billing subscription for tenantId personal-1 and carries a Bearer Authorization
 * header.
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
import kotlin.test.assertTrue

private suspend fun MockRequestHandleScope.canonicalBillingWireResponder(
    request: HttpRequestData,
    wireBody: Ref.ObjectRef<String>,
): HttpResponseData {
    // contains matches anywhere in the full URL string, so the host and any path prefix are not
    // checked.
    assertTrue(request.url.toString().contains("/billing/subscription?tenantId=personal-1"))
    // A missing header gives null, and null == true fails the assertion.
    assertTrue(request.headers[HttpHeaders.Authorization]?.startsWith("Bearer ") == true)
    return respond(
        content = wireBody.element,
        status = HttpStatusCode.OK,
        headers = headersOf(HttpHeaders.ContentType, "application/json; charset=utf-8"),
    )
}
