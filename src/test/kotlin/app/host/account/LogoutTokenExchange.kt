package app.host.account

import kotlin.jvm.internal.Ref

/**
 * Builds the token set for the exchange, using the nonce from the started flow's authorization
 * URL.
 */
internal suspend fun AccountAuthCoordinatorTest.logoutTokenExchange(
    request: TokenExchangeRequest,
    startedRef: Ref.ObjectRef<AccountAuthStartResult.Started>,
): EntraTokenSet {
    // The reference backs a lateinit property, so an unset value reports it the same way.
    (startedRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")).let { started ->
        val expectedNonce = query(started.authorizationUrl)["nonce"]!!
        // The ID token carries the same nonce that was sent in the authorization request, so nonce
        // checks pass.
        return EntraTokenSet(
            idToken = idToken(expectedNonce),
            accessToken = "access-token",
            refreshToken = "refresh-token",
        )
    }
}
