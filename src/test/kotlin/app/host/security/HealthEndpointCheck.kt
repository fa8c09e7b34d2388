/*
 * Sends a GET to the health endpoint and fails the test unless it answers 200 OK.
 */
package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode

internal suspend fun healthEndpointCheck(client: HttpClient) {
    kotlin.test.assertEquals(HttpStatusCode.OK, client.get("/api/health").status)
}
