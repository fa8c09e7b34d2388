/*
 * Checks that a chat bound to another business's customer scope gets FORBIDDEN from both options
 * and join for "business-fixture", and that neither call reaches the authority, records a join or
 * posts a message.
 */
package app.host

import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.BringExecutiveRequest

import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

internal suspend fun customerScopedChatRejectsOtherCompanyOptionsAndJoinBeforeAuthorisation() = ExecutiveChatTest.Fixture().use { f ->
    val chat = f.chat()
    // The bound tenant "other-business" differs from the requested "business-fixture", and that
    // mismatch is what the rejections below depend on.
    f.customerScopes.bind(
        chat,
        RemoteConversationScope("account-fixture", "other-business", "host-fixture", "ws-local")
    )
    assertEquals("FORBIDDEN", assertIs<ServiceResult.Failure>(f.executiveService.options(chat, "business-fixture")).code)
    assertEquals("FORBIDDEN", assertIs<ServiceResult.Failure>(f.executiveService.join(chat, BringExecutiveRequest("cross-company", "business-fixture", "soren", true))).code)
    // A zero authority call count shows the scope check rejects before any authorisation is
    // attempted.
    assertEquals(0, f.authority.calls.get()); assertNull(f.joins.get(chat)); assertTrue(f.conversations.listMessages(chat).isEmpty())
}
