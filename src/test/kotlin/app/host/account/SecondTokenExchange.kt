/*
 * Second fake token exchange: it takes the nonce from the authorization URL of the start held in
 * secondStarted and returns an ID token built from that nonce, plus the access-b and refresh-b
 * tokens.
 */
package app.host.account

import kotlin.jvm.internal.Ref

    private class SecondTokenExchange(
        private val test: AccountAuthCoordinatorTest,
        private val secondStarted: Ref.ObjectRef<AccountAuthStartResult.Started?>,
    ) : suspend (TokenExchangeRequest) -> EntraTokenSet {
        override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet {
            // This throws unless the second start was stored in the ref before the exchange ran.
            val started = secondStarted.element
                ?: throw UninitializedPropertyAccessException("lateinit property secondStarted has not been initialized")
            val nonce = test.query(started.authorizationUrl)["nonce"]!!
            return EntraTokenSet(
                idToken = test.idToken(nonce),
                accessToken = "access-b",
                refreshToken = "refresh-b",
            )
        }
    }
