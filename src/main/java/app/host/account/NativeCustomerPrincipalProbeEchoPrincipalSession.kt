/*
 * Runs the echo probe app with tenant, user and role headers that contradict the session. It then
 * checks that the response still reports the principal derived from the session.
 */
package app.host.account

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals

private suspend fun NativeCustomerPrincipalPropagationTest.probeEchoPrincipalSession(
    testApplication: ApplicationTestBuilder,
) {
    val tenants = arrayOf(tenant("biz-1"))
    val authority = NativeCustomerPrincipalPropagationTest.FakeAuthority(ok(*tenants), setOf("biz-1"))
    val coordinator = coordinator(authenticatedStore())
    // The resolver reads the generation from the same coordinator the app uses, not from a fixed
    // value.
    val resolver =
        NativeCustomerPrincipalResolver(
            authority,
            coordinator::currentApplicationSessionGeneration,
        )
    testApplication.application { echoPrincipalApp(coordinator, resolver) }
    val body =
        testApplication.client
            .get("/api/probe") {
                // These headers claim colter-hq, another user id and OWNER,OPERATOR, and the
                // expected body shows that none of them reach the principal.
                header("X-Tenant-Id", "colter-hq")
                header("X-User-Id", "attacker")
                header("X-Colter-Roles", "OWNER,OPERATOR")
            }.bodyAsText()
    assertEquals("account|biz-1|EXECUTIVE_USER|colter-native-customer-session", body)
}
