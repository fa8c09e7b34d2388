/*
 * Checks that replaying a join for an already joined chat rechecks the current account and
 * entitlement, and that each rejected replay returns FORBIDDEN.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.BringExecutiveRequest
import kotlin.test.assertEquals
import kotlin.test.assertIs

suspend fun joinReplayRevalidatesCurrentAccountAndEntitlementWithoutMutatingAdmission() = ExecutiveChatTest.Fixture().use { f ->
    val chat = f.chat(); val joined = f.join(chat); val messagesBefore = f.conversations.listMessages(chat)
    // A different account id makes the same replayed request fail.
    f.authority.accountId = "replacement-account"
    assertEquals("FORBIDDEN", assertIs<ServiceResult.Failure>(f.executiveService.join(chat, BringExecutiveRequest("fixture-join", "business-fixture", "soren", true))).code)
    // Restoring the account but denying entitlement must also fail.
    f.authority.accountId = "account-fixture"; f.authority.allowed = false
    assertEquals("FORBIDDEN", assertIs<ServiceResult.Failure>(f.executiveService.join(chat, BringExecutiveRequest("fixture-join", "business-fixture", "soren", true))).code)
    // Neither rejection changed the stored join or the messages, and no governed call ran.
    assertEquals(joined, f.joins.get(chat)); assertEquals(messagesBefore, f.conversations.listMessages(chat)); assertEquals(0, f.governedCalls.get())
}
