/*
 * Fakes token exchange for one sign-in cycle: the ID token echoes the started sign-in's nonce and
 * both tokens carry the cycle number.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class LogoutCycleTokenExchange(
    private val test: AccountAuthCoordinatorTest,
    private val started: Ref.ObjectRef<AccountAuthStartResult.Started>,
    private val cycle: Int,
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
                "access-$cycle",
            refreshToken =
                "refresh-$cycle",
        )
}
