/*
 * Token exchange for the billing checkout test that returns an ID token for the started flow, with
 * tokens named for the new account.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class BillingCheckoutTokenExchange(
    private val test: AccountAuthCoordinatorTest,
    private val started: Ref.ObjectRef<AccountAuthStartResult.Started>,
) : suspend (TokenExchangeRequest) -> EntraTokenSet {
    override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet {
        // The nonce comes from the started flow's authorization URL, so the start result must
        // already be in the ref.
        val nonce = test.query(
            (started.element
                ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")).authorizationUrl,
        )["nonce"]!!
        return EntraTokenSet(
            test.idToken(nonce),
            "access-new-account",
            "refresh-new-account",
        )
    }
}
