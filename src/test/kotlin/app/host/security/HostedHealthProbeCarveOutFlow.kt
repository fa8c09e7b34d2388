/*
 * Runs a fixed sequence of HTTP calls through the given Ktor client and asserts the status each
 * bearer token receives. It first checks the auth configuration against founderConfig. It then
 * confirms each token opens only its own routes and expects 401 for wrong or missing tokens.
 * Assertions throw, so the first mismatch ends the flow.
 */
package app.host.security

import app.shared.contracts.http.FounderHqAuthConfigDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun hostedHealthProbeCarveOutFlow(
    client: HttpClient,
    founderConfig: FounderHqAuthConfig
) {
    // The config request carries no Authorization header, yet must return 200 with staff-only mode
    // and the /hq redirect.
    val configuration = client.get("/api/auth/config")
    assertEquals(HttpStatusCode.OK, configuration.status)
    val body = configuration.body<FounderHqAuthConfigDto>()
    assertTrue(body.enabled)
    assertTrue(body.staffOnlyMode)
    assertEquals(founderConfig.staffScope, body.staffScope)
    assertEquals("/hq", body.redirectPath)

    val portal = client.get("/api/portal/test") {
        header(HttpHeaders.Authorization, "Bearer customer-token")
    }
    assertEquals(HttpStatusCode.OK, portal.status)

    val registrations = client.get("/api/hq/staff/customer-registrations") {
        header(HttpHeaders.Authorization, "Bearer staff-token")
    }
    assertEquals(HttpStatusCode.OK, registrations.status)

    // The same registration is approved again below with rejected tokens, which must still get 401
    // after this call succeeds.
    val approve = client.post("/api/hq/staff/customer-registrations/registration-1/approve") {
        header(HttpHeaders.Authorization, "Bearer staff-token")
    }
    assertEquals(HttpStatusCode.OK, approve.status)

    // Non-staff tokens must be rejected on both the staff listing and approval routes.
    listOf("host-token", "customer-token").forEach { wrongToken ->
        assertEquals(
            HttpStatusCode.Unauthorized,
            client.get("/api/hq/staff/customer-registrations") {
                header(HttpHeaders.Authorization, "Bearer $wrongToken")
            }.status
        )
        assertEquals(
            HttpStatusCode.Unauthorized,
            client.post("/api/hq/staff/customer-registrations/registration-1/approve") {
                header(HttpHeaders.Authorization, "Bearer $wrongToken")
            }.status
        )
    }

    // With no Authorization header, both the staff listing and the workspace route answer 401.
    assertEquals(
        HttpStatusCode.Unauthorized,
        client.get("/api/hq/staff/customer-registrations").status
    )
    assertEquals(
        HttpStatusCode.Unauthorized,
        client.get("/api/hq/avery/workspace").status
    )

    assertEquals(
        HttpStatusCode.OK,
        client.get("/api/hq/avery/workspace") {
            header(HttpHeaders.Authorization, "Bearer staff-token")
        }.status
    )
    assertEquals(
        HttpStatusCode.Unauthorized,
        client.get("/api/hq/avery/workspace") {
            header(HttpHeaders.Authorization, "Bearer customer-token")
        }.status
    )
    // The staff token is refused on the portal route, so neither token works across both areas.
    assertEquals(
        HttpStatusCode.Unauthorized,
        client.get("/api/portal/test") {
            header(HttpHeaders.Authorization, "Bearer staff-token")
        }.status
    )
    // All three tokens get 401 here, staff included, so staff access covers only the /api/hq
    // routes checked above.
    listOf("host-token", "staff-token", "customer-token").forEach { token ->
        assertEquals(
            HttpStatusCode.Unauthorized,
            client.get("/api/hq/test") {
            header(HttpHeaders.Authorization, "Bearer $token")
            }.status
        )
    }
}
