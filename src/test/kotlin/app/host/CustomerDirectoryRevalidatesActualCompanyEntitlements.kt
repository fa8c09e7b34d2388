/*
 * Checks that the customer directory lists the scope's business and all registry executives as
 * available, then reflects revoked entitlement on the next call, without creating conversations or
 * running any chat.
 */
package app.host

import app.host.conversation.ServiceResult
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.ExecutiveChatOptionsDto
import kotlin.test.assertEquals

import kotlin.test.assertTrue

internal suspend fun customer_directory_revalidates_actual_company_entitlements_without_creating_or_executing_chat() {
    ExecutiveChatTest.Fixture().use { f ->
        val scope = RemoteConversationScope("account-fixture", "business-fixture", "host-fixture", "ws-local")
        // The scope's tenant is both the selected business and the only one listed.
        val first = assertIsOfType<ServiceResult.Ok<ExecutiveChatOptionsDto>>(f.executiveService.customerDirectory(scope)).value
        assertEquals(scope.tenantId, first.selectedTenantId)
        assertEquals(listOf(scope.tenantId), first.businesses.map { it.tenantId })
        assertTrue(first.executives.isNotEmpty())
        assertTrue(first.executives.all { it.available && it.reasonCode == null })
        // Executives must appear in the registry's definition order.
        assertEquals(CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }, first.executives.map { it.executiveId })

        // Revoking access must empty the executive list while still returning Ok.
        f.authority.allowed = false
        val fresh = assertIsOfType<ServiceResult.Ok<ExecutiveChatOptionsDto>>(f.executiveService.customerDirectory(scope)).value
        assertTrue(fresh.executives.isEmpty())
        // Two requests produced two authority calls, so the second result was not cached.
        assertEquals(2, f.authority.calls.get())
        assertTrue(f.conversations.listConversations("user-local").isEmpty())
        assertEquals(0, f.directCalls.get())
        assertEquals(0, f.governedCalls.get())
    }
}
