/*
 * Checks that authorising the current conversation is denied when its persisted customer scope
 * names another business than the caller, and that no governed call runs.
 */
package app.host

import app.host.conversation.ExecutiveChatAuthorityDeniedException
import app.host.persistence.RemoteConversationScope
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The current execution uses the exact persisted customer conversation scope. */
suspend fun current_executive_execution_cannot_cross_the_persisted_customer_scope() {
    ExecutiveChatTest.Fixture().use { f ->
        val chat = f.chat()
        f.join(chat)
        // The bound scope differs from the caller only in business: other-business versus
        // business-fixture.
        f.customerScopes.bind(
            chat,
            RemoteConversationScope(
                "account-fixture",
                "other-business",
                "host-fixture",
                "ws-local",
            ),
        )
        val error = assertFailsWith<ExecutiveChatAuthorityDeniedException> {
            f.executiveService.authoriseCurrentConversation(chat, "user-local", "account-fixture", "business-fixture")
        }
        assertTrue((error.message ?: "").contains("CONVERSATION_SCOPE_CHANGED"))
        // Denial must come before any governed call is made.
        assertEquals(0, f.governedCalls.get())
    }
}
