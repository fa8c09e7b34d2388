/*
 * Checks that a successful directory lookup does not stand in for admission or consent: a join
 * request built from the directory's first executive must fail and leave no join behind. The
 * directory result feeds the join, so the lookup must run first.
 */
package app.host

import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ExecutiveChatOptionsDto
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

internal suspend fun customerDirectoryDoesNotSupplyExecutiveAdmissionOrContextSharingConsent() {
    ExecutiveChatTest.Fixture().use { fixture ->
        val scope = RemoteConversationScope(
            "account-fixture",
            "business-fixture",
            "host-fixture",
            "ws-local",
        )
        // first() throws if the list is empty, so the fixture must offer at least one executive.
        val options = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(
            fixture.executiveService.customerDirectory(scope),
        ).value
        val chat = fixture.chat()

        val failure = assertIs<ServiceResult.Failure>(
            fixture.executiveService.join(
                chat,
                BringExecutiveRequest(
                    "explicit-consent-required",
                    scope.tenantId,
                    options.executives.first().executiveId,
                ),
            ),
        )

        assertNull(fixture.joins[chat])
        // One authority call in total across the lookup and the failed join, while the direct and
        // governed counters stay at zero.
        assertEquals(1, fixture.authority.calls.get())
        assertEquals(0, fixture.directCalls.get())
        assertEquals(0, fixture.governedCalls.get())
    }
}
