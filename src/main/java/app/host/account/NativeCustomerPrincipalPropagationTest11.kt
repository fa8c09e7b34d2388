/*
 * Checks how long an entitlement result is reused. A result is kept for 1,000 ms unless the
 * session generation changes, and either event forces a fresh check. The test drives this by
 * changing the clock, the generation and the allowed set between resolves.
 */
package app.host.account

import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun NativeCustomerPrincipalPropagationTest.propagation11() {
        val authority = FakeAuthority(ok(tenant("biz-1")), allowed = setOf("biz-1"))
        var now = 0L
        var generation = 1L
        val resolver = NativeCustomerPrincipalResolver(
            authority = authority,
            applicationSessionGeneration = { generation },
            nowMillis = { now },
            entitlementFreshForMillis = 1_000L,
        )
        assertEquals(listOf("biz-1"), resolver.resolve(signedIn()).human.tenantMemberships)
        // Revoking entitlement here should not show up until the cached result expires.
        authority.allowed = emptySet()
        now = 500L
        // At 500 ms the 1,000 ms window from the check at 0 is still open, so the cached biz-1 is
        // expected.
        assertEquals(
            listOf("biz-1"),
            resolver.resolve(signedIn()).human.tenantMemberships,
        )
        now = 1_500L
        // At 1,500 ms the window has passed, so the authority is asked again and the now-empty
        // allowed set yields no memberships.
        assertTrue(resolver.resolve(signedIn()).human.tenantMemberships.isEmpty())
        authority.allowed = setOf("biz-1")
        // The clock stays at 1,500, so the fresh result from that check would still be reused.
        // Only the generation change can force this re-check.
        generation = 2L
        assertEquals(listOf("biz-1"), resolver.resolve(signedIn()).human.tenantMemberships)
        authority.allowed = emptySet()
        generation = 3L
        assertTrue(resolver.resolve(signedIn()).human.tenantMemberships.isEmpty())
    }
