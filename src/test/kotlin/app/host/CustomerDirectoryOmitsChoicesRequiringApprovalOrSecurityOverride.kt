/*
 * Checks that the customer directory offers no executive when the authority requires approval, and
 * also when every gate has a security override active. A fresh fixture is built for each case, so
 * settings from one case do not carry into the other. The test also confirms that building the
 * directory leaves no conversation stored for the local user.
 */
package app.host

import app.host.ExecutiveChatTest.Fixture
import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.ExecutiveChatOptionsDto
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal suspend fun customerDirectoryOmitsChoicesRequiringApprovalOrSecurityOverride() {
    listOf(false, true).forEach { approvalRequired ->
        Fixture().use { fixture ->
            fixture.authority.approvalRequired = approvalRequired
            if (!approvalRequired) {
                // Without an approval requirement, every gate is marked security-sensitive instead.
                fixture.authority.transform = { snapshot ->
                    snapshot.copy(gates = snapshot.gates.map { it.copy(securityOverrideActive = true) })
                }
            }
            val scope = RemoteConversationScope("account-fixture", "business-fixture", "host-fixture", "ws-local")
            val result = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(
                fixture.executiveService.customerDirectory(scope),
            ).value
            assertTrue(result.executives.isEmpty())
            // Confirms that no conversation was created for the local user as a side effect of the
            // request.
            assertTrue(fixture.conversations.listConversations("user-local").isEmpty())
        }
    }
}
