/*
 * Fakes token exchange: fixed access-new and refresh-new tokens, with an ID token echoing the
 * started nonce.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class RelaunchFirstTokenExchange(
    private val test: AccountAuthCoordinatorTest,
    private val started: Ref.ObjectRef<AccountAuthStartResult.Started>,
) {
    suspend operator fun invoke(
        request: TokenExchangeRequest
    ): EntraTokenSet =
        EntraTokenSet(
            idToken =
                test.idToken(
                    nonce =
                        test
                            .query(started.element.authorizationUrl)["nonce"]!!,
                ),
            accessToken =
                "access-new",
            refreshToken =
                "refresh-new",
        )
}
