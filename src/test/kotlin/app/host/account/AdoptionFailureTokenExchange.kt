/*
 * Token exchange for the adoption-failure test that takes the nonce from the started flow's
 * authorization URL and returns an ID token for it with fixed tokens.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class AdoptionFailureTokenExchange(
    private val test: AccountAuthCoordinatorTest,
    private val started: Ref.ObjectRef<AccountAuthStartResult.Started>,
) : suspend (TokenExchangeRequest) -> EntraTokenSet {
    override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet {
        // The start result must already be stored in the ref, or this throws.
        val nonce = test.query(
            (started.element
                ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")).authorizationUrl,
        )["nonce"]!!
        return EntraTokenSet(test.idToken(nonce), "access-token", "refresh-token")
    }
}
