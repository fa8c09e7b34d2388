/*
 * Runs an HTTP round trip through a test Ktor application. A probe request succeeds while the
 * session is signed in and returns Unauthorized after sign-out. The resolver takes its session
 * generation from the same coordinator that performs the sign-out, so both requests see the
 * coordinator's current state.
 */
package app.host.account

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun NativeCustomerPrincipalPropagationTest.propagation12(
        testApplication: ApplicationTestBuilder,
    ) {
        val authority = FakeAuthority(ok(tenant("biz-1")), allowed = setOf("biz-1"))
        val coordinator = coordinator(authenticatedStore())
        val resolver = NativeCustomerPrincipalResolver(
            authority = authority,
            applicationSessionGeneration = coordinator::currentApplicationSessionGeneration,
        )
        testApplication.application { echoPrincipalApp(coordinator, resolver) }
        val before = testApplication.client.prepareGet("/api/probe").execute()
        assertEquals(HttpStatusCode.OK, before.status)
        // The same client and route are used again after this call, so only the sign-out can
        // explain a different outcome.
        coordinator.signOut("logout-principal")
        val denied = testApplication.client.prepareGet("/api/probe").execute()
        assertEquals(HttpStatusCode.Unauthorized, denied.status)
        // The body must carry ACCOUNT_REQUIRED, not just the 401 status.
        assertTrue(denied.bodyAsText().contains("ACCOUNT_REQUIRED"))
    }
