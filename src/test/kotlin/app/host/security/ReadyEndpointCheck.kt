/*
 * Sends a GET to the readiness endpoint and fails unless it answers 200 OK.
 */
package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode

internal suspend fun readyEndpointCheck(client: HttpClient) {
    kotlin.test.assertEquals(HttpStatusCode.OK, client.get("/api/ready").status)
}
