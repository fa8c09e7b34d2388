/*
 * Runs against a caller-supplied client: one GET with no body, and assertEquals throws unless the
 * response status is exactly 200.
 */
package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

/**
 * GET `/api/portal/auth/config` expecting 200.
 */
internal suspend fun portalAuthConfigOkCheck(client: HttpClient) {
    val expectedStatus = HttpStatusCode.OK
    val response = client.prepareGet("/api/portal/auth/config").execute()
    assertEquals(expectedStatus, response.status)
}
