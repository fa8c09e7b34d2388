/*
 * Completion step for the billing checkout test that waits on the coordinator's callback and
 * returns its result.
 */
package app.host.account

import kotlinx.coroutines.CoroutineScope

private class BillingCheckoutCompletion(
    private val coordinator: AccountAuthCoordinator,
) : suspend (CoroutineScope) -> AccountAuthCompletionResult {
    override suspend fun invoke(scope: CoroutineScope): AccountAuthCompletionResult {
        return coordinator.awaitCallback()
    }
}
