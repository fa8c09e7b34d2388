/*
 * Calls the echo probe with no extra headers and checks the echoed principal. It also checks what
 * the fake authority recorded for executive ids.
 */
package app.host.account

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals

private suspend fun NativeCustomerPrincipalPropagationTest.probeExecutiveIds(
    testApplication: ApplicationTestBuilder,
) {
    val tenants = arrayOf(tenant("biz-1"))
    val authority = NativeCustomerPrincipalPropagationTest.FakeAuthority(ok(*tenants), setOf("biz-1"))
    val coordinator = coordinator(authenticatedStore())
    val resolver = NativeCustomerPrincipalResolver(authority, coordinator::currentApplicationSessionGeneration)
    testApplication.application { echoPrincipalApp(coordinator, resolver) }

    val body = testApplication.client.get("/api/probe").bodyAsText()
    assertEquals("account|biz-1|EXECUTIVE_USER|colter-native-customer-session", body)
    // Expects exactly one recorded entry, a list that holds only colter-operating-executive.
    assertEquals(listOf(listOf("colter-operating-executive")), authority.executiveIds)
}
