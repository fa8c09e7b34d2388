/*
 * Checks that the home and incidents operations reads both answer 401 Unauthorized, so the caller
 * must pass a client without valid credentials.
 */
package app.host.ops

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

internal suspend fun HttpClient.unauthenticatedOperationsReadIsUnauthorized() {
    val home = get("/api/hq/operations/home")
    assertEquals(HttpStatusCode.Unauthorized, home.status)

    val incidents = get("/api/hq/operations/incidents")
    assertEquals(HttpStatusCode.Unauthorized, incidents.status)
}
