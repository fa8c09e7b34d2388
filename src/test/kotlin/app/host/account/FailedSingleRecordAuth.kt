/*
 * Returns an ID token echoing the started attempt's nonce, along with the access-new and
 * refresh-new tokens.
 */
package app.host.account

@Suppress("UNUSED_PARAMETER")
private suspend fun AccountAuthCoordinatorTest.failedSingleRecordAuth(
    request: TokenExchangeRequest,
    started: AccountAuthStartResult.Started?,
): EntraTokenSet {
    // Fails the way an unset lateinit property would when no attempt has started.
    val state = started ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
    val nonce = query(state.authorizationUrl)["nonce"]!!
    return EntraTokenSet(
        idToken = idToken(nonce = nonce),
        accessToken = "access-new",
        refreshToken = "refresh-new",
    )
}
