/*
 * Sends one GET through the caller's client; assertEquals throws unless the status is exactly 200,
 * so any other 2xx code also fails.
 */
package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

/**
 * GET `/api/health` expecting 200.
 */
internal suspend fun healthOkCheck(client: HttpClient) {
    val expectedStatus = HttpStatusCode.OK
    val response = client.prepareGet("/api/health").execute()
    assertEquals(expectedStatus, response.status)
}
