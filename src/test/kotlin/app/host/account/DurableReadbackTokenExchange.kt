/*
 * Fakes token exchange with fixed new access and refresh tokens and an ID token bound to the
 * started sign-in's nonce.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class DurableReadbackTokenExchange(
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
