/*
 * Checks that the hosted account proxy forwards only an exact set of email-verification method and
 * path pairs for a customer. One coordinator and one recording executor serve both loops. Each
 * allowed call is checked through the headers the executor last saw, and each rejected call
 * through the failure code it returns.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal suspend fun HostedAssessmentPortalSessionAnchorTest.emailVerificationProxyFlow(
    workDir: Path,
    database: Database,
) {
    val executor = HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor()
    val coordinator = coordinator(
        repository = HostedAssessmentPortalSessionAnchorRepository(database),
        executor = executor,
    )
    val customer = principal("email-customer")
    // Allowed pairs are GET and POST on the base route, and POST only on its confirm subpath. POST
    // calls carry a JSON body, while GET passes null.
    listOf(
        AssessmentPortalProxyMethod.GET to "/account/email-verification",
        AssessmentPortalProxyMethod.POST to "/account/email-verification",
        AssessmentPortalProxyMethod.POST to "/account/email-verification/confirm",
    ).forEach { (method, path) ->
        val result = coordinator.forwardHostedAccountRequest(
            method = method,
            pathAndQuery = path,
            principal = customer,
            browserSessionAuthorizationHeader = "Bearer synthetic-customer",
            jsonBody = if (method == AssessmentPortalProxyMethod.POST) "{\"token\":\"synthetic\"}" else null,
        )
        assertIs<AccountAuthControlPlaneResult.Success<HttpResponseResult>>(result)
        // The browser bearer value must reach the portal unchanged, and a session-family header
        // must be added to each forwarded call.
        assertEquals("Bearer synthetic-customer", executor.lastPortalHeaders()["Authorization"])
        assertTrue(executor.lastPortalHeaders().containsKey("X-Colter-Session-Family"))
    }
    // Each near miss changes one thing: GET on confirm, PUT on the base route, an extra path
    // segment, or an auth prefix in place of account.
    listOf(
        AssessmentPortalProxyMethod.GET to "/account/email-verification/confirm",
        AssessmentPortalProxyMethod.PUT to "/account/email-verification",
        AssessmentPortalProxyMethod.POST to "/account/other/email-verification",
        AssessmentPortalProxyMethod.POST to "/auth/email-verification/resend",
    ).forEach { (method, path) ->
        val result = coordinator.forwardHostedAccountRequest(
            method = method,
            pathAndQuery = path,
            principal = customer,
            browserSessionAuthorizationHeader = "Bearer synthetic-customer",
        )
        val failure = assertIs<AccountAuthControlPlaneResult.Failure>(result)
        assertEquals("ACCOUNT_ROUTE_NOT_ALLOWED", failure.code)
    }
}
