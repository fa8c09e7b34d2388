/*
 * Runs the customer directory twice, once with the authority reporting a foreign account and once
 * with every gate moved to another business, and expects a failure each time rather than an empty
 * success.
 */
package app.host

import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationScope

import kotlin.test.assertTrue

internal suspend fun customer_directory_rejects_foreign_account_and_inconsistent_authority_instead_of_empty_success() {
    listOf(false, true).forEach { foreignAccount ->
        ExecutiveChatTest.Fixture().use { f ->
            if (foreignAccount) f.authority.accountId = "another-account"
            else f.authority.transform = { it.copy(gates = it.gates.map { g -> g.copy(tenantId = "another-business") }) }
            val scope = RemoteConversationScope("account-fixture", "business-fixture", "host-fixture", "ws-local")
            assertIsOfType<ServiceResult.Failure>(f.executiveService.customerDirectory(scope))
            // A rejected lookup must leave no conversation behind for the local user.
            assertTrue(f.conversations.listConversations("user-local").isEmpty())
        }
    }
}
