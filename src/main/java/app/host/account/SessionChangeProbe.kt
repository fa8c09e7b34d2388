/*
 * Sends a request through the echo app while the session generation changes during resolution, and
 * expects a 409 whose body carries ACCOUNT_SESSION_CHANGED. The resolver reads the generation
 * through a lambda over a local variable. The fake authority increments that variable whenever
 * businesses are fetched, so any read after the fetch differs from a read before it. Authorisation
 * must never be reached.
 */
package app.host.account

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals
import kotlin.test.assertTrue

private suspend fun ApplicationTestBuilder.sessionChangeProbe(
    test: NativeCustomerPrincipalPropagationTest,
) {
    // Starts at 1, and each business fetch adds one; for example, 1 becomes 2 after the first
    // fetch.
    var generation = 1L
    val authority = NativeCustomerPrincipalPropagationTest.FakeAuthority(
        test.ok(test.tenant("biz-1")),
        setOf("biz-1"),
    ).apply {
        // Advance the session generation whenever businesses are fetched
        onBusinesses = { generation += 1 }
    }
    val coordinator = test.coordinator(test.authenticatedStore())
    val resolver = NativeCustomerPrincipalResolver(authority, { generation })
    application { test.echoPrincipalApp(this, coordinator, resolver) }
    val response = client.prepareGet("/api/probe").execute()
    assertEquals(HttpStatusCode.Conflict, response.status)
    val body = response.bodyAsText()
    assertTrue(body.contains("ACCOUNT_SESSION_CHANGED"))
    // Zero authorise calls shows that the session change stops resolution before authorisation.
    assertEquals(0, authority.authoriseCalls)
}
