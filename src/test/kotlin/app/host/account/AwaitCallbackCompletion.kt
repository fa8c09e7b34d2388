/*
 * Wraps the coordinator's awaitCallback as a suspend function of a coroutine scope, which it
 * ignores, returning the completion result.
 */
package app.host.account

import kotlinx.coroutines.CoroutineScope

private class AwaitCallbackCompletion(private val coordinator: AccountAuthCoordinator) : suspend (CoroutineScope) -> AccountAuthCompletionResult {
    override suspend fun invoke(scope: CoroutineScope): AccountAuthCompletionResult = coordinator.awaitCallback()
}
