package app.host

import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ExecutiveChatOptionsDto
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ExecutiveChatTest {
  @Test
  fun customer_scoped_options_and_join_require_the_actual_current_account() = runBlocking {
    Fixture().use { fixture ->
      val currentUserId = "account-fixture"
      val chatId = fixture.chat()
      // Binding the conversation to a customer scope is what ties it to the current account; the
      // checks below depend on this binding.
      fixture.customerScopes.bind(
        conversationId = chatId,
        scope = RemoteConversationScope(
          accountId = currentUserId,
          tenantId = "business-fixture",
          createdDeviceId = "host-fixture",
          workspaceId = "ws-local",
        ),
      )

      // With accountId null, the service resolves the caller from fixture.authority, so this
      // succeeds only because the authority still matches the scope's account.
      val seeded = fixture.executiveService.options(chatId, accountId = null)
      val available = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(seeded).value
      assertEquals("business-fixture", available.selectedTenantId)
      assertEquals(listOf("business-fixture"), available.businesses.map { it.tenantId })
      assertTrue(available.executives.isNotEmpty())

      // Switching the authority's account after the first options call checks that access is
      // re-checked on every call rather than reused from the earlier success.
      fixture.authority.accountId = "replacement-account"
      val refreshedForDifferentAccount = fixture.executiveService.options(chatId, accountId = null)
      assertEquals(
        "FORBIDDEN",
        assertIs<ServiceResult.Failure>(refreshedForDifferentAccount).code,
      )

      val rejectedJoin = fixture.executiveService.join(
        chatId,
        BringExecutiveRequest(
          "cross-account",
          "business-fixture",
          executiveId = "soren",
          openWarRoom = true,
        ),
      )
      assertEquals("FORBIDDEN", assertIs<ServiceResult.Failure>(rejectedJoin).code)
      // A rejected join must leave no state behind: no join record and no messages posted to the
      // conversation.
      assertNull(fixture.joins[chatId])
      assertTrue(fixture.conversations.listMessages(chatId).isEmpty())
    }
  }
}
