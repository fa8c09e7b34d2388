/*
 * Checks that the principal resolver follows the authority's current account. A different
 * signed-in user is rejected until the authority is switched to that user. The generation supplier
 * is fixed at zero, so only the account mismatch can cause the rejection.
 */
package app.host.account

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

private suspend fun NativeCustomerPrincipalPropagationTest.resolverFollowsAccountSwitch() {
    val authority = FakeAuthority(
        ok(tenant("biz-1")),
        setOf("biz-1"),
    )
    val resolver = NativeCustomerPrincipalResolver(authority, { 0L })

    val first = resolver.resolve(signedIn("account"))
    assertEquals("account", first.human.userId)

    // The authority still reports the first account, so resolving "other" fails instead of
    // returning a principal.
    val staleFailure = assertFailsWith<NativeCustomerPrincipalResolutionException> {
        resolver.resolve(signedIn("other"))
    }
    assertEquals("ACCOUNT_SESSION_CHANGED", staleFailure.code)

    // After the switch, the same call succeeds.
    authority.setAccountId("other")
    val second = resolver.resolve(signedIn("other"))
    assertEquals("other", second.human.userId)
}
