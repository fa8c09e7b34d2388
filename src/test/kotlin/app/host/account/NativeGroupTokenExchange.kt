/*
 * Fake token exchange for group sign-in that does not record requests and returns fixed tokens
 * whose ID token carries the nonce from the started sign-in's authorization URL.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private suspend fun nativeGroupTokenExchange(
    test: AccountAuthCoordinatorTest,
    started: Ref.ObjectRef<AccountAuthStartResult.Started?>,
): EntraTokenSet {
    val startedResult = started.element
        ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
    val nonce = test.query(startedResult.authorizationUrl).get("nonce")!!
    return EntraTokenSet(idToken = test.idToken(nonce), accessToken = "access", refreshToken = "refresh")
}
