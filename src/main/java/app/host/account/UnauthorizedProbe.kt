/*
 * Sends a request to the echo app with an empty credential store and expects 401 without the
 * authority being consulted. The resolver takes its generation from the coordinator, so it shares
 * the same session source as the request pipeline.
 */
package app.host.account

import app.host.security.InMemoryCredentialStore
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals

private suspend fun ApplicationTestBuilder.unauthorizedProbe(
    test: NativeCustomerPrincipalPropagationTest,
) {
    val authority = NativeCustomerPrincipalPropagationTest.FakeAuthority(
        test.ok(test.tenant("biz-1")),
        setOf("biz-1"),
    )
    // An empty store means no credentials are present, which the test expects to surface as
    // Unauthorized.
    val coordinator = test.coordinator(InMemoryCredentialStore())
    val resolver = NativeCustomerPrincipalResolver(authority, { coordinator.currentApplicationSessionGeneration() })
    application { test.echoPrincipalApp(this, coordinator, resolver) }
    val response = client.prepareGet("/api/probe").execute()
    assertEquals(HttpStatusCode.Unauthorized, response.status)
    // No authorisation may be attempted when there is no authenticated session.
    assertEquals(0, authority.authoriseCalls)
}
