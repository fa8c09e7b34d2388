/*
 * Token exchange for switching accounts: it reads the nonce from the stored start result's
 * authorization URL and returns an ID token carrying that nonce, plus new-account access and
 * refresh values.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class NonceSwitchTokenExchange(
    private val test: AccountAuthCoordinatorTest,
    private val started: Ref.ObjectRef<AccountAuthStartResult.Started>
) : suspend (TokenExchangeRequest) -> EntraTokenSet {
    override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet {
        val started = started.element
            ?: throw UninitializedPropertyAccessException("lateinit property started has not been initialized")
        // Start must have filled the shared ref first, and the `!!` throws if the URL lacks a
        // nonce parameter.
        val nonce = test.query(started.authorizationUrl)["nonce"]!!
        return EntraTokenSet(test.idToken(nonce), "access-new-account", "refresh-new-account")
    }
}
