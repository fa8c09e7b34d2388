/*
 * Fake token exchange for a coordinator test: it reads the sign-in start stored in firstStarted
 * and returns tokens whose ID token carries that start's nonce.
 */
package app.host.account

import kotlin.jvm.internal.Ref

    private class FirstTokenExchange(
        private val test: AccountAuthCoordinatorTest,
        private val firstStarted: Ref.ObjectRef<AccountAuthStartResult.Started?>,
    ) : suspend (TokenExchangeRequest) -> EntraTokenSet {
        override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet {
            // The start result must be stored in the ref before the exchange runs, or this throws.
            val started = firstStarted.element
                ?: throw UninitializedPropertyAccessException("lateinit property firstStarted has not been initialized")
            val nonce = test.query(started.authorizationUrl)["nonce"]!!
            return EntraTokenSet(
                idToken = test.idToken(nonce),
                accessToken = "access-a",
                refreshToken = "refresh-a",
            )
        }
    }
