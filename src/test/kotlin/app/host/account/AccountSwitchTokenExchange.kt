/*
 * Answers token exchanges in the account-switch test, picking the sign-in flow from the
 * authorization code. Each reply's ID token is built from the nonce in that flow's authorization
 * URL, so it matches the flow the coordinator began. Both start results must already be stored in
 * their refs, or the exchange throws.
 */
package app.host.account

import kotlin.jvm.internal.Ref

private class AccountSwitchTokenExchange(
    private val test: AccountAuthCoordinatorTest,
    private val firstStarted: Ref.ObjectRef<AccountAuthStartResult.Started>,
    private val secondStarted: Ref.ObjectRef<AccountAuthStartResult.Started>,
) : suspend (TokenExchangeRequest) -> EntraTokenSet {
    override suspend fun invoke(request: TokenExchangeRequest): EntraTokenSet {
        // "code-a" maps to the first flow and its A tokens; any other code maps to the second flow
        // and its B tokens.
        return if (request.code == "code-a") {
            val nonce = test.query(
                (firstStarted.element
                    ?: throw UninitializedPropertyAccessException("lateinit property firstStarted has not been initialized")).authorizationUrl,
            )["nonce"]!!
            EntraTokenSet(test.idToken(nonce), "access-a", "refresh-a")
        } else {
            val nonce = test.query(
                (secondStarted.element
                    ?: throw UninitializedPropertyAccessException("lateinit property secondStarted has not been initialized")).authorizationUrl,
            )["nonce"]!!
            EntraTokenSet(test.idToken(nonce), "access-b", "refresh-b")
        }
    }
}
