/*
 * Token exchange that reads the nonce from a previously stored start result's authorization URL
 * and returns an ID token built with that nonce, plus fixed access and refresh values.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class NonceTokenExchange(
    private val test: AccountAuthCoordinatorTest,
    private val started: Ref.ObjectRef<AccountAuthStartResult.Started>
) : suspend (TokenExchangeRequest) -> EntraTokenSet {
    override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet {
        val started = started.element
            ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
        // The ref must be filled by start before this runs, and the `!!` throws if the URL has no
        // nonce.
        val nonce = test.query(started.authorizationUrl)["nonce"]!!
        return EntraTokenSet(test.idToken(nonce), "access-token", "refresh-token")
    }
}
