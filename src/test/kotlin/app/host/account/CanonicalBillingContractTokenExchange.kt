/*
 * Returns a fixed EntraTokenSet whose ID token is built by idToken from the nonce carried in the
 * started flow's authorization URL; the request argument does not affect the result.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private suspend fun AccountAuthCoordinatorTest.canonicalBillingContractTokenExchange(
    started: Ref.ObjectRef<AccountAuthStartResult.Started>,
    request: TokenExchangeRequest,
): EntraTokenSet {
    // started is shared by reference, so its element must be stored before this runs, or it throws
    // as an unset lateinit would.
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
