/*
 * Fake token exchange that records each request, then returns fixed access and refresh tokens with
 * an ID token built from the started sign-in's nonce.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private suspend fun nativeCallbackTokenExchange(
    request: TokenExchangeRequest,
    exchanges: MutableList<TokenExchangeRequest>,
    test: AccountAuthCoordinatorTest,
    started: Ref.ObjectRef<AccountAuthStartResult.Started?>,
): EntraTokenSet {
    exchanges += request
    val startedResult = started.element
        ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
    // The !! fails the test if the authorization URL has no nonce parameter.
    val nonce = test.query(startedResult.authorizationUrl).get("nonce")!!
    return EntraTokenSet(idToken = test.idToken(nonce), accessToken = "access", refreshToken = "refresh")
}
