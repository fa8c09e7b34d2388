/*
 * Drives a running host app through this HttpClient and checks the status code that each bearer
 * token gets on staff routes. It first tests the listed GET paths, then the listed POST paths,
 * then one unlisted staff path and one look-alike path. Every assertion inside a loop passes the
 * path as its message, so a failure names the route.
 */
package app.host.security

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

/**
 * Staff routes accept only the staff token; unlisted staff paths and the
 * look-alike "/api/hq/staffish" path are not handled by the staff carve-out.
 */
internal suspend fun HttpClient.hostedHealthProbeCarveOutCheck() {
    val staffGetPaths = listOf(
        "/api/hq/staff/customers/account-owners",
        "/api/hq/staff/catalogue",
        "/api/hq/staff/commercial",
        "/api/hq/staff/tenants/tenant-1/orders/order-1/invoice",
        "/api/hq/staff/tenants/tenant-1/orders/order-1/invoice/deliveries",
    )

    for (path in staffGetPaths) {
        assertEquals(
            HttpStatusCode.OK,
            get(path) {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }.status,
            path,
        )

        // Both non-staff tokens must get 401, so a staff route does not fall back to host or
        // customer auth.
        for (wrongToken in listOf("host-token", "customer-token")) {
            assertEquals(
                HttpStatusCode.Unauthorized,
                get(path) {
                    header(HttpHeaders.Authorization, "Bearer " + wrongToken)
                }.status,
                path,
            )
        }

        // A missing Authorization header must also give 401.
        assertEquals(
            HttpStatusCode.Unauthorized,
            get(path).status,
            path,
        )
    }

    val staffPostPaths = listOf(
        "/api/hq/staff/tenants/tenant-1/orders/order-1/invoice/resend",
        "/api/hq/staff/tenants/tenant-1/offers/offer-1/transition",
    )

    for (path in staffPostPaths) {
        assertEquals(
            HttpStatusCode.OK,
            post(path) {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }.status,
            path,
        )

        // The POST checks reject only the host token; the customer token is not tried here.
        assertEquals(
            HttpStatusCode.Unauthorized,
            post(path) {
                header(HttpHeaders.Authorization, "Bearer host-token")
            }.status,
            path,
        )

        assertEquals(
            HttpStatusCode.Unauthorized,
            post(path).status,
            path,
        )
    }

    // A staff-prefixed path that is not on the list must give 404 even with the staff token.
    assertEquals(
        HttpStatusCode.NotFound,
        get("/api/hq/staff/not-approved") {
            header(HttpHeaders.Authorization, "Bearer staff-token")
        }.status,
    )

    // The host token also gets 404 rather than 401 on this path.
    assertEquals(
        HttpStatusCode.NotFound,
        get("/api/hq/staff/not-approved") {
            header(HttpHeaders.Authorization, "Bearer host-token")
        }.status,
    )

    // "/api/hq/staffish" starts with the same characters as "/api/hq/staff", yet the host token
    // must get OK here.
    assertEquals(
        HttpStatusCode.OK,
        get("/api/hq/staffish") {
            header(HttpHeaders.Authorization, "Bearer host-token")
        }.status,
    )

    // The staff token gets 401 on the look-alike path.
    assertEquals(
        HttpStatusCode.Unauthorized,
        get("/api/hq/staffish") {
            header(HttpHeaders.Authorization, "Bearer staff-token")
        }.status,
    )
}
