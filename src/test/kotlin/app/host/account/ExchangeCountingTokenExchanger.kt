/*
 * Builds a token exchanger that counts its calls and returns a token set whose ID token carries
 * the nonce read from the authorization URL of the started sign-in.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private fun exchangeCountingTokenExchanger(
    exchanges: Ref.IntRef,
    test: AccountAuthCoordinatorTest,
    started: Ref.ObjectRef<AccountAuthStartResult.Started?>,
): suspend (TokenExchangeRequest) -> EntraTokenSet? {
    return { _: TokenExchangeRequest ->
        exchanges.element += 1
        // started must be filled in before the first exchange; otherwise this throws, the same way
        // reading an unset lateinit property would.
        val startedResult = started.element
            ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
        val nonce = test.query(startedResult.authorizationUrl)["nonce"]!!
        EntraTokenSet(
            idToken = test.idToken(nonce),
            accessToken = "access",
            refreshToken = "refresh",
        )
    }
}
