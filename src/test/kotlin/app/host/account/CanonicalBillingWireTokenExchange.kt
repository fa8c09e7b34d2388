/*
 * Builds a constant EntraTokenSet for the wire test, taking the nonce from the started
 * authorization URL and handing it to idToken.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private suspend fun AccountAuthCoordinatorTest.canonicalBillingWireTokenExchange(
    started: Ref.ObjectRef<AccountAuthStartResult.Started>,
    request: TokenExchangeRequest,
): EntraTokenSet {
    // Throws UninitializedPropertyAccessException if started.element is still null; a URL without
    // a nonce fails at !!.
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
