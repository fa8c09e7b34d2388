/*
 * Builds a token exchanger that ignores its request and returns fixed access and refresh tokens
 * with an ID token bound to the nonce of the started sign-in; it keeps no call count.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private fun revokedSessionTokenExchanger(
    test: AccountAuthCoordinatorTest,
    started: Ref.ObjectRef<AccountAuthStartResult.Started?>,
): suspend (TokenExchangeRequest) -> EntraTokenSet? {
    return { _: TokenExchangeRequest ->
        val startedResult = started.element
            ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
        // The !! throws if the authorization URL has no nonce parameter.
        val nonce = test.query(startedResult.authorizationUrl)["nonce"]!!
        EntraTokenSet(
            idToken = test.idToken(nonce),
            accessToken = "access-token",
            refreshToken = "refresh-token",
        )
    }
}
