/*
 * Checks access rules and auth settings: one customer bearer token is let through on a portal
 * route but refused on a staff route. The auth config, read without a token, must report
 * staff-only mode with auth disabled.
 */
package app.host.security

import app.shared.contracts.http.FounderHqAuthConfigDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun portalAndAuthConfigCheck(client: HttpClient) {
    assertEquals(
        HttpStatusCode.OK,
        client.get("/api/portal/test") {
            header(HttpHeaders.Authorization, "Bearer customer-token")
        }.status,
    )
    // This request uses the same token as the one above, so only the route differs between the
    // two.
    assertEquals(
        HttpStatusCode.Unauthorized,
        client.get("/api/hq/staff/customer-registrations") {
            header(HttpHeaders.Authorization, "Bearer customer-token")
        }.status,
    )
    val config = client.get("/api/auth/config").body<FounderHqAuthConfigDto>()
    assertTrue(config.staffOnlyMode)
    assertEquals(false, config.enabled)
}
