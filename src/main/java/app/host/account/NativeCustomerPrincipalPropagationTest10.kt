/*
 * Checks which tenant memberships survive resolution. Of five tenants, the test expects only the
 * active business tenant with a role and an allowed entitlement to reach the principal. It also
 * expects the authority to be asked about just two tenants.
 */
package app.host.account

import kotlin.test.assertEquals

internal suspend fun NativeCustomerPrincipalPropagationTest.propagation10() {
        val authority = FakeAuthority(
            ok(
                tenant("biz-ok"),
                tenant("biz-no-entitlement"),
                tenant("personal-1", context = "PERSONAL"),
                tenant("biz-suspended", status = "SUSPENDED"),
                tenant("biz-no-role", role = null),
            ),
            allowed = setOf("biz-ok", "personal-1", "biz-suspended", "biz-no-role"),
        )
        // The second argument is a fixed lambda that always returns 0.
        val resolver = NativeCustomerPrincipalResolver(authority, { 0L })
        val principal = resolver.resolve(signedIn())
        // Personal-context, suspended and role-less tenants are excluded even though they are in
        // the allowed set.
        assertEquals(listOf("biz-ok"), principal.human.tenantMemberships)
        // Only biz-ok and biz-no-entitlement are expected here, so the other three tenants must be
        // dropped before the authority is consulted.
        assertEquals(setOf("biz-ok", "biz-no-entitlement"), authority.authorisedTenants.toSet())
    }
