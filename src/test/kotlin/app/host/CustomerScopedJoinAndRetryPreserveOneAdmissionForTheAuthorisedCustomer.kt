/*
 * Checks that joining a chat bound to a matching customer scope admits it under that scope's
 * account and tenant, and that repeating the join changes nothing visible.
 */
package app.host

import app.host.persistence.RemoteConversationScope

import kotlin.test.assertEquals

internal suspend fun customerScopedJoinAndRetryPreserveOneAdmissionForTheAuthorisedCustomer() = ExecutiveChatTest.Fixture().use { f ->
    val chat = f.chat(); val scope = RemoteConversationScope("account-fixture", "business-fixture", "host-fixture", "ws-local")
    f.customerScopes.bind(chat, scope); val joined = f.join(chat); assertEquals(scope.accountId, joined.accountId); assertEquals(scope.tenantId, joined.businessTenantId)
    // The retry yields an equal result, keeps the scope and leaves one message, although the
    // authority count reaches 2 across both joins.
    assertEquals(joined, f.join(chat)); assertEquals(scope, f.customerScopes.scope(chat)); assertEquals(1, f.conversations.listMessages(chat).size); assertEquals(2, f.authority.calls.get())
}
