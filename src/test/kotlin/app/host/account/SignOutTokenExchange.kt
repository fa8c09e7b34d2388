/*
 * Fakes token exchange with fixed access-token and refresh-token values and an ID token repeating
 * the started sign-in's nonce.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class SignOutTokenExchange(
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
                "access-token",
            refreshToken =
                "refresh-token",
        )
}
