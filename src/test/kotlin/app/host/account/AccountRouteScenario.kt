/*
 * Checks which account routes the coordinator will forward for a signed-in browser session. An
 * allowed path ("/tenants") is passed to the recording portal executor and returns 200. The check
 * also confirms the headers and the browser-establish body that the coordinator produced on the
 * way. A path outside the allowed set ("/crm/...") is refused before any result is returned.
 */
package app.host.account

import app.host.account.HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal class AccountRouteScenario(
    private val test: HostedAssessmentPortalSessionAnchorTest,
) {
    suspend operator fun invoke(path: Path, database: Database) {
        val executor = HostedPortalExecutor()
        // The recording executor is shared with the coordinator, so the header and body checks
        // below read what the coordinator actually sent.
        val coordinator = test.coordinator(HostedAssessmentPortalSessionAnchorRepository(database), executor)
        val principal = test.principal("account-principal")

        val account = coordinator.forwardHostedAccountRequest(
            method = AssessmentPortalProxyMethod.GET,
            pathAndQuery = "/tenants",
            principal = principal,
            browserSessionAuthorizationHeader = "Bearer browser-account-token",
        )

        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(account)
        account.value.also {
            assertEquals(200, it.statusCode)
        }
        // The bearer token must reach the portal unchanged, but only the "family-" prefix of the
        // session family is fixed, so the rest is not compared.
        executor.lastPortalHeaders().also { headers ->
            assertEquals("Bearer browser-account-token", headers["Authorization"])
            assertTrue(headers.getValue("X-Colter-Session-Family").startsWith("family-"))
        }
        // first() throws if no establish-browser call was recorded, so the scenario fails when
        // that step is skipped. The body must carry an access token key and no ID token key.
        requireNotNull(executor.requests.first { it.url.endsWith("/auth/entra/establish-browser") }.body).also { body ->
            assertTrue(body.contains("\"accessToken\""))
            assertTrue(!body.contains("\"idToken\""))
        }

        // Same principal and token as the allowed call, so only the path decides the refusal.
        val denied = coordinator.forwardHostedAccountRequest(
            method = AssessmentPortalProxyMethod.GET,
            pathAndQuery = "/crm/tenants/tenant-a",
            principal = principal,
            browserSessionAuthorizationHeader = "Bearer browser-account-token",
        )
        assertIs<AccountAuthControlPlaneResult.Failure>(denied)
        assertEquals("ACCOUNT_ROUTE_NOT_ALLOWED", denied.code)
    }
}
