/*
 * Checks that customerDirectory reports a signed-out caller as an Ok options result flagged for
 * sign-in, yet reports an authority business failure as a service Failure. Both lookups share one
 * fixture and scope, so the signed-in flag must be flipped before the outage step.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.ExecutiveChatOptionsDto
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal suspend fun customerDirectoryDistinguishesSignInAndAuthorityOutageFromNoEntitlement() {
    ExecutiveChatTest.Fixture().use { fixture ->
        val scope = RemoteConversationScope(
            "account-fixture",
            "business-fixture",
            "host-fixture",
            "ws-local",
        )
        fixture.authority.setSignedIn(false)
        val signedOut = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(
            fixture.executiveService.customerDirectory(scope),
        ).value
        assertTrue(signedOut.requiresSignIn)
        assertEquals("UNAUTHENTICATED", signedOut.reasonCode)

        fixture.authority.setSignedIn(true)
        // A 503 business failure is set while signed in, so this step reaches the outage path and
        // not the sign-in path.
        fixture.authority.setBusinessFailure(
            AccountAuthControlPlaneResult.Failure(503, "UNAVAILABLE", "Synthetic outage"),
        )
        assertIs<ServiceResult.Failure>(fixture.executiveService.customerDirectory(scope))
        // The counter is read after both lookups, so neither the signed-out path nor the outage
        // path may raise it.
        assertEquals(0, fixture.authority.calls.get())
    }
}
