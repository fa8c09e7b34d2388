/*
 * Checks that the executive service's customer directory lists only the business named by the
 * request scope, and never a business from any other membership. The fixture's authority stub
 * supplies the memberships, and the test swaps them between directory requests. Each swap leaves
 * one membership that differs from the valid business in a single field. Finally the test checks
 * the stub's call counter.
 */
package app.host

import app.host.ExecutiveChatTest.Fixture
import app.host.conversation.ServiceResult
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.ExecutiveChatOptionsDto
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal suspend fun customerDirectoryNeverExposesOtherBusinessesOrCreatesPersonalPlanEntitlements() = Fixture().use { fixture ->
    val scope = RemoteConversationScope("account-fixture", "business-fixture", "host-fixture", "ws-local")
    // Both memberships are otherwise valid, so an expected list holding only the scope's tenant
    // shows that the copy under another id is filtered out for its id alone.
    fixture.authority.memberships = listOf(
        fixture.authority.business,
        fixture.authority.business.copy(id = "another-business"),
    )
    val own = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(
        fixture.executiveService.customerDirectory(scope),
    ).value
    assertEquals(listOf(scope.tenantId), own.businesses.map { it.tenantId })

    // Memberships that must not yield any business or executive in the directory.
    val invisible = listOf(
        fixture.authority.business.copy(kind = "PERSONAL"),
        fixture.authority.business.copy(status = "SUSPENDED"),
        fixture.authority.business.copy(role = null),
        fixture.authority.business.copy(id = "another-business"),
    )
    // Each target is the only membership. An empty result with the reason code therefore shows
    // that its one changed field is enough to exclude it.
    invisible.forEach { target ->
        fixture.authority.memberships = listOf(target)
        val result = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(
            fixture.executiveService.customerDirectory(scope),
        ).value
        assertTrue(result.businesses.isEmpty())
        assertTrue(result.executives.isEmpty())
        assertEquals("ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED", result.reasonCode)
    }
    // The test expects the stub's call counter to read one, even though five directory requests
    // were made.
    assertEquals(1, fixture.authority.calls.get())
}
