package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

/**
 * Checks that the staff routes under `/api/hq/staff` accept only the staff token, and
 * that the host and portal zones keep rejecting a staff token.
 */
internal suspend fun HttpClient.hostedHealthProbeCarveOutTest19() {
    // The staff token reaches the staff routes.
    val ok = HttpStatusCode.OK
    assertEquals(ok, get("/api/hq/staff/me") {
        header("Authorization", "Bearer staff-token")
    }.status)
    assertEquals(ok, get("/api/hq/staff/customers") {
        header("Authorization", "Bearer staff-token")
    }.status)
    // Sign-out is a POST, so this checks that the staff token is honoured on writes too, not only
    // on reads.
    assertEquals(ok, post("/api/hq/staff/sign-out") {
        header("Authorization", "Bearer staff-token")
    }.status)

    // Tokens of other principals are rejected by the staff routes.
    val unauthorized = HttpStatusCode.Unauthorized
    // Both checks use the read route, so staff/me must reject every token that is not the staff
    // token, not just tokens of unknown shape.
    for (wrongToken in listOf("host-token", "customer-token")) {
        assertEquals(unauthorized, get("/api/hq/staff/me") {
            header("Authorization", "Bearer $wrongToken")
        }.status)
    }
    // No token at all is rejected too.
    assertEquals(unauthorized, get("/api/hq/staff/me").status)
    // The host token is checked on the sign-out route as well, so that a POST cannot end the staff
    // session without the staff token.
    assertEquals(unauthorized, post("/api/hq/staff/sign-out") {
        header("Authorization", "Bearer host-token")
    }.status)

    // The host zone admits the host token and rejects the staff token.
    assertEquals(ok, get("/api/hq/test") {
        header("Authorization", "Bearer host-token")
    }.status)
    // The host zone sits under /api/hq like the staff routes, yet sharing that prefix must not let
    // the staff token in.
    assertEquals(unauthorized, get("/api/hq/test") {
        header("Authorization", "Bearer staff-token")
    }.status)

    // The portal zone admits the customer token and rejects the staff token.
    assertEquals(ok, get("/api/portal/test") {
        header("Authorization", "Bearer customer-token")
    }.status)
    assertEquals(unauthorized, get("/api/portal/test") {
        header("Authorization", "Bearer staff-token")
    }.status)
}
