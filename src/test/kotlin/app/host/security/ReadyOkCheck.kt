/*
 * Issues a single GET with no body through the shared client; assertEquals throws on any status
 * other than 200, including other success codes.
 */
package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

/**
 * GET `/api/ready` expecting 200.
 */
internal suspend fun readyOkCheck(client: HttpClient) {
    val expectedStatus = HttpStatusCode.OK
    val response = client.prepareGet("/api/ready").execute()
    assertEquals(expectedStatus, response.status)
}
