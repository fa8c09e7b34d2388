/*
 * Checks that when the authority returns a biz-1 membership but its set of tenant ids is empty,
 * the resolved principal has no tenant memberships and no role memberships.
 */
package app.host.account

import kotlinx.coroutines.test.TestScope
import kotlin.test.assertTrue

private suspend fun NativeCustomerPrincipalPropagationTest.checkUnknownTenantPrincipal(
    testScope: TestScope,
) {
    val tenants = arrayOf(tenant("biz-1"))
    val resolver =
        NativeCustomerPrincipalResolver(
            NativeCustomerPrincipalPropagationTest.FakeAuthority(ok(*tenants), emptySet()),
            { 0L },
        )

    val principal = resolver.resolve(signedIn())

    assertTrue(principal.human.tenantMemberships.isEmpty())
    assertTrue(principal.human.roleMemberships.isEmpty())
}
