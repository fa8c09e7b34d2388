/*
 * Checks that when the authority reports an account id other than the current session's, the probe
 * request ends in 409 Conflict. The body must carry ACCOUNT_SESSION_CHANGED and must not echo the
 * foreign account id.
 */
package app.host.account

import app.host.account.NativeCustomerPrincipalPropagationTest.FakeAuthority
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

internal class ForeignAccountSessionProbe(
    private val test: NativeCustomerPrincipalPropagationTest
) {
    suspend operator fun invoke(testApplication: ApplicationTestBuilder) {
        // The authority reports an account other than the one behind the current session.
        val authority = FakeAuthority(test.ok(test.tenant("biz-1")), allowedTenantIds = setOf("biz-1"))
            .also { it.accountId = "foreign-account" }
        val coordinator = test.coordinator(test.authenticatedStore())
        // No audit service is passed here, so this case tests only the response, not audit output.
        val resolver = NativeCustomerPrincipalResolver(
            authority,
            coordinator::currentApplicationSessionGeneration
        )
        testApplication.application {
            test.echoPrincipalApp(this, coordinator, resolver)
        }

        val response = testApplication.client.get("/api/probe")

        assertEquals(HttpStatusCode.Conflict, response.status)
        assertTrue(response.bodyAsText().contains("ACCOUNT_SESSION_CHANGED"))
        // The reported foreign id must stay out of the body even though the request is rejected
        // because of it.
        assertFalse(response.bodyAsText().contains("foreign-account"))
    }
}
