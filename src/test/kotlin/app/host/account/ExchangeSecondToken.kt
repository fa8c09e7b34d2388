/*
 * Records the token request, then returns tokens whose ID token carries the nonce from the second
 * start's authorization URL, throwing like unset lateinit when that start is absent.
 */
package app.host.account

private suspend fun exchangeSecondToken(
    request: TokenExchangeRequest,
    tokenRequests: MutableList<TokenExchangeRequest>,
    test: AccountAuthCoordinatorTest,
    secondStart: AccountAuthStartResult.Started?,
): EntraTokenSet {
    tokenRequests += request
    val started = secondStart
        ?: throw UninitializedPropertyAccessException("lateinit property secondStart has not been initialized")
    val nonce = test.query(started.authorizationUrl)["nonce"]!!
    return EntraTokenSet(test.idToken(nonce), "access", "refresh")
}
