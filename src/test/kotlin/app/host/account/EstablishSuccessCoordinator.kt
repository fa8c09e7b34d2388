/*
 * Builds a token set whose ID token carries the nonce read from the started attempt's
 * authorization URL.
 */
package app.host.account

@Suppress("UNUSED_PARAMETER")
private suspend fun AccountAuthCoordinatorTest.establishSuccessCoordinator(
    request: TokenExchangeRequest,
    started: AccountAuthStartResult.Started?,
): EntraTokenSet {
    // A null start result fails the way an unset lateinit property would.
    val state = started ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
    val nonce = query(state.authorizationUrl)["nonce"]!!
    return EntraTokenSet(
        idToken = idToken(nonce = nonce),
        accessToken = "access-token",
        refreshToken = "refresh-token",
    )
}
