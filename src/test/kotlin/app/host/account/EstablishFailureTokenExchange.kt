/*
 * Returns an EntraTokenSet with an ID token built from the started flow's nonce and short fixed
 * strings for access and refresh.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private suspend fun AccountAuthCoordinatorTest.establishFailureTokenExchange(
    started: Ref.ObjectRef<AccountAuthStartResult.Started>,
    request: TokenExchangeRequest,
): EntraTokenSet {
    val state = query(
        (started.element
            ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized"))
            .authorizationUrl,
    )
    // These token strings are access and refresh, unlike the access-token and refresh-token values
    // the other exchange helpers return.
    return EntraTokenSet(
        idToken = idToken(state["nonce"]!!),
        accessToken = "access",
        refreshToken = "refresh",
    )
}
