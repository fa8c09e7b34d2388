/*
 * Builds the first token set, signing an ID token with the nonce from the started authorization
 * URL; a missing start throws like unset lateinit.
 */
package app.host.account

private suspend fun exchangeFirstToken(
    test: AccountAuthCoordinatorTest,
    started: AccountAuthStartResult.Started?,
): EntraTokenSet {
    val start = started
        ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
    val nonce = test.query(start.authorizationUrl)["nonce"]!!
    return EntraTokenSet(test.idToken(nonce), "access-token", "refresh-token")
}
