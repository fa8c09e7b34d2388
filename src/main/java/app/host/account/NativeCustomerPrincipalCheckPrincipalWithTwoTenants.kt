/*
 * Checks that a customer who holds OWNER in two tenants, one of them colter-hq, resolves to a
 * principal with only the biz-1 membership and the EXECUTIVE_USER role. It also checks that HQ
 * access is denied both by the default local authorizer and by one scoped to biz-1.
 */
package app.host.account

import app.host.hq.HqAccessAuthorizer
import app.host.hq.HqAccessResolution
import app.shared.domain.HumanRole
import kotlinx.coroutines.test.TestScope
import kotlin.test.assertEquals
import kotlin.test.assertFalse

private suspend fun NativeCustomerPrincipalPropagationTest.checkPrincipalWithTwoTenants(
    testScope: TestScope,
) {
    val tenants =
        arrayOf(
            tenant("biz-1", role = "OWNER"),
            tenant("colter-hq", role = "OWNER"),
        )
    // The second set lists both tenant ids, yet only biz-1 is expected among the memberships
    // below.
    val authority = NativeCustomerPrincipalPropagationTest.FakeAuthority(ok(*tenants), setOf("biz-1", "colter-hq"))
    // The second argument is the session-generation source, and here it always returns 0.
    val resolver =
        NativeCustomerPrincipalResolver(
            authority,
            { 0L },
        )

    val principal = resolver.resolve(signedIn())

    assertEquals(listOf("biz-1"), principal.human.tenantMemberships)
    // A tenant role of OWNER is expected to appear as EXECUTIVE_USER, never as OWNER or OPERATOR.
    assertEquals(listOf(HumanRole.EXECUTIVE_USER), principal.human.roleMemberships)
    assertFalse(
        principal.human.roleMemberships.contains(HumanRole.OWNER) ||
            principal.human.roleMemberships.contains(HumanRole.OPERATOR),
    )
    assertEquals(HqAccessResolution.Denied, HqAccessAuthorizer.local().resolve(principal.human))
    assertEquals(
        HqAccessResolution.Denied,
        HqAccessAuthorizer.local("biz-1").resolve(principal.human),
    )
}
