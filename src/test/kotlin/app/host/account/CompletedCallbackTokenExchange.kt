/*
 * Returns fixed access and refresh tokens plus an ID token from idToken, using the nonce read from
 * the started flow's authorization URL.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private suspend fun AccountAuthCoordinatorTest.completedCallbackTokenExchange(
    started: Ref.ObjectRef<AccountAuthStartResult.Started>,
    request: TokenExchangeRequest,
): EntraTokenSet {
    // The started result must be placed in the shared Ref first, or this throws.
    val state = query(
        (started.element
            ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized"))
            .authorizationUrl,
    )
    return EntraTokenSet(
        idToken = idToken(state["nonce"]!!),
        accessToken = "access-token",
        refreshToken = "refresh-token",
    )
}
