package app.host.account

import kotlin.jvm.internal.Ref

/**
 * Fake token exchange for tests: builds a token set whose ID token carries the nonce from the
 * started sign-in's authorization URL.
 */
private suspend fun AccountAuthCoordinatorTest.billingCheckoutTokenExchange(
    started: Ref.ObjectRef<AccountAuthStartResult.Started>,
    request: TokenExchangeRequest,
): EntraTokenSet {
    val state = query(
        (started.element
            ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized"))
            .authorizationUrl,
    )
    // Throws if the authorization URL has no nonce parameter.
    val nonce = state["nonce"]!!
    return EntraTokenSet(
        idToken = idToken(nonce),
        accessToken = "access-token",
        refreshToken = "refresh-token",
    )
}
